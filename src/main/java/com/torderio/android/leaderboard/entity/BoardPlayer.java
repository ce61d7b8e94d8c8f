/*
 * Holds one leaderboard row: an int rank, a full name, an avatar string and a long point total,
 * each read and written through a plain getter and setter with no checks or defaults beyond
 * Java's.
 */
package com.torderio.android.leaderboard.entity;

public class BoardPlayer {

	private int rank;
	private String fullName;
	private String avatar;
	private long point;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getPoint() {
		return point;
	}

	public void setPoint(long point) {
		this.point = point;
	}
}
