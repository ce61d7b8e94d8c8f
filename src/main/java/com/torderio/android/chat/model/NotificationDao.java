/*
 * Maps Notification to the NOTIFICATION table, keyed by an AUTOINCREMENT row id with a text
 * TOPIC_ID. Besides binding and reading these two columns, it hands its DaoSession to every entity
 * it attaches, which is what lets Notification.getMessages reach NotificationMessageDao.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "NOTIFICATION".
 */
public class NotificationDao extends AbstractDao<Notification, Long> {

	public static final String TABLENAME = "NOTIFICATION";

	/**
	 * Properties of entity Notification.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
	}

	/**
	 * Set only by the two-argument constructor; with the one-argument constructor it stays null,
	 * and entities attached by this DAO then throw DaoException on their first getMessages call.
	 */
	private DaoSession daoSession;

	public NotificationDao(DaoConfig config) {
		super(config);
	}

	public NotificationDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// TOPIC_ID has no index or unique constraint, so several rows may name the same topic.
		db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"TOPIC_ID\" TEXT);"); // 1: topicId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Notification entity) {
		// Clearing first keeps a null id or topicId from reusing the previous entity's binding; a
		// null id then lets SQLite assign one.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String topicId = entity.getTopicId();
		if (topicId != null) {
			stmt.bindString(2, topicId);
		}
	}

	@Override
	protected void attachEntity(Notification entity) {
		// super runs first and the session is set after it, so every Notification this DAO
		// attaches can resolve its messages.
		super.attachEntity(entity);
		entity.__setDaoSession(daoSession);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public Notification readEntity(Cursor cursor, int offset) {
		Notification entity = new Notification( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // topicId
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Notification entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
	}

	@Override
	protected Long updateKeyAfterInsert(Notification entity, long rowId) {
		// Writes the new row id into the entity; Notification.getMessages later passes this id to
		// NotificationMessageDao.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Notification entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
