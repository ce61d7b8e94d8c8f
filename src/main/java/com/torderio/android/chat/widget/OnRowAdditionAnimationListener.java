/*
 * Both calls come from the listener on the added row's alpha animator, start before end.
 */
package com.torderio.android.chat.widget;

/**
 * Told when a row that ConversationListView.addRow added starts and ends its entry animation.
 */
public interface OnRowAdditionAnimationListener {
	void onRowAdditionAnimationStart();

	void onRowAdditionAnimationEnd();
}
