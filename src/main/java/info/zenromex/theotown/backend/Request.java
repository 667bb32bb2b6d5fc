/*
 * Writes request headers and body onto an unsent connection.
 */
package info.zenromex.theotown.backend;

import java.io.IOException;
import java.net.URLConnection;

public interface Request {
	
	public void apply(URLConnection conn) throws IOException;
	
}
