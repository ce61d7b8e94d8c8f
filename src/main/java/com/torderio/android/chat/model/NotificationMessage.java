/*
 * Holds one stored line of a chat notification: a row id that is null until insert, the line's
 * text, and the id of the notification it belongs to. NotificationMessageDao groups lines by that
 * id.
 */
package com.torderio.android.chat.model;

/**
 * One line of a topic's chat notification.
 * Entity mapped to table "NOTIFICATION_MESSAGE".
 */
public class NotificationMessage {

	private Long id;
	private String message;
	/**
	 * Primitive, so it is never null and bindValues always writes it into the NOT NULL column.
	 */
	private long notificationId;

	public NotificationMessage() {
	}

	public NotificationMessage(Long id, String message, long notificationId) {
		this.id = id;
		this.message = message;
		this.notificationId = notificationId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
}
