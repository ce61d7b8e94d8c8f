/*
 * Message subtype carrying a text body and its color; both start null and neither is checked here.
 */
package com.torderio.android.chat.model;

public class TextMessage extends Message {

	private String text;
	/** Six hex digits, RRGGBB. */
	private String textColor;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
}
