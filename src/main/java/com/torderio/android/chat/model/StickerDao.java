/*
 * Maps Sticker objects to a four-column SQLite table for greenDAO's base class. bindValues writes
 * fields into an insert or update statement, readEntity rebuilds them from a cursor row, and
 * updateKeyAfterInsert stores the new row id. All four columns are nullable, so every field is
 * null-checked on both sides. Bind index, cursor offset and Property ordinal must all follow the
 * order id, stickerId, image, stickerPackId.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "STICKER".
 */
public class StickerDao extends AbstractDao<Sticker, Long> {

	public static final String TABLENAME = "STICKER";

	/**
	 * Properties of entity Sticker.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property StickerId = new Property(1, String.class, "stickerId", false, "STICKER_ID");
		public final static Property Image = new Property(2, String.class, "image", false, "IMAGE");
		/**
		 * STICKER_PACK_ID holds a local row id, so it is a Long mapped to INTEGER, not a string.
		 */
		public final static Property StickerPackId = new Property(3, Long.class, "stickerPackId", false, "STICKER_PACK_ID");
	}

	public StickerDao(DaoConfig config) {
		super(config);
	}

	public StickerDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// No foreign key is declared, so a pack row can be deleted while stickers still hold its
		// id.
		db.execSQL("CREATE TABLE " + constraint + "\"STICKER\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"STICKER_ID\" TEXT ," + // 1: stickerId
				"\"IMAGE\" TEXT ," + // 2: image
				"\"STICKER_PACK_ID\" INTEGER);"); // 3: stickerPackId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Sticker entity) {
		// Resets all four slots, so a field skipped for being null is bound as NULL instead of
		// keeping an earlier value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String stickerId = entity.getStickerId();
		if (stickerId != null) {
			stmt.bindString(2, stickerId);
		}

		String image = entity.getImage();
		if (image != null) {
			stmt.bindString(3, image);
		}

		Long stickerPackId = entity.getStickerPackId();
		if (stickerPackId != null) {
			// Bind indexes start at 1, one above the Property ordinal and cursor offset of the
			// same column.
			stmt.bindLong(4, stickerPackId);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public Sticker readEntity(Cursor cursor, int offset) {
		// offset is the index of this table's first column in the cursor; it is larger than zero
		// when the row is read alongside other tables' columns.
		Sticker entity = new Sticker( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stickerId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // image
			cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // stickerPackId
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Sticker entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setStickerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setImage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setStickerPackId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
		// Writes the assigned row id back, so the same object can later be updated or deleted by
		// key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Sticker entity) {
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
