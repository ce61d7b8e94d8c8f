/*
 * Fills a scrolling list of sticker packs inside a dialog at the bottom of the screen. When the
 * local cache in ConversationManager is empty, it asks the web service once. A successful answer
 * is parsed into StickerPack objects, saved with packs first and then each pack's stickers under
 * its pack id, and shown, so the next opening reads the cache. A failed or rejected answer leaves
 * the list empty and is only logged. Volley's NetworkImageView loads each sticker image from its
 * url.
 */
package com.torderio.android.chat.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The user's sticker packs, from the local cache, or fetched once and cached when the cache is empty.
 * A tap on a sticker posts its id as a StickerClickEvent and closes the dialog.
 */
public class StickerHolderFragment extends DialogFragment {
	private static final String TAG = StickerHolderFragment.class.getSimpleName();

	private Context context;
	private ConversationManager conversationManager;
	private LinearLayout layoutPacks;

	/**
	 * Runs after the network answer; it uses context and conversationManager, which onCreateView
	 * sets before the request is sent.
	 */
	private Response.Listener<JSONObject> myStickersListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// Both status true and errorCode 0 are required; any other answer is ignored, and
				// nothing is saved or shown.
				if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
					List<StickerPack> stickerPacks = parseStickerPacks(response.getJSONObject("data").getJSONArray("packs"));
					// Packs are saved before their stickers, and each sticker list is saved with
					// its pack's id, so pack "p1" with three stickers saves one pack and three
					// stickers under "p1".
					conversationManager.saveStickerPacks(stickerPacks);

					for (StickerPack stickerPack : stickerPacks) {
						conversationManager.saveStickers(stickerPack.getStickers(), stickerPack.getStickerPackId());
					}

					showStickerPacks(stickerPacks);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener myStickersErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get my stickers error");
			error.printStackTrace();
		}
	};

	public static StickerHolderFragment newInstance(Bundle bundle) {
		StickerHolderFragment fragment = new StickerHolderFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		conversationManager = ConversationManager.getInstance(context);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);

		layoutPacks = new LinearLayout(context);
		layoutPacks.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layoutPacks);

		// An empty cache starts the fetch; a non-empty one is shown at once, and no request is
		// made.
		List<StickerPack> stickerPacks = conversationManager.getAllStickers();

		if (stickerPacks.isEmpty()) {
			TordeRioWS.getInstance().initialize(context).getMyStickers(TAG, myStickersListener, myStickersErrorListener);
		} else {
			showStickerPacks(stickerPacks);
		}

		return scrollView;
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 280));
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * Reads the answer's data.packs[{stickerPackId, name, image, stickers[{stickerId, image}]}].
	 */
	private List<StickerPack> parseStickerPacks(JSONArray packs) throws JSONException {
		List<StickerPack> stickerPacks = new ArrayList<StickerPack>();

		for (int i = 0; i < packs.length(); i++) {
			JSONObject pack = packs.getJSONObject(i);
			StickerPack stickerPack = new StickerPack();
			stickerPack.setStickerPackId(pack.getString("stickerPackId"));
			stickerPack.setName(pack.getString("name"));
			stickerPack.setImage(pack.getString("image"));

			List<Sticker> stickerList = new ArrayList<Sticker>();
			JSONArray stickers = pack.getJSONArray("stickers");

			for (int j = 0; j < stickers.length(); j++) {
				Sticker sticker = new Sticker();
				sticker.setStickerId(stickers.getJSONObject(j).getString("stickerId"));
				sticker.setImage(stickers.getJSONObject(j).getString("image"));
				stickerList.add(sticker);
			}

			stickerPack.setStickers(stickerList);
			stickerPacks.add(stickerPack);
		}

		return stickerPacks;
	}

	/**
	 * Each pack shows its name over its stickers, as many to a line as the screen's width holds.
	 */
	private void showStickerPacks(List<StickerPack> stickerPacks) {
		int w64 = DeviceUtil.convertDpToPixel(context, 64);
		int w4 = DeviceUtil.convertDpToPixel(context, 4);
		// Stickers per line are the screen width divided by one sticker plus its two side margins;
		// with w64 at 192px and w4 at 12px on a 1080px screen, 1080 / (192 + 24) = 5.
		int perLine = context.getResources().getDisplayMetrics().widthPixels / (w64 + 2 * w4);

		for (StickerPack stickerPack : stickerPacks) {
			TextView textName = new TextView(context);
			textName.setText(stickerPack.getName());
			textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textName.setTextColor(ColorParser.parseColor("8E8E93"));
			textName.setPadding(w4 * 2, w4 * 2, w4 * 2, 0);
			layoutPacks.addView(textName);

			LinearLayout line = null;
			List<Sticker> stickers = stickerPack.getStickers();

			for (int i = 0; i < stickers.size(); i++) {
				// A new horizontal line starts at every multiple of perLine, so with 5 per line,
				// stickers 0, 5 and 10 each open a line; i = 0 always opens one, so line is set
				// before first use.
				if (i % perLine == 0) {
					line = new LinearLayout(context);
					line.setOrientation(LinearLayout.HORIZONTAL);
					layoutPacks.addView(line);
				}

				// Copied into a final local so that each click listener posts its own sticker's
				// id.
				final String stickerId = stickers.get(i).getStickerId();
				NetworkImageView imgSticker = new NetworkImageView(context);
				LinearLayout.LayoutParams lpSticker = new LinearLayout.LayoutParams(w64, w64);
				lpSticker.setMargins(w4, w4, w4, w4);
				imgSticker.setLayoutParams(lpSticker);
				imgSticker.setImageUrl(stickers.get(i).getImage(), TordeRioVolley.getImageLoader());
				imgSticker.setContentDescription(stickerId);
				imgSticker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new Event.StickerClickEvent(stickerId));
						dismiss();
					}
				});
				line.addView(imgSticker);
			}
		}
	}
}
