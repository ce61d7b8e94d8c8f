/*
 * addRow changes the shared list, notifies the adapter and jumps to the last position, remembering
 * the row. The next layoutChildren pass finds that row's child and fades it in, telling the
 * optional listener when the fade starts and ends. setData must get the adapter's own list before
 * addRow is called, and that adapter must be a BaseAdapter, alone or wrapped for headers.
 */
package com.torderio.android.chat.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torderio.android.chat.item.MessageItem;

import java.util.List;

/**
 * The conversation's list. Rows added with addRow join the list given to setData, are scrolled to,
 * and fade in once laid out.
 */
public class ConversationListView extends ListView {
	private static final long ROW_ADDITION_DURATION = 250;

	private List<MessageItem> data;
	private MessageItem addedRow;
	private OnRowAdditionAnimationListener rowAdditionAnimationListener;

	public ConversationListView(Context context) {
		super(context);
		setDivider(null);
		setDividerHeight(0);
	}

	/**
	 * @param data the list that the adapter shows; addRow appends to it
	 */
	public void setData(List<MessageItem> data) {
		this.data = data;
	}

	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener listener) {
		this.rowAdditionAnimationListener = listener;
	}

	public void addRow(MessageItem row) {
		data.add(row);

		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// Header views make the list wrap the adapter, so the inner adapter is taken for the
			// cast below.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		((BaseAdapter) adapter).notifyDataSetChanged();

		addedRow = row;
		// Headers come first: with 2 headers and 5 rows, the last row sits at position 6.
		setSelection(getHeaderViewsCount() + data.size() - 1);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();

		if (addedRow != null) {
			// Children are counted from the first visible position: 1 header, the row at index 9
			// and first visible position 7 give child 3.
			View view = getChildAt(getHeaderViewsCount() + data.indexOf(addedRow) - getFirstVisiblePosition());
			// Cleared before the fade so a later layout pass does not fade the same row again.
			addedRow = null;

			if (view != null) {
				animateIn(view);
			}
		}
	}

	private void animateIn(View view) {
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(ROW_ADDITION_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (rowAdditionAnimationListener != null) {
					rowAdditionAnimationListener.onRowAdditionAnimationStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (rowAdditionAnimationListener != null) {
					rowAdditionAnimationListener.onRowAdditionAnimationEnd();
				}
			}
		});
	}
}
