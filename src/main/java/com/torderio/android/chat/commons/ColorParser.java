/*
 * Turns an RRGGBB hex string into an opaque ARGB int.
 */
package com.torderio.android.chat.commons;

public class ColorParser {

	/**
	 * @param hex six hex digits, RRGGBB, without '#'
	 * @return the opaque colour (alpha 0xFF)
	 */
	public static int parseColor(String hex) {
		// '8E8E93' gives 0xFF8E8E93. A leading '#' throws NumberFormatException.
		return 0xFF000000 | Integer.parseInt(hex, 16);
	}
}
