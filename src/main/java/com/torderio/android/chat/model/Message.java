/*
 * The fields every chat message has, shared by subclasses such as ImageMessage. status is a plain
 * int, so a new message reads 0 until setStatus is called, which the class comment lists as sent;
 * sending or failed must be set explicitly.
 */
package com.torderio.android.chat.model;

/**
 * A chat message. Status: 0 sent, 1 sending, 2 failed.
 */
public abstract class Message {

	private String messageId;
	private String type;
	/**
	 * Kept as a String, like MessageEntity's TIMESTAMP text column, and never parsed here.
	 */
	private String timestamp;
	private int status;
	private String fromUserId;
	private String fromAliasId;
	private String fromUserName;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromAliasId() {
		return fromAliasId;
	}

	public void setFromAliasId(String fromAliasId) {
		this.fromAliasId = fromAliasId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
}
