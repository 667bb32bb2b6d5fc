package info.zenromex.theotown.backend;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a raw response stream into a typed answer, such as text or gunzipped text.
 */
public interface ResponseCollector<T> {
	
	/**
	 * Reads the response from the stream and converts it to an answer. Then
	 * sends this answer to a response handler.
	 * @param stream
	 * @param handler
	 * @throws IOException if something is wrong on the connection
	 */
	public void collect(InputStream stream, ResponseHandler<T> handler) throws IOException;
	
}
