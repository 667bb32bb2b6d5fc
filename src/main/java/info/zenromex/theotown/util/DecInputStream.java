/*
 * Consumes the first byte as a salt, derives a running counter from it, and XORs every later byte
 * with the counter's low byte. The counter advances by 163 for each byte returned.
 */
package info.zenromex.theotown.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecInputStream extends BufferedInputStream {

	private int pos, markedPos;

	public DecInputStream(InputStream in) {
		super(in);
		try {
			int salt = super.read();
			int premulSalt = 149 * salt + 101;
			pos = 16741*salt;
			pos *= 163;
			pos += premulSalt;
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized int read() throws IOException {
		int r = super.read();
		if(r >= 0) {
			r ^= pos;
			pos += 163;
		}
		return r;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int l = super.read(b, off, len);
		int ub = off + l;
		for(int i = off; i < ub; i++) {
			// Only the low 8 bits of pos reach the byte, and pos advances per byte so that both
			// read paths stay in step.
			b[i] ^= pos;
			pos += 163;
		}
		return l;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		// Saved so that reset rewinds the counter along with the buffer, keeping the XOR sequence
		// aligned with the bytes that are read again.
		markedPos = pos;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		pos = markedPos;
	}

}
