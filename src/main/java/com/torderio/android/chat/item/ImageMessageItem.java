/*
 * Builds a photo row on the shared Frame. The bubble holds two image views: one for a local bitmap
 * and one fed through Volley's image loader. getView creates the views only when no recycled row
 * is given. It then binds the frame on every pass, sizes both image views and shows exactly one of
 * them.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;

/**
 * Row showing a photo: the picked bitmap while it is being sent, else the image at its url. The size
 * follows the photo's width and height, scaled down to fit a square of MAX_SIZE_DP.
 */
public class ImageMessageItem extends MessageItem {
	private static final int MAX_SIZE_DP = 160;

	private Context context;
	private ImageMessage message;
	private int color;
	private boolean showDivider;
	private boolean isMine;

	public ImageMessageItem(Context context, ImageMessage message, int color, boolean showDivider, boolean isMine) {
		this.context = context;
		this.message = message;
		this.color = color;
		this.showDivider = showDivider;
		this.isMine = isMine;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_IMAGE.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			holder.frame = new TextMessageItem.Frame(context);

			holder.imgLocal = new ImageView(context);
			holder.imgLocal.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imgLocal.setContentDescription("Photo");
			holder.imgRemote = new NetworkImageView(context);
			holder.imgRemote.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imgRemote.setContentDescription("Photo");

			holder.frame.bubble.addView(holder.imgLocal);
			holder.frame.bubble.addView(holder.imgRemote);

			convertView = holder.frame.root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.frame.bind(message, color, showDivider, isMine);

		// Every dimension below is in pixels, so the dp limit is converted first.
		int max = DeviceUtil.convertDpToPixel(context, MAX_SIZE_DP);
		int width = message.getWidth();
		int height = message.getHeight();

		// When the photo's size is unknown or invalid, it gets the full square, max by max.
		if (width <= 0 || height <= 0) {
			width = max;
			height = max;
		} else if (width > max || height > max) {
			float scale = (float) max / Math.max(width, height);
			width = Math.round(width * scale);
			height = Math.round(height * scale);
		}

		// Both views get the size, because a recycled row may switch from the local view to the
		// remote one.
		holder.imgLocal.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		holder.imgRemote.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		if (message.getLocalBitmap() != null) {
			holder.imgLocal.setImageBitmap(message.getLocalBitmap());
			holder.imgLocal.setVisibility(View.VISIBLE);
			// A null url clears the hidden remote view, so it does not keep or load the picture of
			// the row this view showed before.
			holder.imgRemote.setImageUrl(null, TordeRioVolley.getImageLoader());
			holder.imgRemote.setVisibility(View.GONE);
		} else {
			// Dropping the bitmap keeps a recycled view from holding the previous row's picture.
			holder.imgLocal.setImageBitmap(null);
			holder.imgLocal.setVisibility(View.GONE);
			holder.imgRemote.setImageUrl(message.getUrl(), TordeRioVolley.getImageLoader());
			holder.imgRemote.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	private class ViewHolder {
		TextMessageItem.Frame frame;
		ImageView imgLocal;
		NetworkImageView imgRemote;
	}
}
