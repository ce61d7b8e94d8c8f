/*
 * Stores StickerPack objects in a four-column SQLite table for greenDAO's base class. bindValues
 * fills a statement from the four column fields, the two readEntity methods build or refresh an
 * object from a cursor row, and updateKeyAfterInsert records the new id. The sticker list is never
 * part of a row.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "STICKER_PACK".
 */
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

	public static final String TABLENAME = "STICKER_PACK";

	/**
	 * Properties of entity StickerPack.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * A string id separate from the _id row key; nothing here makes it unique, so two rows may
		 * share it.
		 */
		public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
		public final static Property Name = new Property(2, String.class, "name", false, "NAME");
		public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
	}

	public StickerPackDao(DaoConfig config) {
		super(config);
	}

	public StickerPackDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"STICKER_PACK\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"STICKER_PACK_ID\" TEXT ," + // 1: stickerPackId
				"\"NAME\" TEXT ," + // 2: name
				"\"IMAGE\" TEXT);"); // 3: image
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_PACK\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
		// Needed because the statement is reused: any null field below is skipped and must end up
		// as NULL.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// Left unbound when null so SQLite picks the row id; a set id inserts with exactly
			// that key.
			stmt.bindLong(1, id);
		}

		String stickerPackId = entity.getStickerPackId();
		if (stickerPackId != null) {
			stmt.bindString(2, stickerPackId);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}

		String image = entity.getImage();
		if (image != null) {
			stmt.bindString(4, image);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public StickerPack readEntity(Cursor cursor, int offset) {
		StickerPack entity = new StickerPack( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stickerPackId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // image
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, StickerPack entity, int offset) {
		// Overwrites all four column fields in place and leaves the stickers list as it was.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setStickerPackId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
		// Copies SQLite's new row id into the entity and returns it as the key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(StickerPack entity) {
		if (entity != null) {
			// A null entity gives a null key instead of throwing.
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
