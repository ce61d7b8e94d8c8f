/*
 * Builds a voice row on the shared Frame, with one text view giving the length in seconds; tapping
 * it calls play. play builds a fresh MediaPlayer in the item's single player field, prepares it
 * asynchronously and starts it once it is prepared. stop releases the player; it runs before every
 * new playback, on completion and on any error from setDataSource or prepareAsync.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.VoiceMessage;

/**
 * Row showing a voice message's length, e.g. "Voice 5s". A tap plays it from its url (a local file
 * before upload, the server's address after).
 */
public class VoiceMessageItem extends MessageItem {
	private Context context;
	private VoiceMessage message;
	private int color;
	private boolean showDivider;
	private boolean isMine;
	/**
	 * At most one player per item; null when idle.
	 */
	private MediaPlayer player;

	public VoiceMessageItem(Context context, VoiceMessage message, int color, boolean showDivider, boolean isMine) {
		this.context = context;
		this.message = message;
		this.color = color;
		this.showDivider = showDivider;
		this.isMine = isMine;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_VOICE.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			holder.frame = new TextMessageItem.Frame(context);

			holder.textView = new TextView(context);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.textView.setTextColor(0xFF333333);
			holder.frame.bubble.addView(holder.textView);

			convertView = holder.frame.root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.frame.bind(message, color, showDivider, isMine);

		holder.textView.setText("Voice " + message.getLength() + "s");
		// The listener is set on every bind because a recycled text view may still hold another
		// row's listener.
		holder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});

		return convertView;
	}

	/**
	 * Plays the message from the start, stopping this row's earlier playback.
	 */
	private void play() {
		// Releasing first means a second tap restarts from the beginning instead of playing two
		// copies at once.
		stop();

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// prepareAsync returns at once, so playback starts only here, once the source is
				// ready.
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing at the end frees the player's native resources and resets the field to
				// null.
				stop();
			}
		});

		try {
			player.setDataSource(message.getUrl());
			player.prepareAsync();
		} catch (Exception e) {
			// setDataSource throws IOException, IllegalArgumentException or SecurityException
			e.printStackTrace();
			stop();
		}
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public Message getMessage() {
		return message;
	}

	private class ViewHolder {
		TextMessageItem.Frame frame;
		TextView textView;
	}
}
