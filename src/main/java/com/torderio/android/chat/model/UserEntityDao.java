/*
 * Maps UserEntity objects to and from the USER_ENTITY SQLite table for greenDAO's AbstractDao,
 * which drives the calls. createTable and dropTable manage the schema, and bindValues fills insert
 * and update statements. readKey and readEntity turn cursor rows back into objects, and
 * updateKeyAfterInsert copies the new row id into the entity. Column order holds them together:
 * Properties ordinals, statement bind indexes (ordinal + 1) and cursor offsets (offset + ordinal)
 * must all agree.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER_ENTITY".
 */
public class UserEntityDao extends AbstractDao<UserEntity, Long> {

	public static final String TABLENAME = "USER_ENTITY";

	/**
	 * Properties of entity UserEntity.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals 0 to 5 follow the column order in createTable and the cursor offsets in
		 * readEntity; reordering one means reordering all three.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
		public final static Property AliasId = new Property(2, String.class, "aliasId", false, "ALIAS_ID");
		public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
		public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
		public final static Property TopicId = new Property(5, Long.class, "topicId", false, "TOPIC_ID");
	}

	public UserEntityDao(DaoConfig config) {
		super(config);
	}

	public UserEntityDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists the statement reads CREATE TABLE IF NOT EXISTS "USER_ENTITY" (...), so
		// calling it on an existing table does not fail.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"USER_ENTITY\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"USER_ID\" TEXT ," + // 1: userId
				"\"ALIAS_ID\" TEXT ," + // 2: aliasId
				"\"DISPLAY_NAME\" TEXT ," + // 3: displayName
				"\"AVATAR\" TEXT ," + // 4: avatar
				"\"TOPIC_ID\" INTEGER);"); // 5: topicId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_ENTITY\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
		// The statement is reused across entities, so old bindings are cleared first; a null field
		// then stays unbound, which SQLite stores as NULL, instead of keeping the previous
		// entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// Bind indexes are ordinal + 1 because SQLite parameters count from 1, so id goes to 1
			// and topicId to 6.
			stmt.bindLong(1, id);
		}

		String userId = entity.getUserId();
		if (userId != null) {
			stmt.bindString(2, userId);
		}

		String aliasId = entity.getAliasId();
		if (aliasId != null) {
			stmt.bindString(3, aliasId);
		}

		String displayName = entity.getDisplayName();
		if (displayName != null) {
			stmt.bindString(4, displayName);
		}

		String avatar = entity.getAvatar();
		if (avatar != null) {
			stmt.bindString(5, avatar);
		}

		Long topicId = entity.getTopicId();
		if (topicId != null) {
			stmt.bindLong(6, topicId);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this entity's columns start in the cursor row, so with offset 0 the key
		// is column 0; a NULL column gives null, not 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public UserEntity readEntity(Cursor cursor, int offset) {
		UserEntity entity = new UserEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // aliasId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // displayName
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
			cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // topicId
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, UserEntity entity, int offset) {
		// Same mapping as the constructor above, but into an existing object, so every field is
		// overwritten, with null where the column is NULL.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setAliasId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setTopicId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
	}

	@Override
	protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
		// The SQLite row id becomes the entity's id, so after an insert the same object can be
		// updated or deleted by key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(UserEntity entity) {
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
