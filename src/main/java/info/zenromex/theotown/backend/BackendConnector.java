package info.zenromex.theotown.backend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class BackendConnector {
	
	/**
	 * Reads the whole body as UTF-8, line by line, and appends '\n' after every line, so a body
	 * "ab" reaches the handler as "ab\n". The handler is called once, after the stream ends.
	 */
	public static final ResponseCollector<String> COLLECT_TEXT = new ResponseCollector<String>() {
		@Override
		public void collect(InputStream stream, ResponseHandler<String> handler) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				result.append(line).append('\n');
			}
			
			handler.handle(result.toString());
		}
	};
	
	/**
	 * Works like COLLECT_TEXT but gunzips the body first. A body that is not gzip makes the
	 * GZIPInputStream constructor throw an IOException, which sendRequest passes to handler.error.
	 */
	public static final ResponseCollector<String> COLLECT_COMPRESSED_TEXT = new ResponseCollector<String>() {
		@Override
		public void collect(InputStream stream, ResponseHandler<String> handler) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(stream), "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				result.append(line).append('\n');
			}
			
			handler.handle(result.toString());
		}
	};
	
	/**
	 * Writes no body and sets no headers beyond those prepareConnection sets.
	 */
	public static final Request EMPTY_REQUEST = new Request() {
		@Override
		public void apply(URLConnection conn) { }
	};
	
	/**
	 * If the parsed reply has a "content" key, only that inner object is passed on, so
	 * {"content":{"a":1}} reaches the handler as {"a":1}. Parse errors are rethrown with the raw
	 * reply text attached. Exceptions thrown by the wrapped handler's handle are also routed to
	 * its error method.
	 */
	public static ResponseHandler<String> buildJSONAdapter(final ResponseHandler<JSONObject> handler) {
		return new ResponseHandler<String>() {
			@Override
			public void handle(String response) {
				
				try {
					JSONObject object = new JSONObject(response);
					if(object.has("content"))
						object = object.getJSONObject("content");
					
					handler.handle(object);
				}
				catch (JSONException e) {
					error(new JSONException("Could not read json object: " + response + " (" + e.getMessage() + ")"));
				}
				catch (Exception e) {
					error(e);
				}
			}
			
			@Override
			public void error(Exception e) {
				handler.error(e);
			}
		};
	}
	
	public static Request createBinaryRequest(final String name, final byte[] data) {
		return createBinaryRequest(name, data, null);
	}
	
	/**
	 * Writes a multipart body with three parts: a header naming the file, the raw bytes, then the
	 * closing boundary. URLEncoder turns spaces into '+', so they are replaced with %20, and "my
	 * map" becomes "my%20map". Exceptions are only printed, so sendRequest still goes on to read a
	 * reply.
	 */
	public static Request createBinaryRequest(final String name, final byte[] data, final Setter<Float> progress) {
		return new Request() {
			@Override
			public void apply(URLConnection conn) {
				OutputStream os = null;
				InputStream is = null;
				long ms = TimeUtils.millis();
				
				Gdx.app.debug("BackendConnector", "Uploading " + name + "... (" + data.length + " bytes)");
				
				try {
					String message1 = "-----------------------------4664151417711\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "\"\r\nContent-Type: image/jpeg\r\n\r\n";
					String message2 = "\r\n-----------------------------4664151417711--\r\n";
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------4664151417711");
					// The length is the sum of the three pieces written below.
					conn.setRequestProperty("Content-Length", String.valueOf((message1.length() + message2.length() + data.length)));
					os = conn.getOutputStream();
					
					os.write(message1.getBytes());
					os.write(data);
					os.write(message2.getBytes());
					// Write end of multipart/form-data.
					os.flush();
					
					Gdx.app.debug("FileUploader", "Upload took " + (TimeUtils.millis() - ms) + "ms");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					try{os.close();}catch(Exception ex){}
					try{is.close();}catch(Exception ex){}
				}
				
			}
		};
	}
	
	/**
	 * protocoll, host and port only make up the request URL; clientId and clientVersion are sent
	 * as form fields in every JSON request.
	 */
	private String protocoll;
	private String host;
	private int port;
	
	private String clientId;
	private int clientVersion;
	
	public BackendConnector(String protocoll, String host, int port, String clientId, int clientVersion) {
		this.protocoll = protocoll;
		this.host = host;
		this.port = port;
		this.clientId = clientId;
		this.clientVersion = clientVersion;
	}
	
	private HttpURLConnection prepareConnection(String script) throws IOException {
		URL url = new URL(protocoll + "://" + host + ":" + port + "/" + script);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		
		return conn;
	}
	
	/**
	 * The order matters: apply writes the body, and only getInputStream sends the request and
	 * waits for the reply. The three exception types caught here are logged under "Backend" and
	 * passed to handler.error, including I/O errors raised while the collector reads. Other
	 * runtime exceptions reach the caller.
	 */
	public <T> void sendRequest(String script, Request request, ResponseCollector<T> collector, ResponseHandler<T> handler) {
		try {
			HttpURLConnection conn = prepareConnection(script);
			request.apply(conn);
			collector.collect(conn.getInputStream(), handler);
		}catch (MalformedURLException e) {
			TheoTown.analytics.logException("Backend", e);
			handler.error(e);
		}catch (IOException e) {
			TheoTown.analytics.logException("Backend", e);
			handler.error(e);
		} catch (SecurityException e) {
			TheoTown.analytics.logException("Backend", e);
			handler.error(e);
		}
	}
	
	/**
	 * The reply is read as text and unwrapped by buildJSONAdapter.
	 */
	public <T> void sendRequest(String script, JSONObject data, ResponseHandler<JSONObject> handler) {
		TextRequest request = new TextRequest();
		request.add("content", data.toString());
		request.add("clientid", clientId);
		request.add("clientversion", "" + clientVersion);
		
		sendRequest(script, request, COLLECT_TEXT, buildJSONAdapter(handler));
	}
	
	/**
	 * The "sign" field is the Base64 MD5 of the raw JSON bytes followed by a fixed byte suffix.
	 * The reply is checked with a different suffix, so a request's own sign does not match a
	 * reply.
	 */
	public <T> void sendSecureRequest(String script, JSONObject data, final ResponseHandler<JSONObject> handler, User user, final Session session) {
		TextRequest request = new TextRequest();
		try{
			byte[] rawData = data.toString().getBytes("UTF-8");
			byte[] encData = session.encrypt(rawData);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(rawData);
			// digest(input) first feeds input into the hash, so the hash covers rawData and then
			// the suffix.
			byte[] hash = md.digest(Hex.hex2bin("0123456789ABCDEF"));

			request.add("user", "" + user.getId());
			request.add("session", session.getId());
			request.add("content", new String(Base64Coder.encode(encData)));
			request.add("sign", new String(Base64Coder.encode(hash)));
			request.add("clientid", clientId);
			request.add("clientversion", "" + clientVersion);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// When the reply has "content", it is Base64-decoded and decrypted, then hashed with the
		// second suffix and compared with "sign". A mismatch throws, and the catch below sends it
		// to handler.error. A reply without "content" is passed on unchanged.
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			@Override
			public void handle(String response) {
				try {
					JSONObject object = new JSONObject(response);
					if(object.has("content")) {
						// Line breaks are stripped first so that line-wrapped Base64 still
						// decodes.
						byte[] encData = Base64Coder.decode(object.getString("content").replace("\n", ""));
						byte[] rawData = session.decrypt(encData);
						byte[] hash = Base64Coder.decode(object.getString("sign").replace("\n", ""));
						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(rawData);
						byte[] myHash = md.digest(Hex.hex2bin("FEDCBA9876543210"));
						if(Arrays.equals(hash, myHash))
							object = new JSONObject(new String(rawData, "UTF-8"));
						else
							throw new IllegalStateException("Sign didn't match");
					}
					
					handler.handle(object);
				}
				catch (JSONException e) {
					error(new JSONException("Could not read json object: " + response + " (" + e.getMessage() + ")"));
				}
				catch (Exception e) {
					error(e);
				}
			}
			
			@Override
			public void error(Exception e) {
				handler.error(e);
			}
		};
		
		sendRequest(script, request, COLLECT_TEXT, myHandler);
	}
}
