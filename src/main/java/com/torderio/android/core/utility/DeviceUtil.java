/*
 * Small device facts: dp to pixel conversion, the OS name and the release string.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {

	/**
	 * Converts density-independent pixels to pixels of this screen, rounded.
	 */
	public static int convertDpToPixel(Context context, int dp) {
		// Example: 10 dp at density 2.625 is 26.25, which rounds to 26.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static String getOS() {
		return "Android";
	}

	public static String getVersionRelease() {
		return Build.VERSION.RELEASE;
	}
}
