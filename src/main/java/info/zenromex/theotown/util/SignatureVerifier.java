/*
 * Checks a 16-byte hash against an RSA-encrypted signature by decrypting the signature with the
 * stored PKCS#8 key and comparing the bytes. getCipher picks the first cipher transformation the
 * platform supports, and verifySign turns every failure into false after logging it.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.crossplatform.TheoTown;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SignatureVerifier {

	
	private byte[] rawPrivateKey;
	
	public SignatureVerifier(byte[] rawPrivateKey) {
		this.rawPrivateKey = rawPrivateKey;
	}

	/**
	 * Returns false at once unless the hash is 16 bytes. It also returns false when the decrypted
	 * block has another length or other bytes, and each crypto exception is logged under its own
	 * label before false is returned.
	 */
	public boolean verifySign(byte[] hash, byte[] sign) {
		if (hash.length != 16)
			return false;
		
		try {
			Cipher cipher = getCipher();
			
			EncodedKeySpec eks = new PKCS8EncodedKeySpec(rawPrivateKey);
			KeyFactory rsaFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = rsaFactory.generatePrivate(eks);
			
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decryptedHash = cipher.doFinal(sign);
			
			if (decryptedHash.length != 16)
				return false;
			
			return Arrays.equals(hash, decryptedHash);

		} catch (NoSuchAlgorithmException e) {
			TheoTown.analytics.logException("Algo", e);
		} catch (NoSuchPaddingException e) {
			TheoTown.analytics.logException("NoPadding", e);
		} catch (InvalidKeySpecException e) {
			TheoTown.analytics.logException("KeySpec", e);
		} catch (InvalidKeyException e) {
			TheoTown.analytics.logException("Key", e);
		} catch (IllegalBlockSizeException e) {
			TheoTown.analytics.logException("Block", e);
		} catch (BadPaddingException e) {
			TheoTown.analytics.logException("BadPadding", e);
		}
		return false;
	}

	/**
	 * Tries the transformations in order and returns the first one that Cipher.getInstance
	 * accepts. Only the last failure is rethrown.
	 */
	private Cipher getCipher() throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		// try different encryption algorithm specifications
		String[] specs = {"RSA/NONE/PKCS1Padding", "RSA"};
		for (int i = 0; i < specs.length; i++) {
			try {
				return Cipher.getInstance(specs[i]);
			} catch (Exception e) {
				if (i < specs.length - 1)
					continue;
				else
					throw e;
			}
		}
		return null; // should not appear
	}
	
}
