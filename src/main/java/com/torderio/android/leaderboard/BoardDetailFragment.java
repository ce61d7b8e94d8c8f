/*
 * Shows one board's players by rank under two tabs: everyone, or only the user's friends.
 * newInstance stores the board id, name and point unit as arguments. onCreateView reads them,
 * saves the unit to the preferences, and builds a name header, the tabs, and a frame holding the
 * list, its empty text and a spinner. reload resets the paging state and the rows, then calls
 * load, which picks the friends or players request by the selected tab. onLoadMore calls load
 * again while the last page was full and gave a cursor. Both listeners hide the spinner and set
 * the empty text, which the list shows only while it has no rows.
 */
package com.torderio.android.leaderboard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.home.BaseHomeFragment;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.leaderboard.adapter.BoardDetailAdapter;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One board's players by rank, all of them or the user's friends, one page at a time.
 */
public class BoardDetailFragment extends BaseHomeFragment implements View.OnClickListener, OnLoadMoreListener.LoadMoreListener {

	private static final String TAG = BoardDetailFragment.class.getSimpleName();

	/**
	 * Players asked for per page; onLoadMore compares the last page's count against it.
	 */
	private static final int PAGE_SIZE = 20;

	private static final String BOARD_ID = "boardId";
	private static final String NAME = "name";
	private static final String POINT_UNIT = "pointUnit";

	private static final String COLOR_TEXT = "#292f33";
	private static final String COLOR_TAB = "#8e8e93";
	private static final String COLOR_TAB_SELECTED = "#2f8fd8";

	private String boardId;
	/**
	 * The selected tab: false is All, true is Friends. As a field, it keeps the tab when the view
	 * is rebuilt while the fragment lives.
	 */
	private boolean friends = false;

	private TextView tabAll;
	private TextView tabFriends;
	private ProgressBar loading;
	private TextView txtEmpty;
	private ListView lv;
	/**
	 * Created with the fragment and shared with the adapter; reload clears it, so rows never carry
	 * over between tabs.
	 */
	private ArrayList<BoardPlayer> arrPlayers = new ArrayList<BoardPlayer>();
	private BoardDetailAdapter adapter;

