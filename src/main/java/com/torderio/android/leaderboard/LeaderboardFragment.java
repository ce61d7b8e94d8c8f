/*
 * Lists the game's leaderboards by name. onCreateView builds a title and a frame holding the list,
 * its empty text and a spinner. onViewCreated clears the boards and asks for them again, and the
 * response listener fills arrBoards from the data's boards array. Tapping a row replaces this
 * fragment in its container with BoardDetailFragment for that board, on the back stack. All
 * requests carry TAG, so onDestroyView cancels those still pending.
 */
package com.torderio.android.leaderboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * The game's leaderboards, one row per board; a board opens its players by rank.
 */
public class LeaderboardFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = LeaderboardFragment.class.getSimpleName();

	private static final String COLOR_TITLE = "#c7c7cc";
	private static final String COLOR_TEXT = "#292f33";

	private ProgressBar loading;
	private TextView txtEmpty;
	/**
	 * Created with the fragment, so it outlives a rebuilt view; onViewCreated clears it before
	 * asking again.
	 */
	private ArrayList<Board> arrBoards = new ArrayList<Board>();
	private ArrayAdapter<Board> adapter;

	/**
	 * One board from the response; each field is "" when the key is missing.
	 */
	private static class Board {
		private String boardId;
		private String name;
		private String pointUnit;
	}

	public static LeaderboardFragment newInstance() {
		return new LeaderboardFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int w8 = DeviceUtil.convertDpToPixel(context, 8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		TextView txtTitle = new TextView(context);
		txtTitle.setText(daoManager.getStringByKey("leaderboard", language));
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setPadding(w8, w8, w8, w8);
		root.addView(txtTitle);

		FrameLayout frame = new FrameLayout(context);

		ListView lv = new ListView(context);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(this);
		// The resource id 0 is never used, because getView is overridden and builds each row
		// itself.
		adapter = new ArrayAdapter<Board>(context, 0, arrBoards) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows handed back for reuse are always TextViews made below, so the cast holds.
				TextView row = (TextView) convertView;
				if (row == null) {
					row = new TextView(context);
					row.setTextSize(16);
					row.setTextColor(Color.parseColor(COLOR_TEXT));
					row.setPadding(w8 * 2, w8 * 2, w8 * 2, w8 * 2);
				}
				// A board without a name gives a blank row.
				row.setText(getItem(position).name);
				return row;
			}
		};
		lv.setAdapter(adapter);
		frame.addView(lv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		txtEmpty = new TextView(context);
		txtEmpty.setTextSize(14);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		frame.addView(txtEmpty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);

		// The spinner shows from creation until either listener hides it.
		loading = new ProgressBar(context);
		loading.setIndeterminate(true);
		int w24 = DeviceUtil.convertDpToPixel(context, 24);
		frame.addView(loading, new FrameLayout.LayoutParams(w24, w24, Gravity.CENTER));

		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Coming back from a board rebuilds the view; the boards are asked for again.
		arrBoards.clear();
		ws.getListBoards(TAG, boardsListener, boardsErrorListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ws.cancelRequests(TAG);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes arrBoards directly, because the list has no header rows.
		Board board = arrBoards.get(position);
		// getId() is the container this fragment was put in; back returns here.
		getFragmentManager().beginTransaction()
				.replace(getId(), BoardDetailFragment.newInstance(board.boardId, board.name, board.pointUnit))
				.addToBackStack(null)
				.commit();
	}

	private Response.Listener<JSONObject> boardsListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get boards request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			// A missing status counts as failure and shows the request error text.
			if (JSONUtil.getBoolean(response, "status", false) && JSONUtil.getInt(response, "errorCode", 0) == 0) {
				JSONArray jsaBoards = JSONUtil.getJSONArray(JSONUtil.getJSONObject(response, "data"), "boards");
				int length = jsaBoards.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoBoard = JSONUtil.getJSONObject(jsaBoards, i);
					Board board = new Board();
					board.boardId = JSONUtil.getString(jsoBoard, "boardId", "");
					board.name = JSONUtil.getString(jsoBoard, "name", "");
					board.pointUnit = JSONUtil.getString(jsoBoard, "pointUnit", "");
					arrBoards.add(board);
				}
				// The no-result text shows only if no boards were added.
				txtEmpty.setText(daoManager.getStringByKey("no_result", language));
			} else {
				txtEmpty.setText(daoManager.getStringByKey("request_error", language));
			}
			// The adapter is notified in both branches, so the rows and the empty view refresh.
			adapter.notifyDataSetChanged();
		}
	};

	private Response.ErrorListener boardsErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get boards request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			loading.setVisibility(View.GONE);
			// The spinner is hidden on error too, so the error text is not covered.
			txtEmpty.setText(daoManager.getStringByKey("request_error", language));
		}
	};
}
