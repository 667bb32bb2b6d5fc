package io.fenvatix.stapel2d.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.SSP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A class that reports session starts and exceptions to the backend.
 *
 */
public class SessionLogger {

	/**
	 * Raises the stored session count and keeps the first-start time, then reports in the
	 * background. The request holds the count from before this session.
	 */
	public static void logSession(){
		SSP ssp = new SSP("session");
		SSP.Reader reader = ssp.load();
		// Session number
		int sessionNum = reader.getInt("num", 0);
		// First session ms
		long firstSessionMS = reader.getLong("fs", TimeUtils.millis());
		SSP.Writer writer = ssp.edit();
		writer.putInt("num", sessionNum+1);
		writer.putLong("fs", firstSessionMS);
		writer.apply();
		final int sessionNum0 = sessionNum;
		final long firstSessionMS0 = firstSessionMS;
		// The network call runs on its own thread so the caller is not blocked. Failures are only
		// printed.
		new Thread(){
			@Override
			public void run() {
				try {
					send("https://backend.example/log?t=n"
							// Analytics id of the user
							+"&id="+TheoTown.analytics.getNumId()
							// Device model
							+"&model="+URLEncoder.encode(TheoTown.DEVICE_MODEL, "UTF8")
							// Platform (Android, iOS, etc.)
							+"&p="+URLEncoder.encode(Gdx.app.getType().name(), "UTF8")
							// Version code
							+"&v="+TheoTown.VERSION_CODE
							// Platform version
							+"&o="+Gdx.app.getVersion()
							// Premium?
							+"&a="+URLEncoder.encode(String.valueOf(TheoTown.PREMIUM), "UTF8")
							// Number of previous sessions
							+"&n="+sessionNum0
							// Time of the first game start in UNIX time (ms)
							+"&fs="+firstSessionMS0
					);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public static void logException(Throwable e){
		final StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The stack trace is captured right away on the calling thread, so the background thread
		// only encodes finished text.
		e.printStackTrace(printWriter);
		new Thread(){
			@Override
			public void run() {
				try {
					send("https://backend.example/log?t=e"
							// Device model
							+"&model="+URLEncoder.encode(TheoTown.DEVICE_MODEL, "UTF8")
							// Platform (Android, iOS, etc.)
							+"&p="+URLEncoder.encode(Gdx.app.getType().name(), "UTF8")
							// Version code
							+"&v="+TheoTown.VERSION_CODE
							// Platform version
							+"&o="+Gdx.app.getVersion()
							// Premium?
							+"&a="+URLEncoder.encode(String.valueOf(TheoTown.PREMIUM), "UTF8")
							// Exception
							+"&n="+URLEncoder.encode(e.toString(), "UTF8")
							// Stacktrace
							+"&s="+URLEncoder.encode(writer.toString(), "UTF8")
					);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Reads one response line for the debug log. Closing happens only on success.
	 */
	private static void send(String request){
		try {
			long ms = TimeUtils.millis();
			URL url = new URL(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String answer = reader.readLine();
			reader.close();
			Gdx.app.debug("SessionLogger", "Took "+(TimeUtils.millis()-ms)+"ms "+answer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
