/*
 * Supplies the list row for an action TextMessage. getViewType gives the adapter this row's type
 * index. getView builds a single TextView on first use and afterwards only rebinds the text on a
 * recycled view.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.DeviceUtil;

/**
 * Row showing what happened in the conversation (a player added, kicked or gone), centred in grey.
 */
public class ActionMessageItem extends MessageItem {
	private Context context;
	private TextMessage message;

	public ActionMessageItem(Context context, TextMessage message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_ACTION.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			int w4 = DeviceUtil.convertDpToPixel(context, 4);
			holder.textView = new TextView(context);
			// AbsListView layout parameters, because the TextView itself is the row.
			holder.textView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			holder.textView.setPadding(w4, w4, w4, w4);
			holder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.textView.setTextColor(ColorParser.parseColor("8E8E93"));

			convertView = holder.textView;
			convertView.setTag(holder);
		} else {
			// The list hands back only views made for the same type index, so the tag here is
			// always this class's ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every call, new or recycled, so a reused row never keeps the previous message's
		// text.
		holder.textView.setText(message.getText());
		return convertView;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	private class ViewHolder {
		TextView textView;
	}
}