	public static BoardDetailFragment newInstance(String boardId, String name, String pointUnit) {
		Bundle args = new Bundle();
		args.putString(BOARD_ID, boardId);
		args.putString(NAME, name);
		args.putString(POINT_UNIT, pointUnit);
		BoardDetailFragment fragment = new BoardDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int w8 = DeviceUtil.convertDpToPixel(context, 8);
		// The arguments exist only when the fragment was made through newInstance.
		boardId = getArguments().getString(BOARD_ID);
		// BoardDetailAdapter shows the unit it finds in the preferences.
		pref.savePointUnit(getArguments().getString(POINT_UNIT));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		TextView txtName = new TextView(context);
		txtName.setText(getArguments().getString(NAME));
		txtName.setTextSize(16);
		txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
		txtName.setTextColor(Color.parseColor(COLOR_TEXT));
		txtName.setPadding(w8, w8, w8, w8);
		root.addView(txtName);

		LinearLayout tabs = new LinearLayout(context);
		tabs.setOrientation(LinearLayout.HORIZONTAL);
		tabAll = newTab(daoManager.getStringByKey("all", language));
		tabFriends = newTab(daoManager.getStringByKey("friends", language));
		tabs.addView(tabAll, new LinearLayout.LayoutParams(0, DeviceUtil.convertDpToPixel(context, 40), 1));
		tabs.addView(tabFriends, new LinearLayout.LayoutParams(0, DeviceUtil.convertDpToPixel(context, 40), 1));
		root.addView(tabs);
		// This must follow both newTab calls, because it colours both tabs.
		showSelectedTab();

		FrameLayout frame = new FrameLayout(context);

		lv = new ListView(context);
		lv.setDivider(null);
		lv.setCacheColorHint(0);
		adapter = new BoardDetailAdapter(context, arrPlayers);
		lv.setAdapter(adapter);
		frame.addView(lv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		txtEmpty = new TextView(context);
		txtEmpty.setTextSize(14);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		frame.addView(txtEmpty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// With an empty view set, the list hides itself and shows txtEmpty while the adapter has
		// no rows.
		lv.setEmptyView(txtEmpty);

		loading = new ProgressBar(context);
		loading.setIndeterminate(true);
		int w24 = DeviceUtil.convertDpToPixel(context, 24);
		// Added last, so the spinner draws above the list and the empty text.
		frame.addView(loading, new FrameLayout.LayoutParams(w24, w24, Gravity.CENTER));

		// Height 0 with weight 1 gives the frame all the height left under the name and tabs.
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private TextView newTab(String text) {
		TextView tab = new TextView(context);
		tab.setText(text);
		tab.setTextSize(14);
		tab.setGravity(Gravity.CENTER);
		tab.setClickable(true);
		tab.setOnClickListener(this);
		return tab;
	}

	private void showSelectedTab() {
		// With friends true, All is grey and Friends is blue; with friends false, the other way
		// round.
		tabAll.setTextColor(Color.parseColor(friends ? COLOR_TAB : COLOR_TAB_SELECTED));
		tabFriends.setTextColor(Color.parseColor(friends ? COLOR_TAB_SELECTED : COLOR_TAB));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view starts on the tab held in friends, which is All the first time.
		reload();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ws.cancelRequests(TAG);
	}

	/**
	 * Empties the list and asks for the first page of the selected tab.
	 */
	private void reload() {
		// Cancelling first stops a late page from the previous tab being appended to the cleared
		// list.
		ws.cancelRequests(TAG);
		arrPlayers.clear();
		adapter.notifyDataSetChanged();
		// A blank text means the empty view shows nothing while the first page loads.
		txtEmpty.setText("");
		loading.setVisibility(View.VISIBLE);
		cursor = "";
		// With count 0, onLoadMore fetches nothing until the first page has answered.
		count = 0;
		// A new scroll listener, which has not yet seen the list's item count.
		lv.setOnScrollListener(new OnLoadMoreListener(this));
		load();
	}

	private void load() {
		if (friends) {
			ws.getBoardOfFriends(TAG, boardId, "all", "desc", PAGE_SIZE, cursor, playersListener, playersErrorListener);
		} else {
			ws.getBoardOfPlayers(TAG, boardId, "all", "desc", PAGE_SIZE, cursor, playersListener, playersErrorListener);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click that is not on tabFriends selects All.
		boolean toFriends = v == tabFriends;
		// Clicking the tab already selected neither reloads nor cancels anything.
		if (toFriends != friends) {
			friends = toFriends;
			showSelectedTab();
			reload();
		}
	}

	@Override
	public void onLoadMore() {
		// A full page with a next cursor means more may remain.
		if (count == PAGE_SIZE && !TextUtils.isEmpty(cursor)) {
			load();
		}
	}

	private Response.Listener<JSONObject> playersListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get board players request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			// A missing status counts as failure and shows the request error text.
			if (JSONUtil.getBoolean(response, "status", false) && JSONUtil.getInt(response, "errorCode", 0) == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, "cursor", "");

				JSONArray jsaPlayers = JSONUtil.getJSONArray(jsoData, "players");
				int length = jsaPlayers.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayers, i);
					BoardPlayer item = new BoardPlayer();
					item.setRank(JSONUtil.getInt(jsoPlayer, "rank", 0));
					item.setFullName(JSONUtil.getString(jsoPlayer, "fullname", ""));
					item.setAvatar(JSONUtil.getString(jsoPlayer, "avatar", ""));
					// The point is read as a long, with 0 when it is missing.
					item.setPoint(jsoPlayer.optLong("point", 0));
					arrPlayers.add(item);
				}
				// The no-result text is visible only if the list is still empty after this page.
				txtEmpty.setText(daoManager.getStringByKey("no_result", language));
			} else {
				txtEmpty.setText(daoManager.getStringByKey("request_error", language));
			}
			// The adapter is notified in both branches, so the list and its empty view refresh.
			adapter.notifyDataSetChanged();
		}
	};

	private Response.ErrorListener playersErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get board players request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			loading.setVisibility(View.GONE);
			// If rows are already loaded, this text stays hidden, because the empty view shows
			// only while the adapter is empty.
			txtEmpty.setText(daoManager.getStringByKey("request_error", language));
		}
	};
}
