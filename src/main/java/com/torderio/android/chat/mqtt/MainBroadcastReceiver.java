/*
 * Passes each broadcast straight to gotBroadcast with the same context and intent, so a subclass
 * needs to implement only that method.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that hands every broadcast on to gotBroadcast.
 */
public abstract class MainBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		gotBroadcast(context, intent);
	}

	public abstract void gotBroadcast(Context context, Intent intent);
}
