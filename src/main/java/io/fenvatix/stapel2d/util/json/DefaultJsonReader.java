package io.fenvatix.stapel2d.util.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * Reads JSON text by handing every call on to Gson's streaming reader. Number
 * literals are classified by {@link #peek()} as INTEGER, LONG or DOUBLE like the
 * tokens of the binary format: peek reads the literal ahead and the next call that
 * consumes a value is served from it.
 */
public class DefaultJsonReader implements JsonReader {
	private final com.google.gson.stream.JsonReader in;

	/**
	 * The number literal read ahead by {@link #peek()}, or null.
	 */
	private String number;

	/**
	 * The token code reported for {@link #number}.
	 */
	private int numberToken;

	/**
	 * Creates a new instance that reads JSON text from {@code reader}.
	 */
	public DefaultJsonReader(Reader reader) {
		in = new com.google.gson.stream.JsonReader(reader);
	}

	@Override
	public void beginArray() throws IOException {
		in.beginArray();
	}

	@Override
	public void endArray() throws IOException {
		in.endArray();
	}

	@Override
	public void beginObject() throws IOException {
		in.beginObject();
	}

	@Override
	public void endObject() throws IOException {
		in.endObject();
	}

	@Override
	public boolean hasNext() throws IOException {
		// A read-ahead number has already been consumed from Gson, which would no longer report
		// it.
		return number != null || in.hasNext();
	}

	@Override
	public int peek() throws IOException {
		if (number != null) {
			return numberToken;
		}
		switch (in.peek()) {
		case BEGIN_ARRAY:
			return JsonToken.BEGIN_ARRAY;
		case END_ARRAY:
			return JsonToken.END_ARRAY;
		case BEGIN_OBJECT:
			return JsonToken.BEGIN_OBJECT;
		case END_OBJECT:
			return JsonToken.END_OBJECT;
		case NAME:
			return JsonToken.NAME;
		case STRING:
			return JsonToken.STRING;
		case NUMBER:
			// The literal is taken as text so it can be classified here and converted exactly by
			// the later call.
			number = in.nextString();
			numberToken = classify(number);
			return numberToken;
		case BOOLEAN:
			return JsonToken.BOOLEAN;
		case NULL:
			return JsonToken.NULL;
		// Also covers Gson's END_DOCUMENT.
		default:
			return JsonToken.END_DOCUMENT;
		}
	}

	/**
	 * Integer literals become INTEGER or LONG by their range; fractions, exponents and
	 * integers beyond the long range become DOUBLE.
	 */
	private static int classify(String literal) {
		try {
			long value = Long.parseLong(literal);
			// "12" gives INTEGER, "3000000000" LONG, "1.5" and "1e3" DOUBLE.
			return value == (int) value ? JsonToken.INTEGER : JsonToken.LONG;
		} catch (NumberFormatException e) {
			return JsonToken.DOUBLE;
		}
	}

	/**
	 * Returns the number read ahead and clears it, or null if there is none.
	 */
	private String takeNumber() {
		String n = number;
		number = null;
		return n;
	}

	@Override
	public String nextName() throws IOException {
		return in.nextName();
	}

	@Override
	public String nextString() throws IOException {
		String n = takeNumber();
		if (n != null) {
			return n;
		}
		if (in.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
			return Boolean.toString(in.nextBoolean());
		}
		return in.nextString();
	}

	@Override
	public boolean nextBoolean() throws IOException {
		return in.nextBoolean();
	}

	@Override
	public void nextNull() throws IOException {
		in.nextNull();
	}

	@Override
	public int nextInt() throws IOException {
		String n = takeNumber();
		// BigDecimal lets a literal like "2.0" still read as 2; "2.5" or an out-of-range value
		// throws ArithmeticException.
		return n == null ? in.nextInt() : new BigDecimal(n).intValueExact();
	}

	@Override
	public long nextLong() throws IOException {
		String n = takeNumber();
		return n == null ? in.nextLong() : new BigDecimal(n).longValueExact();
	}

	@Override
	public float nextFloat() throws IOException {
		return (float) nextDouble();
	}

	@Override
	public double nextDouble() throws IOException {
		String n = takeNumber();
		return n == null ? in.nextDouble() : Double.parseDouble(n);
	}

	@Override
	public short nextShort() throws IOException {
		// The cast keeps only the low bits: 70000 becomes 4464 here, and 300 read as a byte
		// becomes 44.
		return (short) nextInt();
	}

	@Override
	public byte nextByte() throws IOException {
		return (byte) nextInt();
	}

	@Override
	public void skipValue() throws IOException {
		// A read-ahead number has already left Gson, so dropping it completes the skip.
		if (takeNumber() == null) {
			in.skipValue();
		}
	}

	@Override
	public void close() throws IOException {
		// No read-ahead value is served after closing.
		number = null;
		in.close();
	}
}
