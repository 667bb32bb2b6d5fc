package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the game server's session. verify_fb.php answers with
 * {"session":{"id":"&lt;session id&gt;","key":"&lt;32 hex digits&gt;"}}. The bodies of secured
 * requests and of their answers are then AES/CBC/PKCS5Padding with that 128-bit key and the IV
 * "session iv" (32 hex digits) of keys.lby, Base64 in the form field "content" (see
 * BackendConnector.sendSecureRequest). The session is valid from a usable session object until
 * invalidate.
 */
public class Session {

	/**
	 * The same cipher scheme serves both directions and every session.
	 */
	private static final String SCHEME = "AES/CBC/PKCS5Padding";

	private final IvParameterSpec iv;
	private String id = "";
	private SecretKeySpec key;

	public Session(JSONObject keys) {
		// One IV for all sessions, read once when the object is built; only the key changes per
		// session.
		iv = new IvParameterSpec(Hex.hex2bin(keys.optString("session iv")));
	}

	/**
	 * Takes id and key of the session object; a missing object, id or unusable key leaves the
	 * session invalid.
	 */
	public synchronized void fromJson(JSONObject session) {
		// Cleared first, so a null, broken or refused session object never leaves the previous key
		// and id in use.
		invalidate();
		if (session == null)
			return;
		try {
			SecretKeySpec newKey = new SecretKeySpec(Hex.hex2bin(session.optString("key")), "AES");
			// Trial setup of a cipher: a key the cipher refuses throws here, before key or id is
			// replaced.
			cipher(Cipher.ENCRYPT_MODE, newKey);
			key = newKey;
			id = session.optString("id");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean isValid() {
		return key != null && !id.isEmpty();
	}

	public synchronized void invalidate() {
		key = null;
		id = "";
	}

	public synchronized String getId() {
		return id;
	}

	public byte[] encrypt(byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * Any cipher failure, a bad padding on decrypt included, comes out unchecked as
	 * IllegalStateException.
	 */
	private synchronized byte[] crypt(int mode, byte[] data) {
		try {
			return cipher(mode, key).doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode, SecretKeySpec key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(SCHEME);
		cipher.init(mode, key, iv);
		return cipher;
	}
}
