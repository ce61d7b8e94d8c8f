/*
 * Feeds a ListView from a list of MessageItem rows, letting each row report its view type and
 * build or recycle its own view instead of inflating the resource passed in.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.MessageType;

import java.util.List;

/**
 * Adapter over the conversation's rows. It keeps the list it is given (the caller adds to and removes
 * from that list and then notifies), and each row builds its own view.
 */
public class ConversationAdapter extends ArrayAdapter<MessageItem> {

	public ConversationAdapter(Context context, int resource, List<MessageItem> items) {
		super(context, resource, items);
	}

	@Override
	public int getViewTypeCount() {
		// There is one view type per MessageType constant, so each row's getViewType must lie
		// between 0 and this count minus one, as ListView requires.
		return MessageType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView);
	}
}
