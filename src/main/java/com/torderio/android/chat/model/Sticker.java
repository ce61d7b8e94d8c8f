/*
 * Holds one sticker row as StickerDao reads and writes it: a local id that is null until insert,
 * the sticker's string id, an image string and the link to its pack.
 */
package com.torderio.android.chat.model;

/**
 * A sticker; stickerPackId is the local row id of its StickerPack.
 * Entity mapped to table "STICKER".
 */
public class Sticker {

	private Long id;
	private String stickerId;
	private String image;
	/**
	 * A Long, so a sticker may belong to no pack; StickerDao then leaves the column NULL.
	 */
	private Long stickerPackId;

	public Sticker() {
	}

	public Sticker(Long id, String stickerId, String image, Long stickerPackId) {
		this.id = id;
		this.stickerId = stickerId;
		this.image = image;
		this.stickerPackId = stickerPackId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStickerId() {
		return stickerId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Long getStickerPackId() {
		return stickerPackId;
	}

	public void setStickerPackId(Long stickerPackId) {
		this.stickerPackId = stickerPackId;
	}
}
