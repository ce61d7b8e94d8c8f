/*
 * An image chat message: the inherited Message fields plus the uploaded file's thumb, url,
 * attachment id and pixel size, and the picked file's path and bitmap. thumb, url, attachmentId,
 * width and height match MessageEntity's attachment fields, while localPath and localBitmap have
 * no matching field there.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

public class ImageMessage extends Message {

	private String thumb;
	private String url;
	private String attachmentId;
	private int width;
	private int height;
	/** The picked file, before and while it is uploaded. */
	private String localPath;
	private Bitmap localBitmap;

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Bitmap getLocalBitmap() {
		return localBitmap;
	}

	public void setLocalBitmap(Bitmap localBitmap) {
		this.localBitmap = localBitmap;
	}
}
