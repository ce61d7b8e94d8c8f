/*
 * A named picture kept as two strings; ImageDao stores it in IMAGE with name as the text primary
 * key, so each name holds one image.
 */
package com.torderio.android.chat.model;

/**
 * A stored picture: its file name and its Base64 PNG data.
 * Entity mapped to table "IMAGE".
 */
public class Image {

	private String name;
	private String value;

	public Image() {
	}

	public Image(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
