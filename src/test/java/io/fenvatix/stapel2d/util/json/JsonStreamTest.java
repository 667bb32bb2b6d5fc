/*
 * Writes one fixed document through a JsonWriter and reads it back through the matching
 * JsonReader, for both the text pair and the binary pair. The shared write and read helpers fix
 * the exact token order. read must call its next methods in the order write emitted the values,
 * and it checks each token type with peek before consuming it.
 */
package io.fenvatix.stapel2d.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class JsonStreamTest {

	private static void write(JsonWriter w) throws IOException {
		w.beginObject();
		// 70000 must be read back as INTEGER, and 5000000000, which is past int range, as LONG.
		w.name("i").value(70000);
		w.name("l").value(5000000000L);
		w.name("d").value(2.5);
		w.name("s").value("text");
		w.name("b").value(true);
		w.name("n").nullValue();
		w.name("o").beginObject();
		w.name("a").beginArray().value(1).value("x").endArray();
		w.endObject();
		w.endObject();
		w.close();
	}

	/**
	 * booleanToken differs per format: the text reader reports true as BOOLEAN and the binary
	 * reader as BOOLEAN_TRUE, so each caller passes the token it expects.
	 */
	private static void read(JsonReader r, int booleanToken) throws IOException {
		r.beginObject();
		assertEquals("i", r.nextName());
		assertEquals(JsonToken.INTEGER, r.peek());
		assertEquals(70000, r.nextInt());
		assertEquals("l", r.nextName());
		assertEquals(JsonToken.LONG, r.peek());
		assertEquals(5000000000L, r.nextLong());
		assertEquals("d", r.nextName());
		assertEquals(JsonToken.DOUBLE, r.peek());
		assertEquals(2.5, r.nextDouble(), 0);
		assertEquals("s", r.nextName());
		assertEquals(JsonToken.STRING, r.peek());
		assertEquals("text", r.nextString());
		assertEquals("b", r.nextName());
		assertEquals(booleanToken, r.peek());
		assertTrue(r.nextBoolean());
		assertEquals("n", r.nextName());
		assertEquals(JsonToken.NULL, r.peek());
		r.nextNull();
		assertEquals("o", r.nextName());
		assertEquals(JsonToken.BEGIN_OBJECT, r.peek());
		r.beginObject();
		assertEquals("a", r.nextName());
		assertEquals(JsonToken.BEGIN_ARRAY, r.peek());
		r.beginArray();
		// Only isNumber is checked here, so any number token type for the value 1 passes in either
		// format.
		assertTrue(JsonToken.isNumber(r.peek()));
		assertEquals(1, r.nextInt());
		assertEquals("x", r.nextString());
		assertEquals(JsonToken.END_ARRAY, r.peek());
		r.endArray();
		assertFalse(r.hasNext());
		r.endObject();
		r.endObject();
		// END_DOCUMENT after both objects are closed confirms that no further token follows the
		// document.
		assertEquals(JsonToken.END_DOCUMENT, r.peek());
		r.close();
	}

	@Test
	public void textReaderReadsTextWriterOutput() throws IOException {
		StringWriter out = new StringWriter();
		write(new DefaultJsonWriter(out));
		read(new DefaultJsonReader(new StringReader(out.toString())), JsonToken.BOOLEAN);
	}

	@Test
	public void binaryReaderReadsBinaryWriterOutput() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(new BinaryJsonWriter(new DataOutputStream(new BufferedOutputStream(out))));
		read(new BinaryJsonReader(new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(out.toByteArray())))),
				JsonToken.BOOLEAN_TRUE);
	}
}
