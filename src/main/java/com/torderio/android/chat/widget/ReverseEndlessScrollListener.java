/*
 * Three fields stay in step across scroll callbacks. scrolled latches true for good, waiting
 * blocks repeated requests, and totalWhenAsked keeps the item count from the last request so that
 * growth can reopen it.
 */
package com.torderio.android.chat.widget;

import android.widget.AbsListView;

/**
 * Asks for older rows when the list is scrolled to its top. It asks once, and again only after the
 * list has grown. The top seen on the first layout does not count: the list must first have been
 * scrolled, by a touch or a fling, or shown away from its top.
 */
public class ReverseEndlessScrollListener implements AbsListView.OnScrollListener {
	private ReverseLoadMoreListener listener;
	private boolean scrolled = false;
	private boolean waiting = false;
	private int totalWhenAsked = 0;

	public ReverseEndlessScrollListener(ReverseLoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			scrolled = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem > 0) {
			scrolled = true;
		}

		// Growth past the count at the last request means older rows arrived: asked at 20 items, a
		// callback with 35 clears waiting.
		if (waiting && totalItemCount > totalWhenAsked) {
			waiting = false;
		}

		if (scrolled && !waiting && firstVisibleItem == 0) {
			waiting = true;
			totalWhenAsked = totalItemCount;
			listener.onReverseLoadMore();
		}
	}

	public interface ReverseLoadMoreListener {
		void onReverseLoadMore();
	}
}
