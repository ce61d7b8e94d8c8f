/*
 * Each lifecycle step fills what the next one needs: onAttach sets context, pref, language and ws
 * from the host activity, onCreate picks the style, and onCreateView wraps the subclass's view in
 * a frame. Subclasses can therefore use those fields inside setContentView.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.view.CircularNetworkImageView;

/**
 * A full-screen dialog without title. The subclass builds its view in {@link #setContentView()},
 * which runs after its onCreate and before its onActivityCreated; the base lays a round header
 * image (imgHeader) at the top centre over it.
 */
public abstract class TordeRioBaseDialog extends DialogFragment {

	protected Activity context;
	protected String language;
	protected TordeRioWS ws;
	protected TordeRioPreferences pref;
	protected CircularNetworkImageView imgHeader;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		pref = TordeRioPreferences.getInstance().init(activity);
		language = pref.getCurrentLanguage();
		ws = TordeRioWS.getInstance().initialize(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run before the dialog is built, which is why it is called here in onCreate
		// rather than later.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int w8 = DeviceUtil.convertDpToPixel(context, 8);
		int w36 = DeviceUtil.convertDpToPixel(context, 36);

		imgHeader = new CircularNetworkImageView(context);
		// The round header is 36 dp square, centred, with an 8 dp gap above it.
		FrameLayout.LayoutParams lpHeader = new FrameLayout.LayoutParams(w36, w36, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lpHeader.topMargin = w8;

		FrameLayout root = new FrameLayout(context);
		// The content is added first and the header second, so the header draws on top of the
		// content.
		root.addView(setContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(imgHeader, lpHeader);
		return root;
	}

	/**
	 * @return the dialog's content view
	 */
	protected abstract View setContentView();
}
