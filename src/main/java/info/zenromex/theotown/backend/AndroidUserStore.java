/*
 * Persists a User's id, name, email and Facebook id in the "user_store" SSP preferences,
 * encrypting the three strings with AES ciphers built from the keys JSON and decrypting them on
 * restore. The constructor sets up one cipher per direction from the "user scheme", "user key" and
 * "user iv" entries, and store and restore pass each string through enc or dec. Both public
 * methods are synchronized, so the shared ciphers are never used by two of their calls at once.
 */
package info.zenromex.theotown.backend;

import com.badlogic.gdx.utils.Base64Coder;

import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidUserStore implements UserStore {
	
	/**
	 * Each cipher is initialised once with the same key and IV and reused for every value, since
	 * doFinal returns it to its initialised state.
	 */
	private Cipher encCipher, decCipher;
	private JSONObject keys;
	
	public AndroidUserStore(JSONObject keys) {
		this.keys = keys;
		
		String mode = keys.optString("user scheme");
		// Any lookup or init exception is only printed, so construction still completes.
		try {
			encCipher = Cipher.getInstance(mode);
			decCipher = Cipher.getInstance(mode);
			// The hex strings from the keys object become raw bytes; a 16-byte key gives AES-128.
			SecretKeySpec key = new SecretKeySpec(Hex.hex2bin(keys.optString("user key")), "AES");
			IvParameterSpec iv = new IvParameterSpec(Hex.hex2bin(keys.optString("user iv")));
			encCipher.init(Cipher.ENCRYPT_MODE, key, iv);
			decCipher.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encrypts the UTF-8 bytes and Base64-encodes them so the result can be stored as a string;
	 * null and "" pass through unchanged, and an exception during encryption makes the result
	 * null.
	 */
	private String enc(String s) {
		if(s == null || s.isEmpty())
			return s;
		
		String enc = null;
		try {
			enc = new String(Base64Coder.encode(encCipher.doFinal(s.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return enc;
	}

	/**
	 * Reverses enc by Base64-decoding, decrypting and reading UTF-8; null and "" pass through, and
	 * a decryption exception yields null.
	 */
	private String dec(String s) {
		if(s == null || s.isEmpty())
			return s;
		
		String dec = null;
		// Line breaks are removed first so Base64 text that was wrapped still decodes.
		byte[] b = Base64Coder.decode(s.replace("\n", ""));
		try {
			byte[] d = decCipher.doFinal(b);
			dec = new String(d, "UTF-8");
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return dec;
	}

	@Override
	public synchronized void store(User user) {
		SSP ssp = new SSP("user_store");
		SSP.Writer editor = ssp.edit();
		
		// The id is stored as a plain int; only the strings are encrypted.
		editor.putInt("id", user.getId());
		editor.putString("name", enc(user.getName()));
		editor.putString("email", enc(user.getEmail()));
		editor.putString("fb_id", enc(user.getFb_id()));
		
		editor.apply();
	}

	@Override
	public synchronized void restore(User user) {
		SSP ssp = new SSP("user_store");
		SSP.Reader pref = ssp.load();
		
		// Missing entries default to 0 and "", and dec returns "" unchanged, so an empty store
		// gives id 0 and empty strings.
		user.setId(pref.getInt("id", 0));
		user.setName(dec(pref.getString("name", "")));
		user.setEmail(dec(pref.getString("email", "")));
		user.setFb_id(dec(pref.getString("fb_id", "")));
	}

}
