package io.fenvatix.stapel2d.util.json;

import io.fenvatix.stapel2d.util.IntList;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads encoded JSON values as a stream of tokens. This stream includes both
 * literal values (strings, numbers, booleans, and nulls) as well as the begin
 * and end delimiters of objects and arrays. The tokens are traversed in
 * depth-first order, the same order that they appear in the JSON document.
 * Within JSON objects, name/value pairs are represented by a single token.
 * 
 * <p>
 * Each {@code JsonReader} may be used to read a single JSON stream.
 * Instances of this class are not thread safe.
 * 
 * <h3>Encoding JSON</h3> To encode your data as JSON, use {@link JsonWriter}.
 */
public final class BinaryJsonReader implements JsonReader {
	/**
	 * The input JSON.
	 */
	private DataInputStream in;

	/**
	 * A stack of scopes, see {@link JsonScope}.
	 */
	private final IntList stack = new IntList();

	/**
	 * The current token, or {@link JsonToken#NONE} if the next token still has to
	 * be read from the stream.
	 */
	private int token;

	/**
	 * All stored strings that come from binary format.
	 */
	private List<String> strings;

	/**
	 * Creates a new instance that reads a JSON-encoded stream from {@code in}.
	 */
	public BinaryJsonReader(DataInputStream in) {
		// The document scope is pushed first, so the stack is never empty while the reader is open
		// and peekStack() always has a top to read.
		this.stack.add(JsonScope.EMPTY_DOCUMENT);
		this.token = JsonToken.NONE;
		strings = new ArrayList<String>();

		if (in == null) {
			throw new NullPointerException("in == null");
		}
		this.in = in;
	}

	/**
	 * Consumes the next token from the JSON stream and asserts that it is the
	 * beginning of a new array.
	 */
	@Override
	public void beginArray() throws IOException {
		expect(JsonToken.BEGIN_ARRAY);
	}

	/**
	 * Consumes the next token from the JSON stream and asserts that it is the end
	 * of the current array.
	 */
	@Override
	public void endArray() throws IOException {
		expect(JsonToken.END_ARRAY);
	}

	/**
	 * Consumes the next token from the JSON stream and asserts that it is the
	 * beginning of a new object.
	 */
	@Override
	public void beginObject() throws IOException {
		expect(JsonToken.BEGIN_OBJECT);
	}

	/**
	 * Consumes the next token from the JSON stream and asserts that it is the end
	 * of the current object.
	 */
	@Override
	public void endObject() throws IOException {
		expect(JsonToken.END_OBJECT);
	}

	/**
	 * Consumes {@code expected}.
	 */
	private void expect(int expected) throws IOException {
		// Fills the token field from the stream when no token is pending, so the comparison below
		// sees the real next token.
		internalPeek();
		if (token != expected) {
			throw new IllegalStateException("Expected " + expected + " but was " + internalPeek());
		}
		advance();
	}

	/**
	 * Returns true if the current array or object has another element.
	 */
	@Override
	public boolean hasNext() throws IOException {
		internalPeek();
		return token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY;
	}

	/**
	 * Returns the type of the next token without consuming it.
	 */
	@Override
	public int peek() throws IOException {
		int token = internalPeek();

		// Plain and referenced strings are internal encodings; callers only ever see the public
		// STRING and NAME types.
		if (token == JsonToken.STRING_PLAIN || token == JsonToken.STRING_REF_1BYTE || token == JsonToken.STRING_REF_2BYTE) {
			token = JsonToken.STRING;
		}

		if (token == JsonToken.NAME_PLAIN || token == JsonToken.NAME_REF_1BYTE || token == JsonToken.NAME_REF_2BYTE) {
			token = JsonToken.NAME;
		}

		return token;
	}

