/*
 * A plain data holder for one player, filled by JSONUtil.parsePlayer. That parser gives "" rather
 * than null for absent text fields, and 0 or false for absent numbers and flags.
 */
package com.torderio.android.core.entity;

public class Player {

	private String userId;
	private String name;
	private String avatar;
	/**
	 * Read from the answer's "totalFollowers", and 0 when it is absent or not a number.
	 */
	private int totalFollowers;
	/** Set when the player chats under an alias. */
	private String aliasId;
	/** Whether the signed-in user follows this player. */
	private boolean followed;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getTotalFollowers() {
		return totalFollowers;
	}

	public void setTotalFollowers(int totalFollowers) {
		this.totalFollowers = totalFollowers;
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public boolean isFollowed() {
		return followed;
	}

	/**
	 * Filled from the answer's "isFollowed" key.
	 */
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
