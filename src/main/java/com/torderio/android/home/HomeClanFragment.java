/*
 * Shows a paged list of clans under a tappable header that posts a CreateNewClan event on the
 * EventBus. onCreateView builds the views in code with the spinner shown and the title and list
 * hidden; onViewCreated attaches the adapter and requests the first page. Each successful response
 * appends parsed Clan items to the list the adapter wraps and stores count and cursor in inherited
 * fields, which onLoadMore reads to decide whether to fetch again. Tapping a clan opens a deep
 * link in the companion app when it is installed, otherwise the website.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.entity.Clan;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapter.HomeClansAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeClanFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnLoadMoreListener.LoadMoreListener {
	
	private static final String COLOR_TITLE = "#c7c7cc";

	/**
	 * Clans requested per call; onLoadMore compares it with the last page's count to detect the
	 * end.
	 */
	private static final int PAGE_SIZE = 10;
	
	private static final String TOTAL = "total";
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";
	private static final String CURSOR = "cursor";
	private static final String DATA = "data";

	private static final String TAG = HomeClanFragment.class.getSimpleName();
	
	private ProgressBar loading;
	private TextView txtTitle;
	private ListView lv;
	private HomeClansAdapter adapter;
	private View header;

	private ArrayList<Clan> arrClans;

	public static HomeClanFragment newInstance() {
		return new HomeClanFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// context, daoManager, language, ws, pref, cursor and count are not declared here and come
		// from BaseHomeFragment.
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		// The spinner starts visible while the title and list start invisible, until the first
		// response or error swaps them.
		loading.setVisibility(View.VISIBLE);
		
		txtTitle = new TextView(context);
		// An id is required so the list can be placed BELOW the title by rule.
		ResourceUtil.setViewId(txtTitle);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setGravity(Gravity.CENTER_VERTICAL);
		// INVISIBLE still reserves the 36dp height, so the list below does not shift when the
		// title appears.
		txtTitle.setVisibility(View.INVISIBLE);
		txtTitle.setPadding(DeviceUtil.convertDpToPixel(context, 8), 0, 0, 0);
		txtTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 36)));
		
		header = getHeaderView(daoManager.getStringByKey("create_new_clan", language));
		header.setClickable(true);
		header.setOnClickListener(this);
		
		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(0);
		// With a header added, the parent's getItemAtPosition goes through a header-aware adapter,
		// so onItemClick gets clans without a manual offset.
		lv.addHeaderView(header);
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpLv.addRule(RelativeLayout.BELOW, txtTitle.getId());
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);
		// Passes this as the callback so scrolling can trigger onLoadMore.
		lv.setOnScrollListener(new OnLoadMoreListener(this));
		
		root.addView(loading);
		root.addView(txtTitle);
		root.addView(lv);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter wraps this same list object, so responses add to it and then only notify the
		// adapter.
		arrClans = new ArrayList<Clan>();
		adapter = new HomeClansAdapter(context, arrClans);
		lv.setAdapter(adapter);
		
		// The first page uses the inherited cursor; each response then overwrites it for the next
		// page.
		ws.getGameClans(TAG, PAGE_SIZE, cursor, getClanListener, getClanErrorListener);
	}
	
	private Response.Listener<JSONObject> getClanListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get clans request success");
			TordeRioLog.d(response.toString());
			
			// The views are revealed on any reply, even one with a failed status, so the spinner
			// does not stay up.
			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			
			final boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
				
			// A false status or a nonzero errorCode leaves the list as it was, with no empty-state
			// message.
			if (status && errorCode == 0) {
				
				final JSONObject jsoData = JSONUtil.getJSONObject(response, DATA);
				final String total = JSONUtil.getString(jsoData, TOTAL, "0");
				// count and cursor replace the previous page's values; a missing field yields 0 or
				// empty, which stops onLoadMore from paging.
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, CURSOR, "");
				
				final JSONArray jsaClan = JSONUtil.getJSONArray(jsoData, "clans");
				int length = jsaClan.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject jsoClan = JSONUtil.getJSONObject(jsaClan, i);
					Clan item = new Clan();
					// Missing fields fall back to 0 or an empty string, so a partial clan is still
					// added.
					item.setLevel(JSONUtil.getInt(jsoClan, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoClan, "totalMember", 0));
					item.setTotalPost(JSONUtil.getInt(jsoClan, "totalPost", 0));
					item.setTotalComment(JSONUtil.getInt(jsoClan, "totalComment", 0));
					item.setTotalTip(JSONUtil.getInt(jsoClan, "totalTip", 0));
					item.setClanId(JSONUtil.getString(jsoClan, "clanId", ""));
					item.setName(JSONUtil.getString(jsoClan, "name", ""));
					item.setImage(JSONUtil.getString(jsoClan, "image", ""));
					item.setCover(JSONUtil.getString(jsoClan, "cover", ""));
					item.setStatus(JSONUtil.getString(jsoClan, "status", ""));
					item.setMemberStatus(JSONUtil.getString(jsoClan, "memberStatus", ""));
					item.setRole(JSONUtil.getString(jsoClan, "role", ""));
					item.setTimeCreate(JSONUtil.getString(jsoClan, "timestamp", ""));
					arrClans.add(item);
				}
				
				// Checks the whole accumulated list, so an empty later page does not replace clans
				// already shown: a first page of 10 followed by a page of 0 keeps 10 rows.
				if (arrClans.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("not_joined_any_clan", language));
				} else {
					// The title uses the server's total, not the list size; with total "23" and 10
					// loaded, it shows 23 followed by the localized word.
					txtTitle.setText(total + " " + daoManager.getStringByKey("clans", language));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private Response.ErrorListener getClanErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get clans request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			
			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			
			// The same empty-state message is applied whether the failing request was the first
			// page or a later one.
			setEmptyList(lv, daoManager.getStringByKey("request_error", language));
		}
	};

	@Override
	public void onClick(View v) {
		// The header is matched by reference to the view created in onCreateView.
		if (v == header) {
			EventBus.getDefault().post(new TordeRioEvent.CreateNewClan());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			final Clan clan = (Clan) parent.getItemAtPosition(position);
			try {
				// Uri.encode percent-encodes each value so spaces or ampersands cannot split the
				// query; a clan named "A&B" becomes clanName=A%26B.
				String clanUri = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
						Uri.encode(clan.getClanId()),
						Uri.encode(clan.getName()),
						Uri.encode(Util.getApiKey(context)),
						Uri.encode(pref.getUserId()));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(clanUri));
				intent.setPackage("com.appota.torderio");
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// When the companion app is missing, the tap sends the user to the website instead of
			// the clan.
			Util.goToTordeRioWeb(context);
		}
	}

	@Override
	public void onLoadMore() {
		// A full page of 10 with a next cursor means more may remain, and a shorter page or an
		// empty cursor ends paging. For example, pages of 10, 10 and 4 stop after the third request.
		if (count == PAGE_SIZE && !TextUtils.isEmpty(cursor)) {
			// The same listeners handle this page, appending its clans to arrClans and updating
			// count and cursor again.
			ws.getGameClans(TAG, PAGE_SIZE, cursor, getClanListener, getClanErrorListener);
		}
	}
}
