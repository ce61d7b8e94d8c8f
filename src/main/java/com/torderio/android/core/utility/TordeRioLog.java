/*
 * Sends the SDK's debug and info messages to one log tag. The overloads that take a Context log
 * exactly as the ones without it.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class TordeRioLog {

	private static final String TAG = "TordeRio";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void d(Context context, String message) {
		d(message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void i(Context context, String message) {
		i(message);
	}
}
