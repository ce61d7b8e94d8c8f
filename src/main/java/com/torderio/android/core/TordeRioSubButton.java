/*
 * Draws a translucent rounded label showing the type text and, on click, asks the TordeRioSDK
 * singleton to open the matching screen.
 */
package com.torderio.android.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * A button of the floating menu. It shows its type ("HOME", "CHAT" or "LEADERBOARD") and opens that
 * screen.
 */
public class TordeRioSubButton extends TextView implements View.OnClickListener {

	private String type;

	public TordeRioSubButton(Context context, String type) {
		super(context);
		this.type = type;
		int w8 = DeviceUtil.convertDpToPixel(context, 8);

		// The type string itself is the label, not a translated text.
		setText(type);
		setTextSize(12);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(w8 * 2, w8, w8 * 2, w8);
		GradientDrawable background = new GradientDrawable();
		// This is #AARRGGBB form, so the fill is partly transparent.
		background.setColor(Color.parseColor("#cc2f8fd8"));
		background.setCornerRadius(w8 * 2);
		ResourceUtil.setViewBackground(this, background);

		setClickable(true);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matching is exact and case-sensitive, so any other type string makes the click do
		// nothing.
		if ("HOME".equals(type)) {
			TordeRioSDK.getInstance().showHome();
		} else if ("CHAT".equals(type)) {
			TordeRioSDK.getInstance().showChat();
		} else if ("LEADERBOARD".equals(type)) {
			TordeRioSDK.getInstance().showLeaderBoard();
		}
	}
}
