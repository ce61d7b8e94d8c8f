/*
 * Plain holder of an alias's id, avatar and name. Each field has a getter and a setter with no
 * checks, and nothing in it is derived from another field.
 */
package com.torderio.android.chat.model;

/**
 * The anonymous identity a user chats under.
 */
public class Alias {

	private String aliasId;
	private String avatar;
	private String aliasName;

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
}
