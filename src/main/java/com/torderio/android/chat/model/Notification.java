/*
 * A notification row for one topic, plus the NotificationMessage rows that belong to it, loaded on
 * demand. The list comes from NotificationMessageDao through the DaoSession that NotificationDao
 * attaches, so getMessages works only on attached instances; resetMessages drops the cached list
 * so the next call queries again.
 */
package com.torderio.android.chat.model;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * The chat notification of one topic; its lines are NotificationMessage rows.
 * Entity mapped to table "NOTIFICATION".
 */
public class Notification {

	private Long id;
	/**
	 * Stored as TEXT, unlike MessageEntity's Long topicId.
	 */
	private String topicId;

	/** Used to resolve relations. */
	private transient DaoSession daoSession;

	private List<NotificationMessage> messages;

	public Notification() {
	}

	public Notification(Long id, String topicId) {
		this.id = id;
		this.topicId = topicId;
	}

	/** Called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	/**
	 * To-many relationship, resolved on first access (and after reset). Changes to to-many
	 * relations are not persisted, make changes to the target entity.
	 */
	public List<NotificationMessage> getMessages() {
		if (messages == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			NotificationMessageDao targetDao = daoSession.getNotificationMessageDao();
			// The query runs outside the lock; if two threads both miss the cache, both query, but
			// the synchronized check keeps only the first list, so every caller then gets the same
			// one.
			List<NotificationMessage> messagesNew = targetDao._queryNotification_Messages(id);
			synchronized (this) {
				if (messages == null) {
					messages = messagesNew;
				}
			}
		}
		return messages;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetMessages() {
		messages = null;
	}
}
