/*
 * Checks that Session's body cipher is reversible and interoperable. A session is built from a
 * config holding "session iv" and given an id and key through fromJson. Its encrypt and decrypt
 * must then invert each other and agree with a plain JDK AES/CBC/PKCS5Padding cipher.
 */
package info.zenromex.theotown.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SessionTest {

	/**
	 * Fixed 32-digit hex values; Hex.hex2bin turns each one into 16 bytes for the key and IV
	 * specs.
	 */
	private static final String IV = "000102030405060708090a0b0c0d0e0f";
	private static final String KEY = "f0e1d2c3b4a5968778695a4b3c2d1e0f";

	/**
	 * Secured bodies survive encrypt and decrypt, in the form the class documents for the server.
	 */
	@Test
	public void encryptDecryptRoundTrip() throws Exception {
		Session session = new Session(new JSONObject("{\"session iv\":\"" + IV + "\"}"));
		session.fromJson(new JSONObject("{\"id\":\"s1\",\"key\":\"" + KEY + "\"}"));
		assertTrue(session.isValid());

		byte[] plain = "{\"cmd\":\"get event\",\"id\":\"x\"}".getBytes(StandardCharsets.UTF_8);
		byte[] enc = session.encrypt(plain);
		assertFalse(Arrays.equals(plain, enc));
		assertArrayEquals(plain, session.decrypt(enc));

		// A separate JDK cipher with the same key and IV must decrypt the body, so the format is
		// checked apart from Session's own decrypt.
		Cipher server = Cipher.getInstance("AES/CBC/PKCS5Padding");
		server.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.hex2bin(KEY), "AES"), new IvParameterSpec(Hex.hex2bin(IV)));
		assertArrayEquals(plain, server.doFinal(enc));
	}
}
