/*
 * Maps TopicEntity objects to the twenty-one-column TOPIC_ENTITY table for greenDAO's base class.
 * The base class calls bindValues to write an entity into a reused insert or update statement,
 * readEntity to build or refresh one from a cursor row, and updateKeyAfterInsert to store the row
 * id SQLite assigned. A single column order runs through all of it: Property ordinal n, cursor
 * offset n and bind index n + 1 name the same column, from id at 0 to time at 20. Adding or moving
 * a column means changing the entity constructor, createTable, both readEntity methods, bindValues
 * and Properties together.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TOPIC_ENTITY".
 */
public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

	/**
	 * The SQL below spells out the table name literally instead of using this constant, so both
	 * must change together.
	 */
	public static final String TABLENAME = "TOPIC_ENTITY";

	/**
	 * Properties of entity TopicEntity.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals double as cursor offsets in readEntity; the true flag marks Id as the primary
		 * key mapped to _id.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
		public final static Property Name = new Property(2, String.class, "name", false, "NAME");
		public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
		public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
		public final static Property SubType = new Property(5, String.class, "subType", false, "SUB_TYPE");
		/**
		 * The only primitive field mapped here, so unlike the others it is never NULL in the
		 * table.
		 */
		public final static Property Notification = new Property(6, boolean.class, "notification", false, "NOTIFICATION");
		public final static Property PathPub = new Property(7, String.class, "pathPub", false, "PATH_PUB");
		public final static Property PathSub = new Property(8, String.class, "pathSub", false, "PATH_SUB");
		public final static Property CreatorId = new Property(9, String.class, "creatorId", false, "CREATOR_ID");
		public final static Property CreatorName = new Property(10, String.class, "creatorName", false, "CREATOR_NAME");
		public final static Property CreatorAvatar = new Property(11, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
		public final static Property GameId = new Property(12, String.class, "gameId", false, "GAME_ID");
		public final static Property GameName = new Property(13, String.class, "gameName", false, "GAME_NAME");
		public final static Property GamePackageName = new Property(14, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
		public final static Property GameIcon = new Property(15, String.class, "gameIcon", false, "GAME_ICON");
		public final static Property AliasId = new Property(16, String.class, "aliasId", false, "ALIAS_ID");
		public final static Property AliasName = new Property(17, String.class, "aliasName", false, "ALIAS_NAME");
		public final static Property AliasAvatar = new Property(18, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
		public final static Property LastMessage = new Property(19, String.class, "lastMessage", false, "LAST_MESSAGE");
		/**
		 * TIME is TEXT, not a number, to match the String time field.
		 */
		public final static Property Time = new Property(20, String.class, "time", false, "TIME");
	}

	public TopicEntityDao(DaoConfig config) {
		super(config);
	}

	public TopicEntityDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, a second call leaves the existing table and its rows alone; with
		// false, the call throws if the table already exists.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns increasing ids that are not
		// reused after deletes; NOTIFICATION is the only column declared NOT NULL.
		db.execSQL("CREATE TABLE " + constraint + "\"TOPIC_ENTITY\" (" + //
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"\"TOPIC_ID\" TEXT ," + // 1: topicId
				"\"NAME\" TEXT ," + // 2: name
				"\"IMAGE\" TEXT ," + // 3: image
				"\"TYPE\" TEXT ," + // 4: type
				"\"SUB_TYPE\" TEXT ," + // 5: subType
				"\"NOTIFICATION\" INTEGER NOT NULL ," + // 6: notification
				"\"PATH_PUB\" TEXT ," + // 7: pathPub
				"\"PATH_SUB\" TEXT ," + // 8: pathSub
				"\"CREATOR_ID\" TEXT ," + // 9: creatorId
				"\"CREATOR_NAME\" TEXT ," + // 10: creatorName
				"\"CREATOR_AVATAR\" TEXT ," + // 11: creatorAvatar
				"\"GAME_ID\" TEXT ," + // 12: gameId
				"\"GAME_NAME\" TEXT ," + // 13: gameName
				"\"GAME_PACKAGE_NAME\" TEXT ," + // 14: gamePackageName
				"\"GAME_ICON\" TEXT ," + // 15: gameIcon
				"\"ALIAS_ID\" TEXT ," + // 16: aliasId
				"\"ALIAS_NAME\" TEXT ," + // 17: aliasName
				"\"ALIAS_AVATAR\" TEXT ," + // 18: aliasAvatar
				"\"LAST_MESSAGE\" TEXT ," + // 19: lastMessage
				"\"TIME\" TEXT);"); // 20: time
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping an absent table throws instead of doing nothing.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TOPIC_ENTITY\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
		// The statement is reused across entities, so clearing it first makes every null field
		// skipped below be written as NULL, not as a value left from the previous entity.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id stays unbound, so an insert gets a fresh row id from SQLite; a set id is
			// inserted as that exact key.
			stmt.bindLong(1, id);
		}

		String topicId = entity.getTopicId();
		if (topicId != null) {
			// Bind index is ordinal plus one: topicId has ordinal 1 and binds at 2.
			stmt.bindString(2, topicId);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}

		String image = entity.getImage();
		if (image != null) {
			stmt.bindString(4, image);
		}

		String type = entity.getType();
		if (type != null) {
			stmt.bindString(5, type);
		}

		String subType = entity.getSubType();
		if (subType != null) {
			stmt.bindString(6, subType);
		}

		// Booleans become 1 or 0 and are bound even when false, as the NOT NULL column requires.
		stmt.bindLong(7, entity.getNotification() ? 1L : 0L);

		String pathPub = entity.getPathPub();
		if (pathPub != null) {
			stmt.bindString(8, pathPub);
		}

		String pathSub = entity.getPathSub();
		if (pathSub != null) {
			stmt.bindString(9, pathSub);
		}

		String creatorId = entity.getCreatorId();
		if (creatorId != null) {
			stmt.bindString(10, creatorId);
		}

		String creatorName = entity.getCreatorName();
		if (creatorName != null) {
			stmt.bindString(11, creatorName);
		}

		String creatorAvatar = entity.getCreatorAvatar();
		if (creatorAvatar != null) {
			stmt.bindString(12, creatorAvatar);
		}

		String gameId = entity.getGameId();
		if (gameId != null) {
			stmt.bindString(13, gameId);
		}

		String gameName = entity.getGameName();
		if (gameName != null) {
			stmt.bindString(14, gameName);
		}

		String gamePackageName = entity.getGamePackageName();
		if (gamePackageName != null) {
			stmt.bindString(15, gamePackageName);
		}

		String gameIcon = entity.getGameIcon();
		if (gameIcon != null) {
			stmt.bindString(16, gameIcon);
		}

		String aliasId = entity.getAliasId();
		if (aliasId != null) {
			stmt.bindString(17, aliasId);
		}

		String aliasName = entity.getAliasName();
		if (aliasName != null) {
			stmt.bindString(18, aliasName);
		}

		String aliasAvatar = entity.getAliasAvatar();
		if (aliasAvatar != null) {
			stmt.bindString(19, aliasAvatar);
		}

		String lastMessage = entity.getLastMessage();
		if (lastMessage != null) {
			stmt.bindString(20, lastMessage);
		}

		String time = entity.getTime();
		if (time != null) {
			// time has ordinal 20 and so takes the last bind index, 21.
			stmt.bindString(21, time);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is always the first of this table's columns, at offset + 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public TopicEntity readEntity(Cursor cursor, int offset) {
		// offset is where this table's columns begin in the cursor: 0 for a plain load, and larger
		// when the row shares a cursor with other tables' columns. Values are passed in
		// constructor order, which must match the offsets.
		TopicEntity entity = new TopicEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // topicId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // image
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // subType
			cursor.getShort(offset + 6) != 0, // notification
			cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // pathPub
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pathSub
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // creatorId
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // creatorName
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // creatorAvatar
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // gameId
			cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // gameName
			cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // gamePackageName
			cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // gameIcon
			cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // aliasId
			cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // aliasName
			cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // aliasAvatar
			cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // lastMessage
			cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20) // time
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, TopicEntity entity, int offset) {
		// Refreshes an existing object in place, overwriting every field from the row, including
		// setting a field to null where its column is NULL.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setSubType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		// No null check is needed because the column is NOT NULL; any nonzero value, such as 1,
		// reads as true.
		entity.setNotification(cursor.getShort(offset + 6) != 0);
		entity.setPathPub(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setPathSub(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setCreatorId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setCreatorName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setCreatorAvatar(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setGameId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setGameName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setGamePackageName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setGameIcon(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
		entity.setAliasId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setAliasName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		entity.setAliasAvatar(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
		entity.setLastMessage(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
		// Offset 20 is the last column, so this table spans offset through offset + 20 of the
		// cursor.
		entity.setTime(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
	}

	@Override
	protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
		// Writes SQLite's new row id into the entity so later updates and deletes by key reach
		// this row, and returns the same value as the key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(TopicEntity entity) {
		// A null entity yields a null key, and so does an unsaved entity, because its id is still
		// unset.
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
