/*
 * Chat list row contract: a view-type number, a recyclable row view, and its Message.
 */
package com.torderio.android.chat.item;

import android.view.View;

import com.torderio.android.chat.model.Message;

public abstract class MessageItem {
	public abstract int getViewType();

	public abstract View getView(View convertView);

	public abstract Message getMessage();
}
