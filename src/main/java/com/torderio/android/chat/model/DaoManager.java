/*
 * Wraps one greenDAO session over a single writable database and adds the queries the rest of the
 * SDK needs. getInstance creates it on first use, and every method then goes through the same
 * DaoSession, so an entity loaded twice comes back as the same object. Language texts are written
 * per language with saveStrings and read with getStringByKey. Notifications are keyed by topic
 * through getNotificationId.
 */
package com.torderio.android.chat.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's local store: one DaoSession over the database "torderio-db", and the look-ups of
 * pictures, texts, languages and notifications that the screens and the chat code share.
 */
public class DaoManager {

	private static final String DB_NAME = "torderio-db";

	/**
	 * volatile, so a thread that sees the instance as non-null also sees its fully built
	 * daoSession.
	 */
	private static volatile DaoManager instance;

	private final DaoSession daoSession;

	/**
	 * Lazy singleton. The database is opened once, with the application context of the first
	 * caller.
	 */
	public static DaoManager getInstance(Context context) {
		// Checked again inside the lock, so two threads racing on the first call open the database
		// only once.
		if (instance == null) {
			synchronized (DaoManager.class) {
				if (instance == null) {
					instance = new DaoManager(context);
				}
			}
		}
		return instance;
	}

	private DaoManager(Context context) {
		DaoMaster.DevOpenHelper helper =
				new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
		// getWritableDatabase creates the tables through DevOpenHelper on first open, and it runs
		// on the calling thread.
		daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
	}

	/**
	 * Returns the Base64 PNG data stored under fileName, or "" when there is none.
	 */
	public String getImageByName(String fileName) {
		Image image = daoSession.getImageDao().load(fileName);
		return image != null ? image.getValue() : "";
	}

	/**
	 * Returns the text that language lang's strings XML gave for key, or key itself when none is
	 * stored.
	 */
	public String getStringByKey(String key, String lang) {
		// unique() expects at most one row per language and key. saveStrings keeps that by
		// clearing a language before inserting its map.
		LanguageString text = daoSession.getLanguageStringDao().queryBuilder()
				.where(LanguageStringDao.Properties.Lang.eq(lang), LanguageStringDao.Properties.Key.eq(key))
				.unique();
		return text != null ? text.getValue() : key;
	}

	/**
	 * Replaces the stored texts of language lang with strings (key to text), in one transaction.
	 */
	public void saveStrings(final String lang, final Map<String, String> strings) {
		final LanguageStringDao dao = daoSession.getLanguageStringDao();
		daoSession.runInTx(new Runnable() {
			@Override
			public void run() {
				// Deleting and inserting in one transaction means readers see either the old set
				// of texts or the new one, never a mix. A failing insert rolls the delete back.
				dao.deleteInTx(
						dao.queryBuilder().where(LanguageStringDao.Properties.Lang.eq(lang)).list());
				for (Map.Entry<String, String> entry : strings.entrySet()) {
					// A null id lets the database assign each new row's key.
					dao.insert(new LanguageString(null, lang, entry.getKey(), entry.getValue()));
				}
			}
		});
	}

	/**
	 * Stores the languages; one already stored under the same code is replaced.
	 */
	public void addLanguageToDB(List<Language> languages) {
		daoSession.getLanguageDao().insertOrReplaceInTx(languages);
	}

	/**
	 * Returns true when the language is stored, as addLanguageToDB leaves it; the caller then
	 * downloads its strings.
	 */
	public boolean checkLangExists(String langCode) {
		return daoSession.getLanguageDao().queryBuilder()
				.where(LanguageDao.Properties.Code.eq(langCode)).count() > 0;
	}

	/**
	 * Returns the key of the topic's Notification row, creating the row when the topic has none, so
	 * the NotificationMessage rows tagged with it are that row's messages.
	 */
	public synchronized long getNotificationId(String topicId) {
		// The method is synchronized, so two calls for a new topic cannot both insert a row.
		Notification notification = getNotificationByTopicId(topicId);
		if (notification == null) {
			notification = new Notification(null, topicId);
			// insert writes the generated key back into notification, so getId below is set for
			// new rows too.
			daoSession.getNotificationDao().insert(notification);
		}
		return notification.getId();
	}

	/**
	 * Returns the keys of the NotificationMessage rows of a notification (for deleteByKeyInTx).
	 */
	public List<Long> getMessageIdByNotificationId(long notificationId) {
		List<Long> ids = new ArrayList<Long>();
		List<NotificationMessage> messages =
				daoSession.getNotificationMessageDao()._queryNotification_Messages(notificationId);
		// The list is empty when the notification has no messages.
		for (NotificationMessage message : messages) {
			ids.add(message.getId());
		}
		return ids;
	}

	/**
	 * Returns the topic's Notification row, whose messages are read afresh on the next
	 * getMessages(), or null when the topic has none.
	 */
	public Notification getNotificationByTopicId(String topicId) {
		Notification notification = daoSession.getNotificationDao().queryBuilder()
				.where(NotificationDao.Properties.TopicId.eq(topicId)).unique();
		if (notification != null) {
			// With a session identity scope, the same Notification object comes back on every
			// load, so its cached message list would otherwise stay stale.
			notification.resetMessages();
		}
		return notification;
	}

	public ImageDao getImageDao() {
		return daoSession.getImageDao();
	}

	public TopicEntityDao getTopicEntityDao() {
		return daoSession.getTopicEntityDao();
	}

	public MessageEntityDao getMessageEntityDao() {
		return daoSession.getMessageEntityDao();
	}

	public UserEntityDao getUserEntityDao() {
		return daoSession.getUserEntityDao();
	}

	public StickerPackDao getStickerPackDao() {
		return daoSession.getStickerPackDao();
	}

	public StickerDao getStickerDao() {
		return daoSession.getStickerDao();
	}

	public NotificationDao getNotificationDao() {
		return daoSession.getNotificationDao();
	}

	public NotificationMessageDao getNotificationMessageDao() {
		return daoSession.getNotificationMessageDao();
	}
}
