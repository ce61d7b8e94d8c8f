/*
 * Maps LanguageString to the LANGUAGE_STRING table with an AUTOINCREMENT row id as key. bindValues
 * fills statement slots 1 to 4 from id, lang, key and value, skipping nulls so they stay NULL;
 * readEntity reads the same columns back from offset on, and updateKeyAfterInsert stores the new
 * row id in the entity. Unlike LANGUAGE.CODE, no column here is UNIQUE or NOT NULL.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LANGUAGE_STRING".
 */
public class LanguageStringDao extends AbstractDao<LanguageString, Long> {

	public static final String TABLENAME = "LANGUAGE_STRING";

	/**
	 * Properties of entity LanguageString.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Lang = new Property(1, String.class, "lang", false, "LANG");
		/**
		 * "KEY" is quoted in every statement, as all names are here, which keeps it a plain column
		 * name in SQLite.
		 */
		public final static Property Key = new Property(2, String.class, "key", false, "KEY");
		public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
	}

	public LanguageStringDao(DaoConfig config) {
		super(config);
	}

	public LanguageStringDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"LANGUAGE_STRING\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"LANG\" TEXT ," + // 1: lang
				"\"KEY\" TEXT ," + // 2: key
				"\"VALUE\" TEXT);"); // 3: value
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LANGUAGE_STRING\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, LanguageString entity) {
		// Needed because the statement is reused; a null lang, key or value skipped below would
		// otherwise keep the previous row's binding.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String lang = entity.getLang();
		if (lang != null) {
			stmt.bindString(2, lang);
		}

		String key = entity.getKey();
		if (key != null) {
			stmt.bindString(3, key);
		}

		String value = entity.getValue();
		if (value != null) {
			stmt.bindString(4, value);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public LanguageString readEntity(Cursor cursor, int offset) {
		// offset is the cursor column of this entity's first field; with offset 2, id is read from
		// column 2 and value from column 5.
		LanguageString entity = new LanguageString( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lang
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // value
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, LanguageString entity, int offset) {
		// Refills an existing object in place, field by field, with the same null handling as the
		// constructor path above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setLang(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(LanguageString entity, long rowId) {
		// rowId comes from SQLite's AUTOINCREMENT when id was null at insert; storing it means the
		// entity's key is no longer null.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(LanguageString entity) {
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
