/*
 * Base for the SDK's list fragments. onAttach fills the shared helpers (activity, DAO,
 * preferences, web service client and language), so subclasses can use them from onCreateView on.
 * The cursor and count fields carry paging state: subclasses write them from each response and
 * test them before asking for more. getHeaderView builds a header row from a stored bitmap.
 * setEmptyList swaps a list for a message text in the same parent, creating that text once per
 * view; onDestroyView drops it so a rebuilt view gets a new one.
 */
package com.torderio.android.home;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;

/**
 * What the SDK's list screens share: the SDK's helpers (ready before onCreateView), the paging state, a
 * header row and the text shown in a list's place.
 */
public class BaseHomeFragment extends Fragment {

	protected Activity context;
	protected DaoManager daoManager;
	protected String language;
	protected TordeRioWS ws;
	protected TordeRioPreferences pref;

	/** The cursor of the next page; "" asks for the first one. */
	protected String cursor = "";
	/** The number of items in the last page. */
	protected int count = 0;

	private TextView txtEmpty;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		daoManager = DaoManager.getInstance(activity);
		// init returns the preferences instance, so it can be stored in one step.
		pref = TordeRioPreferences.getInstance().init(activity);
		// The language is read only here, so it stays the one current at attach.
		language = pref.getCurrentLanguage();
		ws = TordeRioWS.getInstance().initialize(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The old text belonged to the destroyed view hierarchy; clearing it makes setEmptyList
		// create a new one for the next view.
		txtEmpty = null;
	}

	/**
	 * A list header row: an add icon and the title. The caller makes it clickable.
	 */
	View getHeaderView(String title) {
		int w8 = DeviceUtil.convertDpToPixel(context, 8);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(w8, w8, w8, w8);
		// AbsListView.LayoutParams, because the row is meant to sit in a ListView, which expects
		// that type on its children.
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView icon = new ImageView(context);
		ResourceUtil.setImageBitmap(icon, daoManager, "btn_menu_add.png");
		icon.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 48), DeviceUtil.convertDpToPixel(context, 32)));

		TextView txtTitle = new TextView(context);
		txtTitle.setText(title);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor("#292f33"));
		txtTitle.setPadding(w8, 0, 0, 0);

		header.addView(icon);
		header.addView(txtTitle);
		return header;
	}

	/**
	 * Shows message in the list's place: the list is hidden and a text takes its layout, also when
	 * the list already held rows.
	 */
	void setEmptyList(ListView lv, String message) {
		// The text is created on the first call only; later calls just change its message.
		if (txtEmpty == null) {
			txtEmpty = new TextView(context);
			txtEmpty.setTextSize(14);
			txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
			txtEmpty.setGravity(Gravity.CENTER);
			// The list must already be attached to a parent ViewGroup, or this cast and addView
			// fail.
			ViewGroup parent = (ViewGroup) lv.getParent();
			// Same layout params as the list, so the text sits exactly where the list was.
			parent.addView(txtEmpty, parent.indexOfChild(lv) + 1, lv.getLayoutParams());
		}
		txtEmpty.setText(message);
		txtEmpty.setVisibility(View.VISIBLE);
		// No method here shows the list again or hides the text.
		lv.setVisibility(View.GONE);
	}
}
