/*
 * Holds static helpers that hand work to libGDX: opening a link in the system browser or handler,
 * and putting text on the clipboard. The privacy policy link is read from the "privacy" object of
 * Resources.CONFIG, so nothing opens when that entry or its url is missing or empty.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONObject;

public final class OSUtil {

  private OSUtil() {
  }

  public static void openPolicy() {
    JSONObject privacyConfig = Resources.CONFIG.optJSONObject("privacy");
    if (privacyConfig != null) {
      String url = privacyConfig.optString("url");
      if (url != null && !url.isEmpty()) {
        openUrl(url);
      }
    }
  }

  public static void openHelp() {
    openUrl("https://help.example/forum/viewtopic.php?f=48&t=9540");
  }

  public static void openUrl(String url) {
    Gdx.net.openURI(url);
  }

  public static void pasteIntoClipboard(String text) {
    Gdx.app.getClipboard().setContents(text);
  }

}
