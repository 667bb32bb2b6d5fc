package io.fenvatix.stapel2d.util.json;

import io.fenvatix.stapel2d.util.IntList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a JSON (<a href="http://www.ietf.org/rfc/rfc4627.txt">RFC 4627</a>)
 * encoded value to a stream, using one token at a time. The stream includes
 * both literal values (strings, numbers, booleans and nulls) as well as the
 * begin and end delimiters of objects and arrays. The tokens are traversed in
 * depth-first order and try to deviate the least possible from Strict Standard
 * JSON, by replacing it with it's binary equivalents which quite allow to avoid
 * to write readable markers.
 * 
 * <p>
 * The basic structure of JSON is syntactic and not semantic, hence the natural
 * way of writing it works just like the JSON itself.
 * <p>
 * <strong>Note: </strong>Implementation fully supports unicode.
 * </p>
 */
public final class BinaryJsonWriter implements JsonWriter {

	/** The output data, containing at most one top-level array or object. */
	private final DataOutputStream out;

	/**
	 * A stack of the types of active scopes.
	 */
	private final IntList stack = new IntList();

	/**
	 * Formats the scope stack for nesting error messages, for example "Stack is [ 6,  4 ]".
	 */
	private String getPrintableStack() {
		String result = "Stack is [";
		for (int i = 0; i < stack.size(); i++) {
			result = result + " " + stack.get(i) + ((i < (stack.size() - 1)) ? ", " : "");
		}
		result = result + " ]";
		return result;
	}

	/**
	 * Maps every string written so far to its reference index.
	 */
	private Map<String, Integer> stringToIndex;

	/**
	 * Strings in first-written order. The position of each string is the reference index a reader
	 * rebuilds from the inline strings it sees.
	 */
	private List<String> strings;

	/**
	 * Counts how often each string was written, indexed like the strings list.
	 */
	private IntList stringOccurences;

	/**
	 * Creates a new instance that writes a JSON-encoded stream to {@code out}.
	 */
	public BinaryJsonWriter(DataOutputStream out) {
		stack.add(JsonScope.EMPTY_DOCUMENT);
		stringToIndex = new HashMap<String, Integer>();
		strings = new ArrayList<String>();
		stringOccurences = new IntList();

		if (out == null) {
			throw new NullPointerException("out == null");
		}
		this.out = out;
	}

	/**
	 * Begins encoding a new array. Each call to this method must be paired with a
	 * call to {@link #endArray}.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter beginArray() throws IOException {
		return open(JsonScope.EMPTY_ARRAY, JsonToken.BEGIN_ARRAY);
	}

	/**
	 * Ends the current array.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter endArray() throws IOException {
		return close(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, JsonToken.END_ARRAY);
	}

	/**
	 * Begins encoding a new object. Each call to this method must be paired with a
	 * call to {@link #endObject}.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter beginObject() throws IOException {
		return open(JsonScope.EMPTY_OBJECT, JsonToken.BEGIN_OBJECT);
	}

	/**
	 * Ends the current object.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter endObject() throws IOException {
		return close(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, JsonToken.END_OBJECT);
	}

	/**
	 * Enters a new scope by writing the given bracket token.
	 * 
	 * @param empty
	 *          the scope to push.
	 * @param openBracket
	 *          the token that opens the scope.
	 */
	private BinaryJsonWriter open(int empty, int openBracket) throws IOException {
		// Checks and updates the parent scope before pushing, so the container counts as a value
		// of its parent.
		beforeValue(true);
		stack.add(empty);

		out.writeByte((byte) openBracket);
		return this;
	}

	/**
	 * Closes the current scope by writing the given bracket token.
	 */
	private BinaryJsonWriter close(int empty, int nonempty, int closeBracket) throws IOException {
		int context = peek();
		// Either an empty or a non-empty scope may close. DANGLING_NAME does not match, so a name
		// without a value cannot be closed.
		if (context != nonempty && context != empty) {
			throw new IllegalStateException("Nesting problem: " + getPrintableStack());
		}

		stack.removeAt(stack.size() - 1);

		out.writeByte((byte) closeBracket);
		return this;
	}

	/**
	 * Returns the value on the top of the stack.
	 */
	private int peek() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Replace the value on the top of the stack with the given value.
	 */
	private void replaceTop(int topOfStack) {
		stack.set(stack.size() - 1, topOfStack);
	}

