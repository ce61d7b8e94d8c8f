/*
 * Holds one cached topic row with twenty-one fields, which TopicEntityDao copies to and from
 * columns in the same order. Every field except notification is nullable, and none is checked or
 * parsed here. The id stays null until TopicEntityDao stores the row and writes the assigned row
 * id back.
 */
package com.torderio.android.chat.model;

/**
 * A chat topic (a user chat, a group or a clan) as cached on the device.
 * Entity mapped to table "TOPIC_ENTITY".
 */
public class TopicEntity {

	/**
	 * Local row key, separate from the string topicId; null marks an object that has never been
	 * inserted.
	 */
	private Long id;
	private String topicId;
	private String name;
	private String image;
	private String type;
	private String subType;
	/**
	 * Primitive, so it defaults to false and is always stored, as 1 or 0, in a NOT NULL column.
	 */
	private boolean notification;
	/**
	 * pathPub and pathSub are stored and returned exactly as set; this class gives them no
	 * meaning.
	 */
	private String pathPub;
	private String pathSub;
	private String creatorId;
	private String creatorName;
	private String creatorAvatar;
	private String gameId;
	private String gameName;
	private String gamePackageName;
	private String gameIcon;
	private String aliasId;
	private String aliasName;
	private String aliasAvatar;
	/**
	 * Stored as a plain string on the topic row, not as a link to any message object.
	 */
	private String lastMessage;
	/**
	 * Kept as text and never parsed, so any comparison on it, in code or in the TIME column, uses
	 * string order; for example, "9" sorts after "10".
	 */
	private String time;

	public TopicEntity() {
	}

	/**
	 * The argument order is the column order in which TopicEntityDao.readEntity passes values.
	 * Most parameters are Strings, so reordering them would still compile but would swap values
	 * between fields.
	 */
	public TopicEntity(Long id, String topicId, String name, String image, String type,
			String subType, boolean notification, String pathPub, String pathSub, String creatorId,
			String creatorName, String creatorAvatar, String gameId, String gameName,
			String gamePackageName, String gameIcon, String aliasId, String aliasName,
			String aliasAvatar, String lastMessage, String time) {
		this.id = id;
		this.topicId = topicId;
		this.name = name;
		this.image = image;
		this.type = type;
		this.subType = subType;
		this.notification = notification;
		this.pathPub = pathPub;
		this.pathSub = pathSub;
		this.creatorId = creatorId;
		this.creatorName = creatorName;
		this.creatorAvatar = creatorAvatar;
		this.gameId = gameId;
		this.gameName = gameName;
		this.gamePackageName = gamePackageName;
		this.gameIcon = gameIcon;
		this.aliasId = aliasId;
		this.aliasName = aliasName;
		this.aliasAvatar = aliasAvatar;
		this.lastMessage = lastMessage;
		this.time = time;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	/**
	 * Named get rather than is; TopicEntityDao calls exactly this name when binding the column.
	 */
	public boolean getNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public String getPathPub() {
		return pathPub;
	}

	public void setPathPub(String pathPub) {
		this.pathPub = pathPub;
	}

	public String getPathSub() {
		return pathSub;
	}

	public void setPathSub(String pathSub) {
		this.pathSub = pathSub;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorAvatar() {
		return creatorAvatar;
	}

	public void setCreatorAvatar(String creatorAvatar) {
		this.creatorAvatar = creatorAvatar;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGamePackageName() {
		return gamePackageName;
	}

	public void setGamePackageName(String gamePackageName) {
		this.gamePackageName = gamePackageName;
	}

	public String getGameIcon() {
		return gameIcon;
	}

	public void setGameIcon(String gameIcon) {
		this.gameIcon = gameIcon;
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getAliasAvatar() {
		return aliasAvatar;
	}

	public void setAliasAvatar(String aliasAvatar) {
		this.aliasAvatar = aliasAvatar;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
