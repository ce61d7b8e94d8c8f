/*
 * Maps Language to the LANGUAGE table with a row-id key: inserts leave id unbound when it is null
 * so SQLite assigns one, and updateKeyAfterInsert copies it back into the entity. Reads turn NULL
 * columns into null fields, so every Language field can come back null. Property ordinals,
 * statement slots and cursor offsets share one order: id, code, name, downloadUrl.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LANGUAGE".
 */
public class LanguageDao extends AbstractDao<Language, Long> {

	public static final String TABLENAME = "LANGUAGE";

	/**
	 * Properties of entity Language.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Column "_id" follows the Android convention for row ids; ordinal 0 means bind slot 1 and
		 * cursor column offset + 0.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Code = new Property(1, String.class, "code", false, "CODE");
		public final static Property Name = new Property(2, String.class, "name", false, "NAME");
		public final static Property DownloadUrl = new Property(3, String.class, "downloadUrl", false, "DOWNLOAD_URL");
	}

	public LanguageDao(DaoConfig config) {
		super(config);
	}

	public LanguageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "LANGUAGE" and does
		// nothing when the table exists; with false, an existing table makes execSQL throw.
		db.execSQL("CREATE TABLE " + constraint + "\"LANGUAGE\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"CODE\" TEXT UNIQUE ," + // 1: code
				"\"NAME\" TEXT ," + // 2: name
				"\"DOWNLOAD_URL\" TEXT);"); // 3: downloadUrl
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LANGUAGE\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Language entity) {
		// Clearing first matters because the statement is reused: any field that is null is
		// skipped below and must bind as NULL, not keep the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String code = entity.getCode();
		if (code != null) {
			stmt.bindString(2, code);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}

		String downloadUrl = entity.getDownloadUrl();
		if (downloadUrl != null) {
			stmt.bindString(4, downloadUrl);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// isNull is checked first because getLong returns 0 for NULL, which would look like a real
		// id.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public Language readEntity(Cursor cursor, int offset) {
		Language entity = new Language( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // downloadUrl
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Language entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setDownloadUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(Language entity, long rowId) {
		// rowId is the id SQLite gave the new row; writing it into the entity lets a later update
		// or delete find that row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Language entity) {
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
