/*
 * Builds an untitled dialog whose only content is an indeterminate spinner over a transparent
 * window background.
 */
package com.torderio.android.core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner in a dialog without frame or title. Dismissing it when it is not showing does nothing.
 */
public class TordeRioProgress extends Dialog {

	public TordeRioProgress(Context context) {
		super(context);
		// A dialog's window features must be requested before content is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background removes the visible dialog frame, so only the spinner shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(true);
		setContentView(bar);
	}
}
