/*
 * Builds a horizontal popup of six tappable colour swatches, loading each image by file name
 * through ResourceUtil and DaoManager. A tap posts a TextColorSelectEvent on the default EventBus
 * and dismisses the popup. The event carries the swatch's index in COLORS, from 0 for black to 5
 * for purple.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

import de.greenrobot.event.EventBus;

/**
 * A row of the six text colours, in the order of ConversationFragment.selectTextColor. A tap posts
 * the colour's position as a TextColorSelectEvent and closes the window.
 */
public class ColorPickerWindow extends PopupWindow {
	/**
	 * Order is the contract with whoever receives the event: index 3 means red. Each name also
	 * forms the image file name, so red loads com_torderio_ic_chat_text_red.png.
	 */
	private static final String[] COLORS = {"black", "blue", "green", "red", "yellow", "purple"};

	public ColorPickerWindow(Context context) {
		super(context);

		DaoManager daoManager = DaoManager.getInstance(context);
		int w36 = DeviceUtil.convertDpToPixel(context, 36);
		int w4 = DeviceUtil.convertDpToPixel(context, 4);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(w4, w4, w4, w4);

		for (int i = 0; i < COLORS.length; i++) {
			// A final copy of i, because the click listener runs later and Java lets an anonymous
			// class capture only final locals.
			final int position = i;

			ImageView imgColor = new ImageView(context);
			imgColor.setLayoutParams(new LinearLayout.LayoutParams(w36, w36));
			imgColor.setPadding(w4, w4, w4, w4);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_" + COLORS[i] + ".png");
			imgColor.setContentDescription(COLORS[i]);
			imgColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Event.TextColorSelectEvent(position));
					dismiss();
				}
			});

			layout.addView(imgColor);
		}

		setContentView(layout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// With an outside-touch setting and focus, a tap elsewhere or Back closes the popup
		// without posting any event.
		setOutsideTouchable(true);
		setFocusable(true);
	}
}
