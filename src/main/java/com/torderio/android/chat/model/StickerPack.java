/*
 * Holds one sticker pack row as StickerPackDao stores it: four column fields plus a sticker list.
 * The DAO never reads or writes the list, so packs built by readEntity start with a null list, and
 * a refresh leaves any attached list untouched.
 */
package com.torderio.android.chat.model;

import java.util.List;

/**
 * A sticker pack; its stickers are attached in memory only.
 * Entity mapped to table "STICKER_PACK".
 */
public class StickerPack {

	private Long id;
	/**
	 * A string id, distinct from the Long stickerPackId in Sticker, which refers to this pack's
	 * local row id.
	 */
	private String stickerPackId;
	private String name;
	private String image;

	/** Kept in memory only, not a column. */
	private List<Sticker> stickers;

	public StickerPack() {
	}

	public StickerPack(Long id, String stickerPackId, String name, String image) {
		this.id = id;
		this.stickerPackId = stickerPackId;
		this.name = name;
		this.image = image;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStickerPackId() {
		return stickerPackId;
	}

	public void setStickerPackId(String stickerPackId) {
		this.stickerPackId = stickerPackId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<Sticker> getStickers() {
		return stickers;
	}

	/**
	 * Stores the given list reference itself, so later changes to that list show up through
	 * getStickers.
	 */
	public void setStickers(List<Sticker> stickers) {
		this.stickers = stickers;
	}
}