	/**
	 * Encodes the property name.
	 * 
	 * @param name
	 *          the name of the forthcoming value. May not be null.
	 * @return this writer.
	 */
	public BinaryJsonWriter name(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException("name == null");
		}
		beforeName();
		writeString(name, JsonToken.NAME_PLAIN, JsonToken.NAME_REF_1BYTE, JsonToken.NAME_REF_2BYTE);
		return this;
	}

	/**
	 * Encodes the value.
	 * 
	 * @param value
	 *          the literal string value, or null to encode a null literal.
	 * @return this writer.
	 */
	public BinaryJsonWriter value(String value) throws IOException {
		if (value == null) {
			return nullValue();
		}
		beforeValue(false);
		writeString(value, JsonToken.STRING_PLAIN, JsonToken.STRING_REF_1BYTE, JsonToken.STRING_REF_2BYTE);
		return this;
	}

	/**
	 * Encodes {@code null}.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter nullValue() throws IOException {
		beforeValue(false);
		out.writeByte((byte) JsonToken.NULL);
		return this;
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          a true of false value.
	 * @return this writer.
	 */
	public BinaryJsonWriter value(boolean value) throws IOException {
		beforeValue(false);
		out.writeByte((byte) (value ? JsonToken.BOOLEAN_TRUE : JsonToken.BOOLEAN_FALSE));
		return this;
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          a finite value. May not be {@link Float#isNaN() NaNs} or
	 *          {@link Float#isInfinite() infinities}.
	 * @return this writer.
	 */
	public BinaryJsonWriter value(float value) throws IOException {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException("Numeric values must be finite, but was " + value);
		}
		beforeValue(false);
		out.writeByte((byte) JsonToken.FLOAT);
		out.writeFloat(value);
		return this;
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter value(long value) throws IOException {
		// Values are narrowed to the smallest fitting token. For example, 100L becomes BYTE,
		// 40000L becomes INTEGER, and 5000000000L stays LONG.
		if ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE)) {
			return this.value((int) value);
		} else {
			beforeValue(false);
			out.writeByte((byte) JsonToken.LONG);
			out.writeLong(value);
			return this;
		}
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	public BinaryJsonWriter value(int value) throws IOException {
		// For example, 1000 is written as SHORT and 70000 as INTEGER.
		if ((value >= Short.MIN_VALUE) && (value <= Short.MAX_VALUE)) {
			this.value((short) value);
			return this;
		} else {
			beforeValue(false);
			out.writeByte((byte) JsonToken.INTEGER);
			out.writeInt(value);
			return this;
		}
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          a finite value. May not be {@link Double#isNaN() NaNs} or
	 *          {@link Double#isInfinite() infinities}.
	 * @return this writer.
	 */
	public JsonWriter value(double value) throws IOException {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("Numeric values must be finite, but was " + value);
		}
		beforeValue(false);
		out.writeByte((byte) JsonToken.DOUBLE);
		out.writeDouble(value);
		return this;
	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	public JsonWriter value(short value) throws IOException {
		if ((value >= Byte.MIN_VALUE) && (value <= Byte.MAX_VALUE)) {
			return this.value((byte) value);
		} else {
			beforeValue(false);
			out.writeByte((byte) JsonToken.SHORT);
			out.writeShort(value);
			return this;
		}

	}

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	public JsonWriter value(byte value) throws IOException {
		beforeValue(false);
		out.writeByte((byte) JsonToken.BYTE);
		out.writeByte(value);
		return this;
	}

	/**
	 * Ensures all buffered data is written to the underlying {@link #out} and
	 * flushes that writer.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Flushes and closes this writer and the underlying {@link #out}.
	 * 
	 * @throws IOException
	 *           if the JSON document is incomplete or the underlying stream
	 *           cannot be closed.
	 */
	public void close() throws IOException {
		// The stream is closed before the document state is checked, so an incomplete document
		// still closes the stream and then throws.
		out.close();
		int size = peek();
		if (size != JsonScope.NONEMPTY_DOCUMENT) {
			throw new IOException("Incomplete document");
		}
	}

	private void beforeName() {
		int context = peek();
		if (context == JsonScope.NONEMPTY_OBJECT || context == JsonScope.EMPTY_OBJECT) {
			// Only object scopes may take a name. After this, the next value call turns the scope
			// back into NONEMPTY_OBJECT.
			replaceTop(JsonScope.DANGLING_NAME);
		} else {
			throw new IllegalStateException("Nesting problem: " + getPrintableStack());
		}
	}

	/**
	 * Checks that a value may be written here and sets the stack value to
	 * non-empty.
	 */
	private void beforeValue(boolean root) {
		// root is true only when opening an array or object, so a scalar can never be the
		// top-level value.
		switch (peek()) {
		case JsonScope.EMPTY_DOCUMENT:
			if (!root) {
				throw new IllegalStateException("JSON must start with an array or an object.");
			}
			replaceTop(JsonScope.NONEMPTY_DOCUMENT);
			break;
		case JsonScope.EMPTY_ARRAY:
			replaceTop(JsonScope.NONEMPTY_ARRAY);
			break;
		case JsonScope.DANGLING_NAME:
			replaceTop(JsonScope.NONEMPTY_OBJECT);
			break;
		case JsonScope.NONEMPTY_DOCUMENT:
			throw new IllegalStateException("JSON must have only one top-level value.");
		// NONEMPTY_OBJECT is deliberately not accepted here, because a value inside an object must
		// follow name().
		case JsonScope.NONEMPTY_ARRAY:
			break;
		default:
			throw new IllegalStateException("Nesting problem: " + stack);
		}
	}

	/**
	 * The first occurrence of a string is written inline and gets the next index. Later
	 * occurrences are written as references, with 1 byte for indices 0 to 255 and 2 bytes
	 * high-first up to 65535, for example index 300 as bytes 1 and 44. Indices above 65535 are
	 * written inline again.
	 */
	private void writeString(String value, int tokenPlain, int token1Byte, int token2Byte) throws IOException {
		int index = findOrCreateStringReference(value);
		if (index >= 0 && index <= 0xFFFF) {
			if (index <= 0xFF) {
				out.writeByte(token1Byte);
				out.writeByte(index);
			} else {
				out.writeByte(token2Byte);
				out.writeByte(index / 0x100);
				out.writeByte(index % 0x100);
			}
		} else {
			out.writeByte(tokenPlain);
			out.writeUTF(value);
		}
	}

	/**
	 * Returns the existing index for a repeated string, or -1 after registering a new string so
	 * the caller writes it inline.
	 */
	private int findOrCreateStringReference(String value) {
		Integer index = stringToIndex.get(value);
		if (index != null) {
			stringOccurences.set(index, stringOccurences.get(index) + 1);
			return index;
		}

		stringToIndex.put(value, strings.size());
		strings.add(value);
		stringOccurences.add(1);

		return -1;
	}
}
