/*
 * Lists the row kinds in a fixed order, so TYPE_SEEN is view type 0 and TYPE_DIVIDER is 6.
 */
package com.torderio.android.chat.item;

/**
 * The kinds of chat list rows. A row's view type is its constant's ordinal, so the adapter reports
 * values().length view types.
 */
public enum MessageType {
	TYPE_SEEN,
	TYPE_TEXT,
	TYPE_STICKER,
	TYPE_IMAGE,
	TYPE_VOICE,
	TYPE_ACTION,
	TYPE_DIVIDER
}
