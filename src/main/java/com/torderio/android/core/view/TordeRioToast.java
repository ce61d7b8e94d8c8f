/*
 * Wraps a short Toast built once in the constructor; show displays that same toast.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short plain toast.
 */
public class TordeRioToast {

	private Toast toast;

	public TordeRioToast(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public void show() {
		toast.show();
	}
}
