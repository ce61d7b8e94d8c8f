/*
 * Maps MessageEntity to the MESSAGE_ENTITY table: eighteen columns keyed by an AUTOINCREMENT row
 * id. Writing goes through bindValues, which fills statement slots 1 to 18, and reading goes
 * through readEntity, which reads cursor columns offset to offset + 17. Both follow the Properties
 * ordinals, so adding or moving a column means changing Properties, createTable, bindValues and
 * both readEntity methods together. Object fields are nullable, while status, width, height and
 * length are always bound and always read as numbers; after an insert, updateKeyAfterInsert puts
 * the new row id into the entity.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE_ENTITY".
 */
public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

	public static final String TABLENAME = "MESSAGE_ENTITY";

	/**
	 * Properties of entity MessageEntity.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinal n is bind slot n + 1 and cursor column offset + n; Status, for instance, is
		 * ordinal 10, slot 11 and column offset + 10.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * Holds a row id of another table as a plain INTEGER; createTable declares no foreign key
		 * for it, so SQLite does not check it against any other table.
		 */
		public final static Property TopicId = new Property(1, Long.class, "topicId", false, "TOPIC_ID");
		public final static Property MessageId = new Property(2, String.class, "messageId", false, "MESSAGE_ID");
		public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
		public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
		public final static Property TextColor = new Property(5, String.class, "textColor", false, "TEXT_COLOR");
		public final static Property FromUserId = new Property(6, String.class, "fromUserId", false, "FROM_USER_ID");
		public final static Property FromAliasId = new Property(7, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
		public final static Property FromUserName = new Property(8, String.class, "fromUserName", false, "FROM_USER_NAME");
		public final static Property Timestamp = new Property(9, String.class, "timestamp", false, "TIMESTAMP");
		public final static Property Status = new Property(10, int.class, "status", false, "STATUS");
		public final static Property AttachmentId = new Property(11, String.class, "attachmentId", false, "ATTACHMENT_ID");
		public final static Property AttachmentUrl = new Property(12, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
		public final static Property AttachmentThumb = new Property(13, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
		public final static Property Width = new Property(14, int.class, "width", false, "WIDTH");
		public final static Property Height = new Property(15, int.class, "height", false, "HEIGHT");
		public final static Property StickerId = new Property(16, String.class, "stickerId", false, "STICKER_ID");
		public final static Property Length = new Property(17, long.class, "length", false, "LENGTH");
	}

	public MessageEntityDao(DaoConfig config) {
		super(config);
	}

	public MessageEntityDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// The four NOT NULL columns match the primitive fields; the rest accept NULL, which is
		// what bindValues leaves for a null object field.
		db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_ENTITY\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"TOPIC_ID\" INTEGER ," + // 1: topicId
				"\"MESSAGE_ID\" TEXT ," + // 2: messageId
				"\"TYPE\" TEXT ," + // 3: type
				"\"TEXT\" TEXT ," + // 4: text
				"\"TEXT_COLOR\" TEXT ," + // 5: textColor
				"\"FROM_USER_ID\" TEXT ," + // 6: fromUserId
				"\"FROM_ALIAS_ID\" TEXT ," + // 7: fromAliasId
				"\"FROM_USER_NAME\" TEXT ," + // 8: fromUserName
				"\"TIMESTAMP\" TEXT ," + // 9: timestamp
				"\"STATUS\" INTEGER NOT NULL ," + // 10: status
				"\"ATTACHMENT_ID\" TEXT ," + // 11: attachmentId
				"\"ATTACHMENT_URL\" TEXT ," + // 12: attachmentUrl
				"\"ATTACHMENT_THUMB\" TEXT ," + // 13: attachmentThumb
				"\"WIDTH\" INTEGER NOT NULL ," + // 14: width
				"\"HEIGHT\" INTEGER NOT NULL ," + // 15: height
				"\"STICKER_ID\" TEXT ," + // 16: stickerId
				"\"LENGTH\" INTEGER NOT NULL);"); // 17: length
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_ENTITY\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
		// The statement is reused for many entities; clearing makes every slot NULL first, so a
		// field skipped below as null does not inherit the previous message's value.
		stmt.clearBindings();

		// A null id is left unbound, so SQLite picks the next AUTOINCREMENT value; a set id is
		// written as given.
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		Long topicId = entity.getTopicId();
		if (topicId != null) {
			stmt.bindLong(2, topicId);
		}

		String messageId = entity.getMessageId();
		if (messageId != null) {
			stmt.bindString(3, messageId);
		}

		String type = entity.getType();
		if (type != null) {
			stmt.bindString(4, type);
		}

		String text = entity.getText();
		if (text != null) {
			stmt.bindString(5, text);
		}

		String textColor = entity.getTextColor();
		if (textColor != null) {
			stmt.bindString(6, textColor);
		}

		String fromUserId = entity.getFromUserId();
		if (fromUserId != null) {
			stmt.bindString(7, fromUserId);
		}

		String fromAliasId = entity.getFromAliasId();
		if (fromAliasId != null) {
			stmt.bindString(8, fromAliasId);
		}

		String fromUserName = entity.getFromUserName();
		if (fromUserName != null) {
			stmt.bindString(9, fromUserName);
		}

		String timestamp = entity.getTimestamp();
		if (timestamp != null) {
			stmt.bindString(10, timestamp);
		}

		// status is a primitive int, so it is bound with no null check; slot 11 is its ordinal 10
		// plus one.
		stmt.bindLong(11, entity.getStatus());

		String attachmentId = entity.getAttachmentId();
		if (attachmentId != null) {
			stmt.bindString(12, attachmentId);
		}

		String attachmentUrl = entity.getAttachmentUrl();
		if (attachmentUrl != null) {
			stmt.bindString(13, attachmentUrl);
		}

		String attachmentThumb = entity.getAttachmentThumb();
		if (attachmentThumb != null) {
			stmt.bindString(14, attachmentThumb);
		}

		// Width and height always go to slots 15 and 16 as longs; an image of unknown size is
		// stored as 0.
		stmt.bindLong(15, entity.getWidth());

		stmt.bindLong(16, entity.getHeight());

		String stickerId = entity.getStickerId();
		if (stickerId != null) {
			stmt.bindString(17, stickerId);
		}

		// length takes the last slot, 18, matching its ordinal 17.
		stmt.bindLong(18, entity.getLength());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// getLong returns 0 for NULL, so isNull is checked first to map a NULL key to null instead
		// of 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public MessageEntity readEntity(Cursor cursor, int offset) {
		// Builds a new entity from one cursor row, reading columns offset to offset + 17; with
		// offset 0, text is column 4 and length column 17. The four primitive columns are read
		// without isNull because their columns are NOT NULL.
		MessageEntity entity = new MessageEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // topicId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // text
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // textColor
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fromUserId
			cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fromAliasId
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fromUserName
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // timestamp
			cursor.getInt(offset + 10), // status
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // attachmentId
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // attachmentUrl
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // attachmentThumb
			cursor.getInt(offset + 14), // width
			cursor.getInt(offset + 15), // height
			cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // stickerId
			cursor.getLong(offset + 17) // length
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
		// Refills an existing entity in place from the same columns, with the same null rules as
		// the constructor path above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
		entity.setMessageId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setTextColor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setFromUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setFromAliasId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setFromUserName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		// The NOT NULL numeric columns are read directly; getInt on status, width and height
		// narrows the stored INTEGER to int.
		entity.setStatus(cursor.getInt(offset + 10));
		entity.setAttachmentId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setAttachmentUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setAttachmentThumb(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setWidth(cursor.getInt(offset + 14));
		entity.setHeight(cursor.getInt(offset + 15));
		entity.setStickerId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setLength(cursor.getLong(offset + 17));
	}

	@Override
	protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
		// rowId is the id SQLite assigned; storing it makes getKey return it, so later updates and
		// deletes address this row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(MessageEntity entity) {
		// A null entity yields a null key rather than an exception.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// true tells AbstractDao the entity may be changed in place, which updateKeyAfterInsert
		// relies on when it calls setId.
		return true;
	}
}
