/*
 * Holds one cached topic member as a row object: a nullable local key id, the member's user and
 * alias ids, display name, avatar, and topicId pointing at the owning topic's local row.
 * UserEntityDao fills it from cursor rows and writes it back.
 */
package com.torderio.android.chat.model;

/**
 * A member of a cached topic; topicId is the local row id of its TopicEntity.
 * Entity mapped to table "USER_ENTITY".
 */
public class UserEntity {

	/**
	 * Null until the entity is first inserted; UserEntityDao then sets it to the new row id.
	 */
	private Long id;
	private String userId;
	private String aliasId;
	private String displayName;
	private String avatar;
	private Long topicId;

	public UserEntity() {
	}

	public UserEntity(Long id, String userId, String aliasId, String displayName, String avatar,
			Long topicId) {
		this.id = id;
		this.userId = userId;
		this.aliasId = aliasId;
		this.displayName = displayName;
		this.avatar = avatar;
		this.topicId = topicId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Long getTopicId() {
		return topicId;
	}

	public void setTopicId(Long topicId) {
		this.topicId = topicId;
	}
}
