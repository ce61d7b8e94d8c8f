/*
 * Builds its whole layout in code: a close image, a 1 dp line, a tab row for HOME only, and a
 * container that holds one fragment. It registers with EventBus in onCreate and unregisters in
 * onDestroy, so a FinishTordeRioActivity event posted elsewhere closes it while it lives. Clicks
 * on the close image and on both tabs all arrive in onClick.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.ChatStartFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.home.HomeClanFragment;
import com.torderio.android.home.HomePlayersFragment;
import com.torderio.android.leaderboard.LeaderboardFragment;

import de.greenrobot.event.EventBus;

/**
 * Hosts the SDK's screens under a small top bar with a close control. The intent extra
 * "com.torderio.android.DialogType" picks the screen: "HOME" (clans and players, in two tabs),
 * "CHAT" or "LEADERBOARD".
 */
public class TordeRioActivity extends Activity implements View.OnClickListener {

	private static final String EXTRA_DIALOG_TYPE = "com.torderio.android.DialogType";

	// A fixed id, so that fragments restored after a configuration change find their container.
	private static final int CONTAINER_ID = 0x0ef00001;

	private static final String COLOR_LINE = "#e8eaf1";
	private static final String COLOR_TAB = "#8e8e93";
	private static final String COLOR_TAB_SELECTED = "#2f8fd8";

	private ImageView imgClose;
	private TextView tabClans;
	private TextView tabPlayers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);

		DaoManager daoManager = DaoManager.getInstance(this);
		// The language is used here only to look up the tab titles by key through DaoManager.
		String language = TordeRioPreferences.getInstance().init(this).getCurrentLanguage();
		String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
		int w8 = DeviceUtil.convertDpToPixel(this, 8);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		imgClose = new ImageView(this);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		imgClose.setContentDescription("close");
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);
		LinearLayout.LayoutParams lpClose = new LinearLayout.LayoutParams(DeviceUtil.convertDpToPixel(this, 48), DeviceUtil.convertDpToPixel(this, 36));
		lpClose.setMargins(w8, w8, 0, w8);
		root.addView(imgClose, lpClose);

		View line = new View(this);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(this, 1)));

		if ("HOME".equals(type)) {
			LinearLayout tabs = new LinearLayout(this);
			tabs.setOrientation(LinearLayout.HORIZONTAL);
			// tabClans and tabPlayers are created only for HOME, and selectHomeTab is called only
			// in HOME's branch, so the fields stay null for the other screens.
			tabClans = newTab(daoManager.getStringByKey("clans", language));
			tabPlayers = newTab(daoManager.getStringByKey("players", language));
			tabs.addView(tabClans, new LinearLayout.LayoutParams(0, DeviceUtil.convertDpToPixel(this, 40), 1));
			tabs.addView(tabPlayers, new LinearLayout.LayoutParams(0, DeviceUtil.convertDpToPixel(this, 40), 1));
			root.addView(tabs);
		}

		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER_ID);
		// Height 0 with weight 1 lets the container take whatever height the bar, line and tabs
		// leave.
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);

		if ("HOME".equals(type)) {
			// A restored activity keeps the tab its fragment manager restored.
			boolean players = savedInstanceState != null
					&& getFragmentManager().findFragmentById(CONTAINER_ID) instanceof HomePlayersFragment;
			// A fresh start shows the clans tab. After a restore only the colours are set, because
			// replacing would discard the fragment the manager restored.
			selectHomeTab(players, savedInstanceState == null);
		} else if (savedInstanceState == null) {
			// Any type but HOME or CHAT, a missing extra included, opens the leaderboard; on a
			// restore nothing is added because the old fragment is back already.
			Fragment fragment = "CHAT".equals(type) ? ChatStartFragment.newInstance() : LeaderboardFragment.newInstance();
			getFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commit();
		}
	}

	private TextView newTab(String text) {
		TextView tab = new TextView(this);
		tab.setText(text);
		tab.setTextSize(14);
		tab.setGravity(Gravity.CENTER);
		tab.setClickable(true);
		tab.setOnClickListener(this);
		return tab;
	}

	/**
	 * Marks the home tab and, when show is true, puts its fragment in the container.
	 */
	private void selectHomeTab(boolean players, boolean show) {
		tabClans.setTextColor(Color.parseColor(players ? COLOR_TAB : COLOR_TAB_SELECTED));
		tabPlayers.setTextColor(Color.parseColor(players ? COLOR_TAB_SELECTED : COLOR_TAB));
		if (show) {
			Fragment fragment = players ? HomePlayersFragment.newInstance() : HomeClanFragment.newInstance();
			// Switching tabs uses replace without the back stack, so the other tab's fragment is
			// dropped and Back does not return to it.
			getFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			finish();
		} else if (v == tabClans || v == tabPlayers) {
			// The shown tab is read from the fragment in the container, not from a field, so it
			// stays right after a restore.
			boolean players = v == tabPlayers;
			// A tap on the tab already shown does nothing.
			if (players != (getFragmentManager().findFragmentById(CONTAINER_ID) instanceof HomePlayersFragment)) {
				selectHomeTab(players, true);
			}
		}
	}

	/**
	 * Back leaves a board for the boards first, and closes the screen only when nothing is left to
	 * go back to.
	 */
	@Override
	public void onBackPressed() {
		// popBackStackImmediate returns false when the back stack is empty; only then does the
		// activity close.
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	/**
	 * EventBus finds this method by its onEventMainThread name and calls it on the main thread,
	 * whichever thread posted the event.
	 */
	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity e) {
		finish();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Asks for the floating button to be shown again; this runs on every destroy, including
		// one caused by a configuration change.
		EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
		super.onDestroy();
	}
}
