/*
 * A flat row for any chat message: text, sender, status, attachment and sticker fields all sit in
 * one object, and MessageEntityDao stores each field in its own MESSAGE_ENTITY column. The full
 * constructor takes the fields in column order, which is how the DAO rebuilds a row from a cursor.
 * Object fields may be null; the int and long fields cannot, and default to 0.
 */
package com.torderio.android.chat.model;

/**
 * A cached chat message; topicId is the local row id of its TopicEntity.
 * Entity mapped to table "MESSAGE_ENTITY".
 */
public class MessageEntity {

	/**
	 * null until the DAO inserts the row; it then holds the AUTOINCREMENT id.
	 */
	private Long id;
	private Long topicId;
	/**
	 * The message's own id as a string, separate from the local row id above; nothing in the table
	 * makes it unique, so one messageId can appear in several rows.
	 */
	private String messageId;
	private String type;
	private String text;
	private String textColor;
	private String fromUserId;
	private String fromAliasId;
	private String fromUserName;
	private String timestamp;
	/**
	 * Primitive, so the STATUS column is NOT NULL and a fresh entity reads 0; Message's comment
	 * gives what each value means.
	 */
	private int status;
	private String attachmentId;
	private String attachmentUrl;
	private String attachmentThumb;
	/**
	 * width and height go to NOT NULL columns, so an entity with no image size saves 0 and reads
	 * back 0, not null.
	 */
	private int width;
	private int height;
	private String stickerId;
	/**
	 * Stored as a 64-bit value in a NOT NULL INTEGER column; a length never set is saved as 0.
	 */
	private long length;

	public MessageEntity() {
	}

	/**
	 * Argument order must match MessageEntityDao.readEntity, which passes cursor columns offset to
	 * offset + 17 to these parameters in turn.
	 */
	public MessageEntity(Long id, Long topicId, String messageId, String type, String text,
			String textColor, String fromUserId, String fromAliasId, String fromUserName,
			String timestamp, int status, String attachmentId, String attachmentUrl,
			String attachmentThumb, int width, int height, String stickerId, long length) {
		this.id = id;
		this.topicId = topicId;
		this.messageId = messageId;
		this.type = type;
		this.text = text;
		this.textColor = textColor;
		this.fromUserId = fromUserId;
		this.fromAliasId = fromAliasId;
		this.fromUserName = fromUserName;
		this.timestamp = timestamp;
		this.status = status;
		this.attachmentId = attachmentId;
		this.attachmentUrl = attachmentUrl;
		this.attachmentThumb = attachmentThumb;
		this.width = width;
		this.height = height;
		this.stickerId = stickerId;
		this.length = length;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTopicId() {
		return topicId;
	}

	public void setTopicId(Long topicId) {
		this.topicId = topicId;
	}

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

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}

	public String getAttachmentThumb() {
		return attachmentThumb;
	}

	public void setAttachmentThumb(String attachmentThumb) {
		this.attachmentThumb = attachmentThumb;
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

	public String getStickerId() {
		return stickerId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
