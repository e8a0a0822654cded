package com.garbevia.bestring.utilities;

import java.util.ArrayList;

/**
 * Reads element contents out of the app's XML files and server replies. A tag matches only by its
 * exact name (Item never matches ItemDescription), and the content comes back as it stands,
 * nested markup included. An element nested inside one of the same name is part of the outer one.
 */
public class XMLParser {

	private static XMLParser instance = null;

	private XMLParser() {
	}

	public static synchronized XMLParser getInstance() {
		if (instance == null) {
			instance = new XMLParser();
		}
		return instance;
	}

	/**
	 * Content of the first tag element in xml, trimmed when trim is set; null when xml is null or
	 * holds no such element.
	 */
	public String getTagValue(String tag, String xml, boolean trim) {
		ArrayList<String> values = parse(tag, xml, trim, true);
		return values == null ? null : values.get(0);
	}

	/**
	 * Contents of every top-level tag element in xml, in order; null when there is none.
	 */
	public ArrayList<String> getTagValues(String tag, String xml, boolean trim) {
		return parse(tag, xml, trim, false);
	}

	private ArrayList<String> parse(String tag, String xml, boolean trim, boolean firstOnly) {
		if (xml == null || tag == null) {
			return null;
		}
		ArrayList<String> values = new ArrayList<String>();
		int from = 0;
		int[] open;
		while ((open = findOpenTag(tag, xml, from)) != null) {
			// open[0] = start of content, open[1] = 1 for an empty element <tag/>
			String value;
			if (open[1] == 1) {
				value = "";
				from = open[0];
			} else {
				int end = findCloseTag(tag, xml, open[0]);
				if (end < 0) {
					break;
				}
				value = xml.substring(open[0], end);
				from = end + tag.length() + 3;
			}
			values.add(trim ? value.trim() : value);
			if (firstOnly) {
				break;
			}
		}
		return values.isEmpty() ? null : values;
	}

	/**
	 * Finds the next opening tag at or after from; returns the index after its '>' and whether it
	 * is self-closing, or null.
	 */
	private int[] findOpenTag(String tag, String xml, int from) {
		String start = "<" + tag;
		int i = xml.indexOf(start, from);
		while (i >= 0) {
			int after = i + start.length();
			if (after < xml.length()) {
				char c = xml.charAt(after);
				if (c == '>' || c == '/' || Character.isWhitespace(c)) {
					int gt = xml.indexOf('>', after);
					if (gt < 0) {
						return null;
					}
					return new int[] { gt + 1, xml.charAt(gt - 1) == '/' ? 1 : 0 };
				}
			}
			i = xml.indexOf(start, after);
		}
		return null;
	}

	/**
	 * Index of the closing tag that matches an element whose content starts at from, or -1.
	 */
	private int findCloseTag(String tag, String xml, int from) {
		String close = "</" + tag + ">";
		int depth = 1;
		int pos = from;
		while (true) {
			int nextClose = xml.indexOf(close, pos);
			if (nextClose < 0) {
				return -1;
			}
			int[] nextOpen = findOpenTag(tag, xml, pos);
			if (nextOpen != null && nextOpen[0] <= nextClose) {
				if (nextOpen[1] == 0) {
					depth++;
				}
				pos = nextOpen[0];
			} else {
				depth--;
				if (depth == 0) {
					return nextClose;
				}
				pos = nextClose + close.length();
			}
		}
	}
}
