/*
 * Wraps a stream so it first writes one salt byte, then XORs each later byte with a key derived
 * from that salt and the byte's running position.
 */
package info.zenromex.theotown.util;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncOutputStream extends FilterOutputStream {
	int pos = 0;
	/**
	 * Always 0 to 255, since the clock value is positive.
	 */
	int salt = (int)(System.currentTimeMillis() % 256);

	public EncOutputStream(OutputStream out) throws IOException {
		super(out);
		BufferedOutputStream b = new BufferedOutputStream(out);
		b.write((byte)salt);
		b.flush();
		// Positions start at a salt-based offset, so a reader needs the same salt and formula to
		// undo the XOR.
		pos = 16741 * salt;
	}

	@Override
	public void write(int b) throws IOException {
		super.write(pack(b, pos++, salt));
	}

	byte pack(int input, int pos, int salt) {
		return (byte)(input ^ ((163 * pos + 101 + 149 * salt) % 256));
	}
}
