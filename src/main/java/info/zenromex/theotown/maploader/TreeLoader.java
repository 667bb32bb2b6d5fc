/*
 * Restores trees under the "trees" tag, which is a bare JSON array of tree objects. Each tree
 * whose draft resolves is stored on its tile. Saving scans every tile and writes each tree found.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Tree;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class TreeLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "trees";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		Tree tree;
		src.beginArray();
		while (src.hasNext()) {
			src.beginObject();
			tree = new Tree(src);
			src.endObject();
			// A tree whose draft is null is dropped. A later tree at the same coordinates replaces
			// an earlier one.
			if (tree.getDraft() != null)
				city.getTile(tree.getX(), tree.getY()).tree = tree;
		}
		src.endArray();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		// With no source, the trees already on the tiles are left as they are.
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginArray();
		// Trees are written row by row in y then x order, so their order in the file need not
		// match the order they were read.
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {
				Tile tile = city.getTile(x, y);
				if (tile.tree != null) {
					dest.beginObject();
					tile.tree.save(dest);
					dest.endObject();
				}
			}
		}
		dest.endArray();
	}

}
