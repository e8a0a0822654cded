/*
 * Checks three utilities: EncryptionUtilities round trips for keys 1 to 3 in both String and
 * byte-array forms, XMLParser tag lookup, and MD5.checkMD5 against a file.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void encryptionRoundTripsPerKeyDeterministicallyAndRejectsGarbage() {
		EncryptionUtilities eu = new EncryptionUtilities();
		String plain = "4111111111111111";
		for (int key = 1; key <= 3; key++) {
			String enc = eu.encrypt(plain, key);
			// Cipher text is upper-case hex only, and a new instance gives the same text for the
			// same key, so the output is deterministic.
			assertTrue(enc.matches("[0-9A-F]+"));
			assertEquals(enc, new EncryptionUtilities().encrypt(plain, key));
			assertEquals(plain, eu.decrypt(enc, key));
			byte[] raw = eu.encrypt(plain.getBytes(StandardCharsets.UTF_8), key);
			// The String form is the hex rendering of the byte form.
			assertEquals(enc, GeneralUtilities.byteArrayToString(raw));
			assertArrayEquals(plain.getBytes(StandardCharsets.UTF_8), eu.decrypt(raw, key));
		}
		assertNotEquals(eu.encrypt(plain, 1), eu.encrypt(plain, 2));
		// Decrypting with the wrong key does not return the plain text.
		assertNotEquals(plain, eu.decrypt(eu.encrypt(plain, 1), 3));
		assertNull(eu.decrypt((String) null, 1));
		// Hex that is not valid cipher text, text that is not hex, and null all give null from the
		// String form, while the byte form gives an empty array.
		assertNull(eu.decrypt("ABCDEF", 1));
		assertNull(eu.decrypt("not hex at all!", 2));
		assertEquals(0, eu.decrypt(new byte[] { 1, 2, 3 }, 3).length);
	}

	@Test
	public void xmlParserMatchesExactTagsKeepsNestingAndHandlesNull() {
		XMLParser p = XMLParser.getInstance();
		String xml = "<ClientList>\n<Client> Main Bar </Client><ClientProducts>x</ClientProducts>"
				+ "<Client>VIP</Client><Item><Item>inner</Item></Item><Item/><ItemDescription>d</ItemDescription></ClientList>";
		// Client matches only the exact tag, not ClientList or ClientProducts, and surrounding
		// spaces are trimmed.
		assertEquals(Arrays.asList("Main Bar", "VIP"), p.getTagValues("Client", xml, true));
		assertTrue(p.getTagValue("ClientList", xml, true).startsWith("<Client> Main Bar </Client>"));
		// The outer Item returns its content with the nested Item kept, the self-closing Item
		// gives an empty string, and ItemDescription is not counted.
		assertEquals(Arrays.asList("<Item>inner</Item>", ""), p.getTagValues("Item", xml, true));
		assertEquals("d", p.getTagValue("ItemDescription", xml, true));
		// A missing tag and null XML give null from both methods, not an empty list.
		assertNull(p.getTagValue("Event", xml, true));
		assertNull(p.getTagValues("Event", xml, true));
		assertNull(p.getTagValue("Client", null, true));
		assertNull(p.getTagValues("Client", null, true));
	}

	@Test
	public void md5MatchesKnownFileOnly() throws Exception {
		File dir = Files.createTempDirectory("md5").toFile();
		File file = new File(dir, "menu.xml");
		Files.write(file.toPath(), "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII));
		// The digest of this sentence matches; a different digest does not.
		assertTrue(MD5.checkMD5("9e107d9d372bb6826bd81d3542a419d6", file));
		assertFalse(MD5.checkMD5("d41d8cd98f00b204e9800998ecf8427e", file));
		// A directory and a missing file both return false rather than throwing.
		assertFalse(MD5.checkMD5("d41d8cd98f00b204e9800998ecf8427e", dir));
		assertFalse(MD5.checkMD5("9e107d9d372bb6826bd81d3542a419d6", new File(dir, "missing")));
	}
}
