/*
 * A language row whose id stays null until LanguageDao inserts the object and copies the SQLite
 * row id back in.
 */
package com.torderio.android.chat.model;

/**
 * A language that the server offers, with the address of its strings XML.
 * Entity mapped to table "LANGUAGE".
 */
public class Language {

	private Long id;
	/**
	 * Must differ between LANGUAGE rows: a second insert with the same code violates the column's
	 * UNIQUE constraint.
	 */
	private String code;
	private String name;
	private String downloadUrl;

	public Language() {
	}

	public Language(Long id, String code, String name, String downloadUrl) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.downloadUrl = downloadUrl;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
