/*
 * A blank row, full width and 8 dp tall, with no bubble or text. It builds one plain View the
 * first time and afterwards hands back the recycled view unchanged.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.DeviceUtil;

/**
 * A small gap put before the first message of each new sender. It has no message of its own.
 */
public class DividerMessageItem extends MessageItem {
	private Context context;

	public DividerMessageItem(Context context) {
		this.context = context;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_DIVIDER.ordinal();
	}

	@Override
	public View getView(View convertView) {
		// Nothing in this row depends on a message, so a recycled view is returned as it is.
		if (convertView == null) {
			convertView = new View(context);
			// AbsListView.LayoutParams, because this view is the list row itself and not a child
			// of a Frame.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 8)));
		}

		return convertView;
	}

	@Override
	public Message getMessage() {
		// A new empty message, like SeenMessageItem: never null, and matching no message id.
		return new TextMessage();
	}
}
