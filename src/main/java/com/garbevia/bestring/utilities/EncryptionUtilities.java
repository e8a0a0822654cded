package com.garbevia.bestring.utilities;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric AES encryption under one of three keys: 1 card and RFID data, 2 transactions,
 * 3 tab files and stored-value PINs. The same data under the same key always gives the same cipher
 * text (the encrypted card fields are used as lookup keys), and the text form is the hex of
 * GeneralUtilities.byteArrayToString. It keeps no state, as it is written by Gson inside other
 * objects.
 */
public class EncryptionUtilities {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** keys by index 1..3 */
	private static final String[] KEYS = {
			"3F8A1C5D92E047B6A1D3C58E7B20F96C",
			"C41E7A2B95D86F3007E2A9B4D15C8E61",
			"7B29E5D0A8C3461F9E5B07D2C6A18F34" };

	/** fixed, so that encryption is deterministic */
	private static final byte[] IV = new byte[16];

	public EncryptionUtilities() {
	}

	/**
	 * Encrypts data under the key keyIndex; null if that fails.
	 */
	public byte[] encrypt(byte[] data, int keyIndex) {
		try {
			return getCipher(Cipher.ENCRYPT_MODE, keyIndex).doFinal(data);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Decrypts data under the key keyIndex; an empty array for null or undecryptable data.
	 */
	public byte[] decrypt(byte[] data, int keyIndex) {
		try {
			return getCipher(Cipher.DECRYPT_MODE, keyIndex).doFinal(data);
		} catch (Exception e) {
			Logger.error(e);
			return new byte[0];
		}
	}

	/**
	 * Encrypts the UTF-8 text and gives the cipher text in hex; null if that fails.
	 */
	public String encrypt(String plainText, int keyIndex) {
		if (plainText == null) {
			return null;
		}
		byte[] result = encrypt(plainText.getBytes(StandardCharsets.UTF_8), keyIndex);
		return result == null ? null : GeneralUtilities.byteArrayToString(result);
	}

	/**
	 * Decrypts hex cipher text back to text; null for null or undecryptable text.
	 */
	public String decrypt(String cipherText, int keyIndex) {
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] result = getCipher(Cipher.DECRYPT_MODE, keyIndex).doFinal(GeneralUtilities.stringToByteArray(cipherText));
			return new String(result, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	private static Cipher getCipher(int mode, int keyIndex) throws Exception {
		SecretKeySpec key = new SecretKeySpec(GeneralUtilities.stringToByteArray(KEYS[keyIndex - 1]), "AES");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, new IvParameterSpec(IV));
		return cipher;
	}
}