	/**
	 * Returns the pending token if one was already read. Otherwise it reads exactly one token byte
	 * and lets the current scope decide the follow-up state, so repeated peeks never consume
	 * input.
	 */
	private int internalPeek() throws IOException {
		if (token != JsonToken.NONE) {
			return token;
		}

		switch (peekStack()) {
		case JsonScope.EMPTY_ARRAY:
			return nextInArray(true);
		case JsonScope.NONEMPTY_ARRAY:
			return nextInArray(false);
		case JsonScope.EMPTY_OBJECT:
			return nextInObject(true);
		case JsonScope.DANGLING_NAME:
			return objectValue();
		case JsonScope.NONEMPTY_OBJECT:
			return nextInObject(false);
		case JsonScope.EMPTY_DOCUMENT:
			/*
			 * The binary format uses token bytes instead of text markers. The first
			 * token must be either {@link JsonToken#BEGIN_OBJECT} or
			 * {@link JsonToken#BEGIN_ARRAY}, as strict JSON requires.
			 */
			replaceTop(JsonScope.NONEMPTY_DOCUMENT);
			// nextValue() sets the token field as well as returning it, so the check below and the
			// returned value agree.
			int firstToken = nextValue();
			if (token != JsonToken.BEGIN_OBJECT && token != JsonToken.BEGIN_ARRAY) {
				throw new IOException("Expected JSON document to start with '[' or '{' but was " + token);
			}
			return firstToken;
		case JsonScope.NONEMPTY_DOCUMENT:
			// After the single top-level value, only end of input is accepted. Reaching EOF here
			// is the normal end of the document rather than an error.
			try {
				nextValue();
				throw syntaxError("Expected EOF");
			} catch (EOFException e) {
				token = JsonToken.END_DOCUMENT;
				return token;
			}
		case JsonScope.CLOSED:
			throw new IllegalStateException("JsonReader is closed");
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Advances the cursor to the next token.
	 */
	private int advance() throws IOException {
		// Ensures a token is loaded before it is cleared, so advance() always consumes exactly one
		// token, even when nothing was peeked beforehand.
		internalPeek();
		int result = token;
		// Resetting to NONE is what makes the next internalPeek() read a fresh byte from the
		// stream.
		token = JsonToken.NONE;
		return result;
	}

	/**
	 * Returns the next token, a {@link JsonToken#NAME property name}, and consumes
	 * it.
	 * 
	 * @throws IllegalStateException
	 *           if the next token in the stream is not a property name.
	 */
	public String nextName() throws IOException {
		internalPeek();
		// The public NAME token carries a different string payload layout than the internal name
		// tokens, so both kinds are accepted and decoded separately below.
		if (token != JsonToken.NAME && token != JsonToken.NAME_PLAIN && token != JsonToken.NAME_REF_1BYTE && token != JsonToken.NAME_REF_2BYTE) {
			throw new IllegalStateException("Expected a name but was " + token);
		}

		String result;
		if (token == JsonToken.NAME) {
			result = string();
		} else {
			// The payload bytes follow the token byte, so they must be read before advance()
			// clears the token.
			result = readString(token, JsonToken.NAME_PLAIN, JsonToken.NAME_REF_1BYTE, JsonToken.NAME_REF_2BYTE);
		}

		advance();
		return result;
	}

	/**
	 * Returns the {@link JsonToken#STRING string} value of the next token,
	 * consuming it. If the next token is a number, this method will return its
	 * string form.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not a string or if this reader is closed.
	 */
	@SuppressWarnings("fallthrough")
	public String nextString() throws IOException {
		internalPeek();
		// The token is consumed first. The payload of numbers and strings is then read directly
		// from the stream, which is positioned right after the token byte.
		int t = advance();
		switch (t) {
		case JsonToken.STRING:
			return this.string();
		case JsonToken.FLOAT:
			return Float.toString(in.readFloat());
		case JsonToken.INTEGER:
			return Integer.toString(in.readInt());
		case JsonToken.LONG:
			return Long.toString(in.readLong());
		case JsonToken.SHORT:
			return Short.toString(in.readShort());
		case JsonToken.BYTE:
			return Byte.toString(in.readByte());
		case JsonToken.DOUBLE:
			return Double.toString(in.readDouble());
		case JsonToken.BOOLEAN:
			// In the BOOLEAN encoding, any positive byte counts as true.
			return "" + (in.readByte() > 0);
		case JsonToken.BOOLEAN_TRUE:
			return "true";
		case JsonToken.BOOLEAN_FALSE:
			return "false";
		case JsonToken.STRING_PLAIN:
		case JsonToken.STRING_REF_1BYTE:
		case JsonToken.STRING_REF_2BYTE:
			// A plain string is appended to the string table here, so every reader path must
			// decode strings in stream order to keep reference indices aligned with the writer.
			return readString(t, JsonToken.STRING_PLAIN, JsonToken.STRING_REF_1BYTE, JsonToken.STRING_REF_2BYTE);
		default:
			throw new IllegalStateException("Expected a string but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#BOOLEAN boolean} value of the next token,
	 * consuming it.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not a boolean or if this reader is closed.
	 */
	public boolean nextBoolean() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.BOOLEAN_TRUE:
			return true;
		case JsonToken.BOOLEAN_FALSE:
			return false;
		case JsonToken.BOOLEAN:
			// Only a positive byte means true. Zero and negative bytes read as false.
			return in.readByte() > 0;
		default:
			throw new IllegalStateException("Expected a boolean but was " + t);
		}
	}

	/**
	 * Consumes the next token from the JSON stream and asserts that it is a literal
	 * null.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not null or if this reader is closed.
	 */
	public void nextNull() throws IOException {
		internalPeek();
		if (token != JsonToken.NULL) {
			throw new IllegalStateException("Expected null but was " + token);
		}
		advance();
	}

	/**
	 * Returns the {@link JsonToken#NUMBER float} value of the next token,
	 * consuming it. Any numeric token is converted to a float.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not a number or if this reader is closed.
	 */
	@SuppressWarnings("fallthrough")
	public float nextFloat() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.FLOAT:
			return in.readFloat();
		case JsonToken.DOUBLE:
			return (float) in.readDouble();
		case JsonToken.INTEGER:
			// Integer payloads wider than 24 bits may lose precision when widened to float.
			return in.readInt();
		case JsonToken.LONG:
			return in.readLong();
		case JsonToken.SHORT:
			return in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a float but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#NUMBER double} value of the next token,
	 * consuming it. Any numeric token is converted to a double.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not a number.
	 */
	@SuppressWarnings("fallthrough")
	public double nextDouble() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.FLOAT:
			return in.readFloat();
		case JsonToken.DOUBLE:
			return in.readDouble();
		case JsonToken.INTEGER:
			return in.readInt();
		case JsonToken.LONG:
			return in.readLong();
		case JsonToken.SHORT:
			return in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a double but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#NUMBER short} value of the next token,
	 * consuming it. Integer tokens of other widths are narrowed to a short.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not an integer number.
	 */
	@SuppressWarnings("fallthrough")
	public short nextShort() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.INTEGER:
			// The cast keeps only the low 16 bits. For example, an INTEGER of 70000 reads back as
			// 4464.
			return (short) in.readInt();
		case JsonToken.LONG:
			return (short) in.readLong();
		case JsonToken.SHORT:
			return in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a short but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#NUMBER byte} value of the next token, consuming
	 * it. Integer tokens of other widths are narrowed to a byte.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not an integer number.
	 */
	@SuppressWarnings("fallthrough")
	public byte nextByte() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.INTEGER:
			// The cast keeps only the low 8 bits. For example, an INTEGER of 300 reads back as 44.
			return (byte) in.readInt();
		case JsonToken.LONG:
			return (byte) in.readLong();
		case JsonToken.SHORT:
			return (byte) in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a byte but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#NUMBER long} value of the next token, consuming
	 * it. Integer tokens of other widths are widened to a long.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not an integer number.
	 */
	@SuppressWarnings("fallthrough")
	public long nextLong() throws IOException {
		internalPeek();
		int t = advance();
		switch (t) {
		case JsonToken.INTEGER:
			return in.readInt();
		case JsonToken.LONG:
			return in.readLong();
		case JsonToken.SHORT:
			return in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a long but was " + t);
		}
	}

	/**
	 * Returns the {@link JsonToken#NUMBER integer} value of the next token,
	 * consuming it. Long tokens are narrowed to an integer.
	 * 
	 * @throws IllegalStateException
	 *           if the next token is not an integer number.
	 */
	@SuppressWarnings("fallthrough")
	public int nextInt() throws IOException {
		internalPeek();
		int t = advance();

		switch (t) {
		case JsonToken.INTEGER:
			return in.readInt();
		case JsonToken.LONG:
			// The cast keeps only the low 32 bits of the long.
			return (int) in.readLong();
		case JsonToken.SHORT:
			return in.readShort();
		case JsonToken.BYTE:
			return in.readByte();
		default:
			throw new IllegalStateException("Expected a int but was " + t);
		}
	}

	/**
	 * Closes this JSON reader and the underlying {@link DataInputStream}.
	 */
	public void close() throws IOException {
		// Replacing the whole stack with CLOSED makes any later peek throw IllegalStateException.
		token = JsonToken.NONE;
		stack.clear();
		stack.add(JsonScope.CLOSED);
		in.close();
	}

	/**
	 * Skips the next value recursively. If it is an object or array, all nested
	 * elements are skipped. This method is intended for use when the JSON token
	 * stream contains unrecognized or unhandled values.
	 */
	public void skipValue() throws IOException {
		// count tracks the nesting depth opened during this skip. The loop ends once depth returns
		// to zero, which happens after one scalar or one fully balanced container.
		int count = 0;
		do {
			internalPeek();
			switch (token) {
			case JsonToken.BEGIN_ARRAY:
			case JsonToken.BEGIN_OBJECT:
				count++;
				advance();
				break;

			case JsonToken.END_ARRAY:
			case JsonToken.END_OBJECT:
				count--;
				advance();
				break;

			case JsonToken.NAME:
			case JsonToken.NAME_PLAIN:
			case JsonToken.NAME_REF_1BYTE:
			case JsonToken.NAME_REF_2BYTE:
				// Names and values are consumed through their typed readers so that their payload
				// bytes are skipped too. Only tokens without a payload can use a bare advance().
				nextName();
				break;

			case JsonToken.STRING:
			case JsonToken.STRING_PLAIN:
			case JsonToken.STRING_REF_1BYTE:
			case JsonToken.STRING_REF_2BYTE:
				nextString();
				break;

			case JsonToken.SHORT:
				nextShort();
				break;

			case JsonToken.BYTE:
				nextByte();
				break;

			case JsonToken.FLOAT:
				nextFloat();
				break;

			case JsonToken.DOUBLE:
				nextDouble();
				break;

			case JsonToken.INTEGER:
				nextInt();
				break;

			case JsonToken.LONG:
				nextLong();
				break;

			case JsonToken.BOOLEAN:
				nextBoolean();
				break;

			// Covers payload-free tokens such as NULL and the literal true and false tokens.
			default:
				advance();
				break;

			}
		} while (count != 0);
	}

	private int peekStack() {
		return stack.get(stack.size() - 1);
	}

	private int pop() {
		return stack.removeAt(stack.size() - 1);
	}

	private void push(int newTop) {
		stack.add(newTop);
	}

	/**
	 * Replace the value on the top of the stack with the given value.
	 */
	private void replaceTop(int newTop) {
		stack.set(stack.size() - 1, newTop);
	}

	/**
	 * The token byte is read before the scope changes, because END_ARRAY must pop the array scope
	 * while any other token keeps it.
	 */
	private int nextInArray(boolean firstElement) throws IOException {
		// The binary format has no separators between elements
		nextValue();

		if (firstElement) {
			replaceTop(JsonScope.NONEMPTY_ARRAY);
		}

		// Popping on END_ARRAY here means the stack already reflects the enclosing scope when
		// endArray() consumes the token.
		if (token == JsonToken.END_ARRAY) {
			pop();
		}

		return token;
	}

	/**
	 * In an object, a name moves the scope to DANGLING_NAME so that the next read is routed to
	 * objectValue() for the paired value.
	 */
	private int nextInObject(boolean firstElement) throws IOException {
		// Read start token for the element that follows,
		// until } comes
		nextValue();

		if (firstElement) {
			if (token == JsonToken.END_OBJECT) {
				pop();
				return token;
			}
		} else {
			if (token == JsonToken.END_OBJECT) {
				pop();
				return token;
			}
		}

		if (token == JsonToken.NAME || token == JsonToken.NAME_PLAIN || token == JsonToken.NAME_REF_1BYTE || token == JsonToken.NAME_REF_2BYTE) {
			replaceTop(JsonScope.DANGLING_NAME);
		}

		return token;
	}

	/**
	 * After the value, the object returns to NONEMPTY_OBJECT, so the following read expects either
	 * a name or END_OBJECT.
	 */
	private int objectValue() throws IOException {
		replaceTop(JsonScope.NONEMPTY_OBJECT);
		return nextValue();
	}

	/**
	 * Containers push their empty scope as soon as the opening byte is read. Every other byte is
	 * returned as the token without validation.
	 */
	private int nextValue() throws IOException {
		// DataInputStream.readByte throws EOFException at end of input, which the
		// NONEMPTY_DOCUMENT case relies on to detect the end of the document.
		int c = (int) this.in.readByte();
		switch (c) {
		case JsonToken.BEGIN_ARRAY:
			push(JsonScope.EMPTY_ARRAY);
			token = JsonToken.BEGIN_ARRAY;
			return JsonToken.BEGIN_ARRAY;
		case JsonToken.BEGIN_OBJECT:
			push(JsonScope.EMPTY_OBJECT);
			token = JsonToken.BEGIN_OBJECT;
			return JsonToken.BEGIN_OBJECT;
		default:
			token = c;
			return token;
		}
	}

	/**
	 * This always throws, so the return type only lets callers write "throw syntaxError(...)".
	 */
	private IOException syntaxError(String message) throws IOException {
		throw new MalformedJsonException(message + " at line ??? column ???");
	}

	/**
	 * Decodes the string payload of the public STRING and NAME tokens. A first byte of 0 means an
	 * inline UTF string, which is added to the string table. Otherwise the two bytes form a table
	 * index, for example bytes 2 and 5 give 256 * 1 + 5 = 261.
	 */
	private String string() throws IOException {
		int bByte = in.readUnsignedByte();
		if (bByte == 0) {
			// Read the string as inline string to the token
			String value = in.readUTF();
			strings.add(value);
			return value;
		} else {
			int lByte = in.readUnsignedByte();
			int index = 256 * (bByte - 1) + lByte;
			return strings.get(index);
		}
	}

	/**
	 * The index counts inline strings in the order they were read. For the 2-byte form, bytes 1
	 * and 4 give index 260. The method returns null if the token matches none of the three kinds.
	 */
	private String readString(int token, int tokenPlain, int token1Byte, int token2Byte) throws IOException {
		if (token == tokenPlain) {
			// Read the string as inline string to the token
			String value = in.readUTF();
			strings.add(value);
			return value;
		} else if (token == token1Byte) {
			// 1-byte reference to the string
			return strings.get(in.readUnsignedByte());
		} else if (token == token2Byte) {
			// 2-byte reference to the string
			int h = in.readUnsignedByte();
			return strings.get(256 * h + in.readUnsignedByte());
		}

		return null;
	}
}
