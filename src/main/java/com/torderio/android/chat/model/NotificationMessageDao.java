/*
 * Maps NotificationMessage objects to a three-column SQLite table for greenDAO's base class. The
 * base class calls bindValues to write a row, readEntity to read one, and updateKeyAfterInsert to
 * store the new row id back in the object. The column order id, message, notificationId is fixed,
 * and every bind index, cursor offset and Property ordinal depends on it. A query that is built
 * once and then cached returns all lines of one notification.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "NOTIFICATION_MESSAGE".
 */
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

	public static final String TABLENAME = "NOTIFICATION_MESSAGE";

	/**
	 * Properties of entity NotificationMessage.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals match the cursor offsets in readEntity and are one less than the bind indexes;
		 * the true flag marks Id as the primary key mapped to _id.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
		public final static Property NotificationId = new Property(2, long.class, "notificationId", false, "NOTIFICATION_ID");
	}

	/**
	 * Built once on first use and then shared by every thread; each call takes a thread-local copy
	 * before setting its parameter.
	 */
	private Query<NotificationMessage> notification_MessagesQuery;

	public NotificationMessageDao(DaoConfig config) {
		super(config);
	}

	public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// NOTIFICATION_ID is NOT NULL because the field is a primitive long, and bindValues always
		// binds it.
		db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_MESSAGE\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"MESSAGE\" TEXT ," + // 1: message
				"\"NOTIFICATION_ID\" INTEGER NOT NULL);"); // 2: notificationId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_MESSAGE\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
		// The statement is reused, so it must be cleared first: a null field skips its bind and
		// has to be written as NULL, not as the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves _id unbound, so SQLite assigns the next row id on insert.
			stmt.bindLong(1, id);
		}

		String message = entity.getMessage();
		if (message != null) {
			stmt.bindString(2, message);
		}

		stmt.bindLong(3, entity.getNotificationId());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public NotificationMessage readEntity(Cursor cursor, int offset) {
		// Column 2 is read without a null check because the table forbids NULL there.
		NotificationMessage entity = new NotificationMessage( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // message
			cursor.getLong(offset + 2) // notificationId
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setNotificationId(cursor.getLong(offset + 2));
	}

	@Override
	protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
		// Copies the row id SQLite assigned into the entity, so later updates and deletes by key
		// find the same row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(NotificationMessage entity) {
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

	/** Internal query to resolve the "messages" to-many relationship of Notification. */
	public List<NotificationMessage> _queryNotification_Messages(long notificationId) {
		synchronized (this) {
			if (notification_MessagesQuery == null) {
				QueryBuilder<NotificationMessage> queryBuilder = queryBuilder();
				// eq(null) only reserves parameter 0; the real notification id is set on each call
				// below.
				queryBuilder.where(Properties.NotificationId.eq(null));
				notification_MessagesQuery = queryBuilder.build();
			}
		}
		Query<NotificationMessage> query = notification_MessagesQuery.forCurrentThread();
		query.setParameter(0, notificationId);
		return query.list();
	}
}
