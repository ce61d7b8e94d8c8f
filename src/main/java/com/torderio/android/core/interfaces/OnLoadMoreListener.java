/*
 * Attach it to a list with setOnScrollListener; its only state is loadedAtCount, the item count at
 * the last request.
 */
package com.torderio.android.core.interfaces;

import android.widget.AbsListView;

/**
 * Asks for more items once when a list is scrolled to its last item, and not again until the
 * list's item count has changed.
 */
public class OnLoadMoreListener implements AbsListView.OnScrollListener {

	public interface LoadMoreListener {
		void onLoadMore();
	}

	private final LoadMoreListener listener;
	private int loadedAtCount;

	public OnLoadMoreListener(LoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 items, the first visible at 12 and 8 visible, 12 + 8 >= 20, so it fires
		// once and stores 20. A load that adds no items keeps the count at 20, so nothing more is
		// asked.
		if (totalItemCount > 0 && totalItemCount != loadedAtCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadedAtCount = totalItemCount;
			listener.onLoadMore();
		}
	}
}
