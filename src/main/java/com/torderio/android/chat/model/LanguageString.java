/*
 * One string of a language, holding lang, key and value as plain strings; LanguageStringDao gives
 * each row its own id and sets no uniqueness on lang or key, so the same pair can be stored more
 * than once.
 */
package com.torderio.android.chat.model;

/**
 * One text of a language: the value its strings XML gives for key.
 * Entity mapped to table "LANGUAGE_STRING".
 */
public class LanguageString {

	private Long id;
	private String lang;
	private String key;
	private String value;

	public LanguageString() {
	}

	public LanguageString(Long id, String lang, String key, String value) {
		this.id = id;
		this.lang = lang;
		this.key = key;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
