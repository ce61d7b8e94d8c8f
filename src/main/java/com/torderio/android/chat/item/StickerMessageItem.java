/*
 * Builds a sticker row on the shared Frame. Its bubble holds a 96 dp network image and a text
 * view, and each bind shows only one of them. The sticker's image url is looked up by id through
 * ConversationManager's sticker packs and kept on the item. Until a lookup finds it, the row shows
 * the sticker id as text.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;

/**
 * Row showing a sticker's image, found by its id among the cached sticker packs; its id as text while
 * the sticker is unknown.
 */
public class StickerMessageItem extends MessageItem {
	private Context context;
	private StickerMessage message;
	private int color;
	private boolean showDivider;
	private boolean isMine;
	/**
	 * Cached image url. It stays null while the id matches no sticker, so every getView searches
	 * again until one appears.
	 */
	private String stickerUrl;

	/**
	 * @param tag the caller's tag; the row makes no request of its own that would carry it
	 */
	public StickerMessageItem(Context context, StickerMessage message, String tag, int color, boolean showDivider,
			boolean isMine) {
		this.context = context;
		this.message = message;
		this.color = color;
		this.showDivider = showDivider;
		this.isMine = isMine;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_STICKER.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			holder.frame = new TextMessageItem.Frame(context);

			int w96 = DeviceUtil.convertDpToPixel(context, 96);
			holder.imgSticker = new NetworkImageView(context);
			holder.imgSticker.setLayoutParams(new LinearLayout.LayoutParams(w96, w96));

			holder.textView = new TextView(context);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.textView.setTextColor(0xFF333333);

			holder.frame.bubble.addView(holder.imgSticker);
			holder.frame.bubble.addView(holder.textView);

			convertView = holder.frame.root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.frame.bind(message, color, showDivider, isMine);

		// The search walks every pack, so it runs only until a url is found; later binds reuse the
		// cached one.
		if (stickerUrl == null) {
			stickerUrl = findStickerUrl();
		}

		// A null url clears the image view, so a recycled row shows no earlier sticker.
		holder.imgSticker.setImageUrl(stickerUrl, TordeRioVolley.getImageLoader());
		holder.imgSticker.setContentDescription(message.getStickerId());
		holder.imgSticker.setVisibility(stickerUrl != null ? View.VISIBLE : View.GONE);
		// The id is set as text and as description either way; only visibility decides which view
		// shows.
		holder.textView.setText(message.getStickerId());
		holder.textView.setVisibility(stickerUrl != null ? View.GONE : View.VISIBLE);

		return convertView;
	}

	/**
	 * Linear search over every sticker of every pack that returns the image of the first match.
	 * TextUtils.equals also treats two null ids as equal.
	 */
	private String findStickerUrl() {
		for (StickerPack stickerPack : ConversationManager.getInstance(context).getAllStickers()) {
			for (Sticker sticker : stickerPack.getStickers()) {
				if (TextUtils.equals(sticker.getStickerId(), message.getStickerId())) {
					return sticker.getImage();
				}
			}
		}

		return null;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	private class ViewHolder {
		TextMessageItem.Frame frame;
		NetworkImageView imgSticker;
		TextView textView;
	}
}
