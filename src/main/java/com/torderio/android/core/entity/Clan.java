/*
 * A plain data holder for one clan as read from a server answer: its id, name, image and cover,
 * level, counters of members, posts, comments and tips, a status, the member status and role, and
 * its creation time. Fields are set one by one through setters, and nothing here validates or
 * copies them.
 */
package com.torderio.android.core.entity;

public class Clan {

	private String clanId;
	private String name;
	private String image;
	private String cover;
	/**
	 * The level and the totals are plain ints that read 0 until set, and no range is checked here.
	 */
	private int level;
	private int totalMember;
	private int totalPost;
	private int totalComment;
	private int totalTip;
	private String status;
	/** "joined" or "none". */
	private String memberStatus;
	private String role;
	/**
	 * The creation time stays as the server's text and is not parsed here.
	 */
	private String timeCreate;

	public String getClanId() {
		return clanId;
	}

	public void setClanId(String clanId) {
		this.clanId = clanId;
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

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getTotalMember() {
		return totalMember;
	}

	public void setTotalMember(int totalMember) {
		this.totalMember = totalMember;
	}

	public void setTotalPost(int totalPost) {
		this.totalPost = totalPost;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	public void setTotalTip(int totalTip) {
		this.totalTip = totalTip;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setTimeCreate(String timeCreate) {
		this.timeCreate = timeCreate;
	}
}
