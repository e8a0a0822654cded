package com.garbevia.bestring.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	/**
	 * True when the MD5 of the file, as hex, equals md5 (case ignored). A missing or unreadable
	 * file, or a directory, gives false.
	 */
	public static boolean checkMD5(String md5, File file) {
		if (md5 == null || file == null || !file.isFile()) {
			return false;
		}
		String calculated = calculateMD5(file);
		return calculated != null && calculated.equalsIgnoreCase(md5);
	}

	private static String calculateMD5(File file) {
		try (InputStream is = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			return GeneralUtilities.byteArrayToString(digest.digest());
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}
}
