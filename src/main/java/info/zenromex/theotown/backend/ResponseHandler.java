/*
 * Receives either a converted response or the exception that replaced it.
 */
package info.zenromex.theotown.backend;

public interface ResponseHandler<T> {
	
	public void handle(T response);
	public void error(Exception e);
	
}
