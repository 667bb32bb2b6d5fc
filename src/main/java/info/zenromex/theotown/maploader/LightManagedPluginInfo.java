/*
 * Holds the identifying details of one plugin used by a city: id, title, text, version, author and
 * how often the plugin occurs. An entry is created either from a ManagedPluginFile or from a JSON
 * object. save writes the same keys the JSON constructor reads, so a written entry reads back
 * unchanged.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.store.ManagedPluginFile;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class LightManagedPluginInfo {

    private int id;
    private String title;
    private String text;
    private int version;
    private int authorId;
    private String author;
    private int occurrences;

    /**
     * Reads the pairs of an object the caller has already opened; absent keys leave fields at
     * their defaults, and unknown keys are skipped.
     */
    public LightManagedPluginInfo(JsonReader src) throws IOException {
        while (src.hasNext()) {
            String dataName = src.nextName();
            switch (dataName) {
                case "id":
                    id = src.nextInt();
                    break;
                case "title":
                    title = src.nextString();
                    break;
                case "text":
                    text = src.nextString();
                    break;
                case "version":
                    version = src.nextInt();
                    break;
                case "author id":
                    authorId = src.nextInt();
                    break;
                case "author":
                    author = src.nextString();
                    break;
                case "occurrences":
                    occurrences = src.nextInt();
                    break;
                default:
                    src.skipValue();
            }
        }
    }

    /**
     * Writes into an object the caller has opened and must close.
     */
    public void save(JsonWriter dst) throws IOException {
        dst.name("id").value(id);
        dst.name("title").value(title);
        dst.name("text").value(text);
        dst.name("version").value(version);
        dst.name("author id").value(authorId);
        dst.name("author").value(author);
        dst.name("occurrences").value(occurrences);
    }

    /**
     * The occurrence count is not taken from the file and stays 0 until setOccurrences is called.
     */
    public LightManagedPluginInfo(ManagedPluginFile mpf) {
        this(mpf.getPluginId(), mpf.getTitle(), mpf.getText(), mpf.getVersion(), mpf.getAuthorId(), mpf.getAuthor());
    }

    public LightManagedPluginInfo(int id, String title, String text, int version, int authorId, String author) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.version = version;
        this.authorId = authorId;
        this.author = author;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getAuthor() {
        return author;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }
}
