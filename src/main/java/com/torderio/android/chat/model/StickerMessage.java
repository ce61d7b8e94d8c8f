/*
 * Message subtype that carries only the string id of the sticker sent, set at construction or
 * later.
 */
package com.torderio.android.chat.model;

public class StickerMessage extends Message {

	private String stickerId;

	public StickerMessage() {
	}

	public StickerMessage(String stickerId) {
		this.stickerId = stickerId;
	}

	public String getStickerId() {
		return stickerId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}
}
