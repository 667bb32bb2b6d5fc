/*
 * Encodes name/text pairs as an application/x-www-form-urlencoded body, keeping the order they
 * were added in.
 */
package info.zenromex.theotown.backend;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TextRequest implements Request {
	
	/**
	 * These are parallel lists, and add keeps them the same length.
	 */
	private List<String> names;
	private List<String> texts;
	
	public TextRequest() {
		names = new ArrayList<String>();
		texts = new ArrayList<String>();
	}
	
	public TextRequest(String name, String text) {
		this();
		add(name, text);
	}
	
	public void add(String name, String text) {
		names.add(name);
		texts.add(text);
	}
	
	@Override
	public void apply(URLConnection conn) throws IOException {
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			String text = texts.get(i);
			
			b.append(URLEncoder.encode(name, "UTF-8"));
			b.append('=');
			b.append(URLEncoder.encode(text, "UTF-8"));
			
			if(i < names.size() - 1) {
				b.append('&');
			}
		}
		
		byte[] data = b.toString().getBytes("UTF-8");
		conn.setRequestProperty("Content-Length", "" + data.length);
		conn.getOutputStream().write(data);
	}
	
}
