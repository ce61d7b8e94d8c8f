/*
 * Maps Image to the IMAGE table through AbstractDao, keyed by the name string rather than a row
 * id. bindValues writes an entity into a prepared statement, readEntity and readKey rebuild it
 * from a cursor, and getKey supplies the name as its identity. Property ordinals, bind slots and
 * cursor columns share one order: name first, value second.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "IMAGE".
 */
public class ImageDao extends AbstractDao<Image, String> {

	public static final String TABLENAME = "IMAGE";

	/**
	 * Properties of entity Image.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The first argument is the column position: bindValues uses it plus one as the slot, and
		 * readEntity adds it to the cursor offset.
		 */
		public final static Property Name = new Property(0, String.class, "name", true, "NAME");
		public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
	}

	public ImageDao(DaoConfig config) {
		super(config);
	}

	public ImageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"IMAGE\" (" + //
				"\"NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: name
				"\"VALUE\" TEXT);"); // 1: value
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMAGE\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Image entity) {
		// The statement is reused between entities, so clearing resets every slot to NULL; a null
		// value left unbound below is then stored as NULL, not as the previous image's data.
		stmt.clearBindings();

		// name must not be null here: it is the NOT NULL primary key, and bindString rejects null.
		stmt.bindString(1, entity.getName());

		String value = entity.getValue();
		if (value != null) {
			stmt.bindString(2, value);
		}
	}

	@Override
	public String readKey(Cursor cursor, int offset) {
		return cursor.getString(offset + 0);
	}

	@Override
	public Image readEntity(Cursor cursor, int offset) {
		Image entity = new Image( //
			cursor.getString(offset + 0), // name
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // value
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Image entity, int offset) {
		entity.setName(cursor.getString(offset + 0));
		entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
	}

	@Override
	protected String updateKeyAfterInsert(Image entity, long rowId) {
		return entity.getName();
	}

	@Override
	public String getKey(Image entity) {
		if (entity != null) {
			return entity.getName();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
