/*
 * A chat Message that carries a voice record: its length in seconds, the url of the record, and
 * the id of its uploaded attachment.
 */
package com.torderio.android.chat.model;

public class VoiceMessage extends Message {

	/** Seconds. */
	private long length;
	private String url;
	private String attachmentId;

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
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
}
