package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class IPValidator {
	/**
	 * Runs in the background; the app exits unless the reply says access GRANTED.
	 */
	public static void validate() {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL("https://validation.example/checkaccess");
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							url.openStream()));
					// Only the first line of the response is parsed as JSON.
					String line = reader.readLine();
					reader.close();

					Gdx.app.debug("Validation", line);
					JSONObject j = new JSONObject(line);
					if (!j.optString("access").equals("GRANTED")) {
						TheoTown.runtimeFeatures.showToast("ACCESS: "
								+ j.optString("access"));
						Thread.sleep(1000L);
						Gdx.app.exit();
					}
				} catch (final IOException|NumberFormatException | JSONException | InterruptedException err) {
					TheoTown.analytics.logException("Time", err);
					TheoTown.runtimeFeatures.showToast("ACCESS: NO CONNECTION");
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Gdx.app.exit();
				}
			}
		}.start();
	}
}
