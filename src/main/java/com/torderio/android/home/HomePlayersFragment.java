/*
 * Shows the game's players one page at a time. onCreateView builds a spinner, a title and a list,
 * with all but the spinner hidden. onViewCreated asks for the first page, and the scroll listener
 * calls onLoadMore to fetch the next page with the cursor from the last response. Both response
 * listeners hide the spinner and reveal the title and list. A good response appends players and
 * sets the title from the server's total; an error, or no players at all, puts a message in the
 * list's place through setEmptyList.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.entity.Player;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapter.HomePlayersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the game's players one page at a time, under a "N players" title.
 */
public class HomePlayersFragment extends BaseHomeFragment implements OnLoadMoreListener.LoadMoreListener {

	private static final String COLOR_TITLE = "#c7c7cc";

	/**
	 * The number of players asked for per page, and the count onLoadMore compares against to see
	 * whether more may follow.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Tags every request, so onDestroyView can cancel all of this fragment's pending requests
	 * together.
	 */
	private static final String TAG = HomePlayersFragment.class.getSimpleName();

	private ProgressBar loading;
	private TextView txtTitle;
	private ListView lv;
	private HomePlayersAdapter adapter;

	private ArrayList<Player> arrPlayers;

	public static HomePlayersFragment newInstance() {
		return new HomePlayersFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);

		txtTitle = new TextView(context);
		// The title needs an id so the list's BELOW rule can refer to it.
		ResourceUtil.setViewId(txtTitle);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setGravity(Gravity.CENTER_VERTICAL);
		txtTitle.setVisibility(View.INVISIBLE);
		txtTitle.setPadding(DeviceUtil.convertDpToPixel(context, 8), 0, 0, 0);
		// Plain ViewGroup params have no RelativeLayout rules, so the title sits at the top of the
		// root.
		txtTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 36)));

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(0);
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpLv.addRule(RelativeLayout.BELOW, txtTitle.getId());
		lv.setLayoutParams(lpLv);
		// The scroll listener gets this fragment, whose onLoadMore decides whether to fetch.
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		root.addView(loading);
		root.addView(txtTitle);
		root.addView(lv);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		arrPlayers = new ArrayList<Player>();
		adapter = new HomePlayersAdapter(context, arrPlayers);
		lv.setAdapter(adapter);

		// Asks for the first page with the current cursor; the same listeners handle every page.
		ws.getGamePlayers(TAG, PAGE_SIZE, cursor, getPlayersListener, getPlayersErrorListener);
	}

	private Response.Listener<JSONObject> getPlayersListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get players request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);

			// A missing status counts as failure, and a missing errorCode counts as 0.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				// The total is kept as a string and shown exactly as the server sends it.
				String total = JSONUtil.getString(jsoData, "total", "0");
				// count and cursor are stored for onLoadMore's check of whether another page may
				// exist.
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, "cursor", "");

				JSONArray jsaPlayers = JSONUtil.getJSONArray(jsoData, "players");
				int length = jsaPlayers.length();
				for (int i = 0; i < length; i++) {
					arrPlayers.add(JSONUtil.parsePlayer(JSONUtil.getJSONObject(jsaPlayers, i)));
				}

				// The check is on the whole accumulated list, so a later page with no players
				// keeps the rows already shown.
				if (arrPlayers.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("no_result", language));
				} else {
					// With a total of "57", the title reads 57 followed by the localized word for
					// players; it is rewritten on each page.
					txtTitle.setText(total + " " + daoManager.getStringByKey("players", language));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private Response.ErrorListener getPlayersErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get players request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);

			// An error on a later page also hides the rows already loaded, since setEmptyList
			// hides the list.
			setEmptyList(lv, daoManager.getStringByKey("request_error", language));
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling stops pending responses from reaching listeners that use this view's widgets.
		ws.cancelRequests(TAG);
	}

	@Override
	public void onLoadMore() {
		// A full page with a next cursor means more may remain.
		if (count == PAGE_SIZE && !TextUtils.isEmpty(cursor)) {
			// With PAGE_SIZE 10, a last page of 10 players and a non-empty cursor fetches more; a
			// page of 7, or an empty cursor, stops paging.
			ws.getGamePlayers(TAG, PAGE_SIZE, cursor, getPlayersListener, getPlayersErrorListener);
		}
	}
}
