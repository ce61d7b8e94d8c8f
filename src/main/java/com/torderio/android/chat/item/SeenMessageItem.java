/*
 * Chat list row that shows one small line of 'seen' text. The first getView builds a full-width
 * RelativeLayout with one left-aligned TextView and caches it in a ViewHolder tag. On a recycled
 * row it only swaps in the current text, and setSeenMessage changes the text the next getView call
 * shows.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.Util;

public class SeenMessageItem extends MessageItem {
	private String seenMessage;
	private Context context;

	public SeenMessageItem(Context context, String seenMessage) {
		this.seenMessage = seenMessage;
		this.context = context;
	}

	@Override
	public int getViewType() {
		// The cast in getView only works when convertView came from this item type, so callers
		// must recycle views by this number.
		return MessageType.TYPE_SEEN.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			holder.textView = new TextView(context);
			RelativeLayout.LayoutParams timeLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			timeLp.topMargin = Util.convertDPToPixels(context, 2);
			timeLp.bottomMargin = Util.convertDPToPixels(context, 2);
			timeLp.leftMargin = Util.convertDPToPixels(context, 4);
			holder.textView.setLayoutParams(timeLp);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.textView.setTextColor(ColorParser.parseColor("8E8E93"));

			layout.addView(holder.textView);

			convertView = layout;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every call so a recycled row never keeps older text.
		holder.textView.setText(seenMessage);
		return convertView;
	}

	public void setSeenMessage(String seenMessage) {
		this.seenMessage = seenMessage;
	}

	@Override
	public Message getMessage() {
		// Returns a new empty TextMessage on each call, so two calls never return the same object.
		return new TextMessage();
	}

	private class ViewHolder {
		TextView textView;
	}
}
