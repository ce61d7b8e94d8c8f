/*
 * Builds its layout in code: a search row, then a players section and a clans section.
 * onViewCreated binds adapters and loads both lists without a keyword. The search button cancels
 * pending requests and loads either the plain lists or keyword searches. All these answers go
 * through two listener pairs, which clear and refill arrPlayers or arrClans, set the empty-list
 * text to no_result or request_error, and notify the adapter. Tapping a row opens
 * ConversationFragment as a dialog with a userId, aliasId or topicId argument.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.chat.adapter.SearchClanAdapter;
import com.torderio.android.chat.adapter.SearchPlayerAdapter;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.home.BaseHomeFragment;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where a conversation starts: the game's players and clans, or those that match a keyword. A
 * player or a clan opens its conversation.
 */
public class ChatStartFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Tag on every request, so onDestroyView and a new search can cancel them all together.
	 */
	private static final String TAG = ChatStartFragment.class.getSimpleName();

	/**
	 * Page size for both the plain lists and the searches.
	 */
	private static final int LIMIT = 20;

	private static final String COLOR_TITLE = "#c7c7cc";
	private static final String COLOR_TEXT = "#292f33";
	private static final String COLOR_ACTION = "#2f8fd8";

	private EditText edtSearch;
	private TextView btnSearch;
	private ListView lvPlayers;
	private ListView lvClans;
	private TextView txtNoPlayers;
	private TextView txtNoClans;

	/**
	 * These lists are shared with the adapters. The listeners change them in place and then
	 * notify.
	 */
	private ArrayList<Player> arrPlayers = new ArrayList<Player>();
	private ArrayList<Clan> arrClans = new ArrayList<Clan>();
	private SearchPlayerAdapter playerAdapter;
	private SearchClanAdapter clanAdapter;

	public static ChatStartFragment newInstance() {
		return new ChatStartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 8 dp in pixels, the base unit for padding.
		int w8 = DeviceUtil.convertDpToPixel(context, 8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout searchRow = new LinearLayout(context);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		searchRow.setGravity(Gravity.CENTER_VERTICAL);
		searchRow.setPadding(w8, 0, w8, 0);

		edtSearch = new EditText(context);
		edtSearch.setSingleLine(true);
		edtSearch.setTextSize(14);
		edtSearch.setTextColor(Color.parseColor(COLOR_TEXT));
		edtSearch.setHint(daoManager.getStringByKey("search", language));
		// Width 0 with weight 1 lets the field take all the width the button leaves.
		searchRow.addView(edtSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		btnSearch = new TextView(context);
		btnSearch.setText(daoManager.getStringByKey("search", language));
		btnSearch.setTextSize(14);
		btnSearch.setTextColor(Color.parseColor(COLOR_ACTION));
		btnSearch.setPadding(w8 * 2, w8, w8, w8);
		btnSearch.setClickable(true);
		btnSearch.setOnClickListener(this);
		searchRow.addView(btnSearch);

		root.addView(searchRow);

		txtNoPlayers = new TextView(context);
		lvPlayers = new ListView(context);
		// The empty-text views are kept in fields so the listeners can set their text later.
		addSection(root, daoManager.getStringByKey("players", language), lvPlayers, txtNoPlayers);

		txtNoClans = new TextView(context);
		lvClans = new ListView(context);
		addSection(root, daoManager.getStringByKey("clans", language), lvClans, txtNoClans);

		return root;
	}

	/**
	 * Adds a title, then the list (half of the space left) with the text it shows when empty.
	 */
	private void addSection(LinearLayout root, String title, ListView lv, TextView txtEmpty) {
		int w8 = DeviceUtil.convertDpToPixel(context, 8);

		TextView txtTitle = new TextView(context);
		txtTitle.setText(title);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setPadding(w8, w8, w8, w8);
		root.addView(txtTitle);

		FrameLayout frame = new FrameLayout(context);
		lv.setDivider(null);
		lv.setCacheColorHint(0);
		// Both lists share this fragment as click listener. onItemClick tells them apart by
		// parent.
		lv.setOnItemClickListener(this);
		frame.addView(lv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		txtEmpty.setTextSize(14);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		// Stacked over the list in the same frame. setEmptyView shows it in place of the list
		// while the adapter has no rows.
		frame.addView(txtEmpty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);

		// Height 0 with weight 1 makes the two frames share equally the height left after the
		// search row and titles.
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Built here because the lists only exist after onCreateView.
		playerAdapter = new SearchPlayerAdapter(context, arrPlayers);
		lvPlayers.setAdapter(playerAdapter);
		clanAdapter = new SearchClanAdapter(context, arrClans);
		lvClans.setAdapter(clanAdapter);

		// The empty text stays blank until the first answer arrives.
		loadLists();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending answers for TAG are cancelled along with the views they would update.
		ws.cancelRequests(TAG);
	}

	private void loadLists() {
		ws.getChatPlayers(TAG, LIMIT, "", playersListener, playersErrorListener);
		ws.getChatClans(TAG, LIMIT, "", clansListener, clansErrorListener);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSearch) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

			// Answers of an earlier search or load must not land after this one's.
			ws.cancelRequests(TAG);
			String keyword = edtSearch.getText().toString().trim();
			// A blank or all-space keyword reloads the plain lists.
			if (keyword.length() == 0) {
				loadLists();
			} else {
				// Both searches start at offset 0 and use the same limit as the plain lists.
				ws.searchPlayerOfGame(TAG, keyword, 0, LIMIT, playersListener, playersErrorListener);
				ws.searchClanOfUser(TAG, keyword, 0, LIMIT, clansListener, clansErrorListener);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		if (parent == lvPlayers) {
			Player player = arrPlayers.get(position);
			// A player with an alias is opened by aliasId, any other by userId. Exactly one of the
			// two keys is set.
			if (TextUtils.isEmpty(player.getAliasId())) {
				bundle.putString("userId", player.getUserId());
			} else {
				bundle.putString("aliasId", player.getAliasId());
			}
		} else {
			// A clan's conversation topic has the clan's id.
			bundle.putString("topicId", arrClans.get(position).getClanId());
		}
		ConversationFragment.newInstance(bundle).show(getFragmentManager(), "conversation");
	}

	private static boolean isSuccess(JSONObject response) {
		// With the defaults passed here, a missing status counts as failure and a missing
		// errorCode counts as 0.
		return JSONUtil.getBoolean(response, "status", false) && JSONUtil.getInt(response, "errorCode", 0) == 0;
	}

	/**
	 * Both the list and the search answers hold data.players.
	 */
	private Response.Listener<JSONObject> playersListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get chat players request success");
			TordeRioLog.d(response.toString());

			// Cleared first, so an answer that fails leaves the list empty and the error text
			// shows instead of old rows.
			arrPlayers.clear();
			if (isSuccess(response)) {
				JSONArray jsaPlayers = JSONUtil.getJSONArray(JSONUtil.getJSONObject(response, "data"), "players");
				int length = jsaPlayers.length();
				for (int i = 0; i < length; i++) {
					arrPlayers.add(JSONUtil.parsePlayer(JSONUtil.getJSONObject(jsaPlayers, i)));
				}
				// Set even when rows were found. It only shows while the list is empty.
				txtNoPlayers.setText(daoManager.getStringByKey("no_result", language));
			} else {
				txtNoPlayers.setText(daoManager.getStringByKey("request_error", language));
			}
			playerAdapter.notifyDataSetChanged();
		}
	};

	private Response.ErrorListener playersErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get chat players request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			// An error also empties the list, so the request_error text becomes visible.
			arrPlayers.clear();
			txtNoPlayers.setText(daoManager.getStringByKey("request_error", language));
			playerAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Both the list and the search answers hold data.clans.
	 */
	private Response.Listener<JSONObject> clansListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get chat clans request success");
			TordeRioLog.d(response.toString());

			arrClans.clear();
			if (isSuccess(response)) {
				JSONArray jsaClans = JSONUtil.getJSONArray(JSONUtil.getJSONObject(response, "data"), "clans");
				int length = jsaClans.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoClan = JSONUtil.getJSONObject(jsaClans, i);
					// Missing fields fall back to 0 or an empty string.
					Clan item = new Clan();
					item.setLevel(JSONUtil.getInt(jsoClan, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoClan, "totalMember", 0));
					item.setClanId(JSONUtil.getString(jsoClan, "clanId", ""));
					item.setName(JSONUtil.getString(jsoClan, "name", ""));
					item.setImage(JSONUtil.getString(jsoClan, "image", ""));
					item.setMemberStatus(JSONUtil.getString(jsoClan, "memberStatus", ""));
					arrClans.add(item);
				}
				txtNoClans.setText(daoManager.getStringByKey("no_result", language));
			} else {
				txtNoClans.setText(daoManager.getStringByKey("request_error", language));
			}
			clanAdapter.notifyDataSetChanged();
		}
	};

	private Response.ErrorListener clansErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get chat clans request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			arrClans.clear();
			txtNoClans.setText(daoManager.getStringByKey("request_error", language));
			clanAdapter.notifyDataSetChanged();
		}
	};
}
