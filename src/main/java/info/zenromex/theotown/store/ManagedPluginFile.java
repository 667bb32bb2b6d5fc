/*
 * Parses the header of a managed plugin file and gives access to its image section and plugin
 * section. The constructor checks two magic longs and reads the section sizes, a 16-byte seed
 * masked with a fixed key, the ids, version and update time, and the length-prefixed author, title
 * and text around a 3-byte author color. It then skips the rest of the header and hashes the whole
 * file with MD5. The file is laid out as the header, then imgSize image bytes, then pluginSize
 * plugin bytes. openImage and openPlugin each open a fresh stream at those offsets. active,
 * lastActive, error, firstDownloaded and lastVersion are set by callers, not read from the file.
 */
package info.zenromex.theotown.store;

import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ManagedPluginFile {
	private File file;

	private int headerSize;
	private int imgSize;
	private int pluginSize;

	private int pluginId;
	private int revisionId;
	private int version;
	private int lastVersion;
	private int authorId;
	private long lastUpdate;

	private String author;
	private Color authorColor;
	private String title;
	private String text;

	private String hash;
	private long fileSize;

	private boolean active = true;
	private boolean lastActive;
	private String error = null;
	private long firstDownloaded;

	private byte[] key;
	private byte[] rb;

	public ManagedPluginFile(File file) throws IOException {
		this.file = file;
		fileSize = file.length();

		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

		// magic number
		long ch1 = dis.readLong();
		long ch2 = dis.readLong();

		// header
		headerSize = dis.readInt();
		// remainingSize counts the header bytes still unread after the 16 magic bytes and the
		// 4-byte size field. Each later read subtracts its own length.
		int remainingSize = headerSize - 8 - 8 - 4;
		imgSize = dis.readInt();
		pluginSize = dis.readInt();
		remainingSize -= 4 + 4;

		// The magic and size fields are read before any validation, so a file shorter than these
		// fields fails with EOFException rather than with this message.
		if (ch1 != 8391455616826567022L || ch2 != 7237124572454151019L)
			throw new IOException("Invalid magic number: " + ch1 + ch2);

		if (headerSize < 86)
			throw new IOException("Unsupported header size: " + headerSize);

		// Fixed 16-byte key. It unmasks the stored seed byte by byte here, and later advances the
		// seed while the plugin section is read.
		key = Hex.hex2bin("a528339fc85325bb5f38a01da2a5b891");
		rb = new byte[16];

		for (int i = 0; i < rb.length; ++i)
			rb[i] = (byte) (dis.readByte() ^ key[i]);

		remainingSize -= 16;

		pluginId = dis.readInt();
		revisionId = dis.readInt();
		version = dis.readInt();
		authorId = dis.readInt();
		lastUpdate = dis.readLong();

		remainingSize -= 4 + 4 + 4 + 4 + 8;

		// Each string length is capped by remainingSize - 4, which leaves room for the closing
		// int, and is also capped by fileSize. A larger length fails as a corrupted header.
		byte[] b = readHeaderBytes(dis, Math.min(remainingSize - 4, fileSize));
		author = new String(b);
		remainingSize -= 4 + b.length;

		b = new byte[3];
		dis.read(b);

		// Java bytes are signed, and (256 + b) % 256 maps them to 0..255, so byte -1 becomes 255.
		authorColor = new Color((256 + b[0]) % 256, (256 + b[1]) % 256, (256 + b[2]) % 256);

		remainingSize -= 4 + b.length;

		b = readHeaderBytes(dis, Math.min(remainingSize - 4, fileSize));
		title = new String(b);
		remainingSize -= 4 + b.length;

		b = readHeaderBytes(dis, Math.min(remainingSize - 4, fileSize));
		text = new String(b);
		remainingSize -= 4 + b.length;

		// Skips any header fields beyond the ones read here. It loops because skipBytes may skip
		// fewer bytes than asked, and a skip that makes no progress is treated as corruption.
		while (remainingSize > 4) {
			int skipped = dis.skipBytes(remainingSize - 4);
			if (skipped <= 0)
				throw new IOException("Corrupted header");
			remainingSize -= skipped;
		}

		// The header must end with an int that is zero. A negative remainder means the fields
		// already read ran past headerSize.
		if (dis.readInt() != 0 || remainingSize < 0)
			throw new IOException("Corrupted header");

		// The file must be at least as long as its three sections together; extra trailing bytes
		// are allowed.
		if (fileSize < headerSize + imgSize + pluginSize)
			throw new IOException("Corrupted data");

		dis.close();

		InputStream is = new BufferedInputStream(new FileInputStream(file));
		// The hash covers the entire file, header included, and is computed in a second pass from
		// the start of the file.
		hash = Hex.bin2hex(Hashing.md5(is));
		is.close();
	}

	private static byte[] readHeaderBytes(DataInputStream dis, long maxSize) throws IOException {
		int size = dis.readInt();
		if (size < 0 || size > maxSize)
			throw new IOException("Corrupted header");

		byte[] b = new byte[size];
		dis.read(b);
		return b;
	}

	public long getFirstDownloaded() {
		return firstDownloaded;
	}

	public void setFirstDownloaded(long firstDownloaded) {
		this.firstDownloaded = firstDownloaded;
	}

	public String getAuthor()
	{
		return author;
	}

	public Color getAuthorColor() {
		return authorColor;
	}

	public String getTitle()
	{
		return title;
	}

	public String getText()
	{
		return text;
	}

	public boolean isValid()
	{
		// The file counts as valid only while it exists and keeps the length measured at parse
		// time. A change in content that keeps the same length passes this check.
		return file.exists() && file.length() == fileSize;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public File getFile() {
		return file;
	}

	public String getHash() {
		return hash;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public int getImgSize()
	{
		return imgSize;
	}

	public int getPluginSize()
	{
		return pluginSize;
	}

	public int getPluginId()
	{
		return pluginId;
	}

	public int getRevisionId()
	{
		return revisionId;
	}

	public int getVersion()
	{
		return version;
	}

	public int getAuthorId()
	{
		return authorId;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public int getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(int lastVersion) {
		this.lastVersion = lastVersion;
	}

	public boolean isLastActive() {
		return lastActive;
	}

	public void setLastActive(boolean lastActive) {
		this.lastActive = lastActive;
	}

	private InputStream getStreamAt(int offset) throws IOException {
		FileInputStream is = new FileInputStream(file);
		// skip may skip fewer bytes than requested, so the loop repeats until the whole offset is
		// consumed.
		while (offset > 0)
			offset -= is.skip(offset);

		return is;
	}

	public BufferedInputStream openImage() throws IOException {
		return new BufferedInputStream(getStreamAt(headerSize));
	}

	public byte[] getImageData() {
		try {
			BufferedInputStream is = openImage();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The buffer size is imgSize clamped to the range 1 KiB..1 MiB. A 300-byte image still
			// gets a 1024-byte buffer, and a 5 MiB image gets 1 MiB.
			byte[] buf = new byte[Math.max(Math.min(imgSize, 1024 * 1024), 1024)];

			while (true) {
				int l = is.read(buf);
				if (l < 0)
					break;

				os.write(buf, 0, l);
			}

			is.close();

			return os.toByteArray();
		} catch (IOException e) {
			// I/O failures are logged and reach the caller as a null result rather than as an
			// exception.
			TheoTown.analytics.logException(e);
			return null;
		}
	}

	public InputStream openPlugin() throws IOException {
		InputStream is = getStreamAt(headerSize + imgSize);
		// Each stream works on its own copy of the seed, because reading changes it. Two streams
		// opened one after the other therefore both start from the stored seed.
		final byte rb[] = Arrays.copyOf(this.rb, this.rb.length);

		// Decrypts the plugin section on the fly with a rolling xor key
		return new BufferedInputStream(is) {
			int pos = 0;

			@Override
			public synchronized int read() throws IOException {
				// pos counts the bytes returned so far. Once it reaches pluginSize the stream
				// reports end, so no bytes after the plugin section are returned.
				int v = pos < pluginSize ? super.read() : -1;
				if (v >= 0) {
					// The byte at position p is xored with seed slot p mod rb.length, and that
					// slot then grows by key[p mod key.length]. Because of this, byte 17 uses slot
					// 1 after byte 1 has already advanced it once.
					v ^= rb[pos % rb.length];
					rb[pos % rb.length] += key[pos % key.length];
					pos++;
				}

				return v;
			}

			@Override
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				if (len > 0 && pos >= pluginSize)
					return -1;

				// Caps the read at the bytes left in the plugin section and then applies the same
				// per-position mask as read(), so the two read methods can be mixed. If the
				// underlying stream returns -1, the loop does nothing and -1 is passed on.
				len = Math.min(len, pluginSize - pos);
				int l = super.read(b, off, len);

				for (int i = off, ub = off + l; i < ub; ++i) {
					b[i] ^= rb[pos % rb.length];
					rb[pos % rb.length] += key[pos % key.length];
					pos++;
				}

				return l;
			}

			@Override
			public boolean markSupported() {
				// Mark and reset are refused, because rewinding the buffer would not rewind pos or
				// the changed seed.
				return false;
			}
		};
	}
}
