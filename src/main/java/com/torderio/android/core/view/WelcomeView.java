/*
 * Builds a rounded, translucent pill that holds a circular avatar and a welcome line, and pins it
 * to the top centre of the hosting activity's content frame. After DURATION milliseconds it
 * removes itself from that frame. All of this happens in the constructor, so creating the view is
 * enough to show it and the caller never adds it. The context must be an Activity, because the
 * content frame is found through it.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * "Welcome, name" with the avatar, shown at the top of the activity's content for 3 seconds. It
 * adds and removes itself.
 */
public class WelcomeView extends LinearLayout {

	/**
	 * Milliseconds, as postDelayed expects.
	 */
	private static final long DURATION = 3000;

	public WelcomeView(Context context, String name, String avatarUrl) {
		super(context);
		int w8 = DeviceUtil.convertDpToPixel(context, 8);
		int w36 = DeviceUtil.convertDpToPixel(context, 36);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(w8, w8, w8 * 2, w8);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#cc292f33"));
		// The 36dp radius is more than half the 52dp height that the avatar and the top and bottom
		// padding give, so the ends come out fully round.
		background.setCornerRadius(w36);
		ResourceUtil.setViewBackground(this, background);

		CircularNetworkImageView avatar = new CircularNetworkImageView(context);
		// The default avatar is a base64 image read from the SDK's store; it shows until avatarUrl
		// loads.
		avatar.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(
				DaoManager.getInstance(context).getImageByName("com_torderio_default_avatar.png")));
		avatar.setImageUrl(avatarUrl, TordeRioVolley.getImageLoader());
		addView(avatar, new LinearLayout.LayoutParams(w36, w36));

		TextView text = new TextView(context);
		text.setText("Welcome, " + name);
		text.setTextColor(Color.WHITE);
		text.setTextSize(14);
		text.setPadding(w8, 0, 0, 0);
		addView(text);

		// The cast throws if the context is not an Activity.
		final ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.topMargin = w8 * 2;
		content.addView(this, lp);

		// The removal runs on the main thread's looper, where views may be changed; if the view is
		// no longer a child of content, removeView does nothing.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				content.removeView(WelcomeView.this);
			}
		}, DURATION);
	}
}
