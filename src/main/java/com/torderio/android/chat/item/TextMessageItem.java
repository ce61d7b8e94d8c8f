/*
 * Builds a text row and defines Frame, the wrapper that the image, sticker, voice and text rows
 * put their content in. Each getView creates a Frame and its own views only when no recycled view
 * is given, and stores a ViewHolder as the view's tag. It then calls frame.bind on every pass, so
 * the name, colours, margins and send state match the current message. The cast of the tag assumes
 * a recycled view comes from a row of the same view type.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

import de.greenrobot.event.EventBus;

/**
 * Row showing a text message in its text colour. The text "(V)" is a like and shows the like image
 * instead.
 */
public class TextMessageItem extends MessageItem {
	/**
	 * Compared with equals against the whole text, so "(V)" inside a longer message stays plain
	 * text.
	 */
	private static final String LIKE = "(V)";

	private Context context;
	private TextMessage message;
	private int color;
	private boolean showDivider;
	private boolean isMine;
	private DaoManager daoManager;

	public TextMessageItem(Context context, TextMessage message, int color, boolean showDivider, boolean isMine,
			DaoManager daoManager) {
		this.context = context;
		this.message = message;
		this.color = color;
		this.showDivider = showDivider;
		this.isMine = isMine;
		this.daoManager = daoManager;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_TEXT.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			holder.frame = new Frame(context);

			holder.textView = new TextView(context);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			int w28 = DeviceUtil.convertDpToPixel(context, 28);
			holder.imgLike = new ImageView(context);
			holder.imgLike.setLayoutParams(new LinearLayout.LayoutParams(w28, w28));
			// The like image is read from the local store once per created view and reused on
			// every later bind.
			ResourceUtil.setImageBitmap(holder.imgLike, daoManager, "ic_chat_like.png");
			holder.imgLike.setContentDescription("liked");

			holder.frame.bubble.addView(holder.textView);
			holder.frame.bubble.addView(holder.imgLike);

			convertView = holder.frame.root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.frame.bind(message, color, showDivider, isMine);

		// A like hides the text view; its text and colour are left as they were, since the hidden
		// view needs neither.
		if (LIKE.equals(message.getText())) {
			holder.textView.setVisibility(View.GONE);
			holder.imgLike.setVisibility(View.VISIBLE);
		} else {
			holder.textView.setVisibility(View.VISIBLE);
			holder.imgLike.setVisibility(View.GONE);
			holder.textView.setText(message.getText());
			// Every other text sets both its text and its colour anew, so nothing carries over
			// from the recycled row.
			holder.textView.setTextColor(ColorParser.parseColor(message.getTextColor()));
		}

		return convertView;
	}

	@Override
	public Message getMessage() {
		return message;
	}

	private class ViewHolder {
		Frame frame;
		TextView textView;
		ImageView imgLike;
	}

	/**
	 * The part that every message row shares: the sender's name above others' messages where a new
	 * sender starts, a bubble in the row's colour that holds the row's own views, and under one's
	 * own message its state, with "Resend" and "Delete" when sending failed. One's own rows sit on the
	 * right, the others' on the left.
	 */
	static class Frame {
		/**
		 * Package-visible, because rows return root as their view and add their content to bubble.
		 */
		final LinearLayout root;
		final LinearLayout bubble;
		private final Context context;
		private final TextView textName;
		private final LinearLayout layoutState;
		private final TextView textState;
		private final TextView textResend;
		private final TextView textDelete;
		private final GradientDrawable background = new GradientDrawable();

		/**
		 * Builds the fixed tree once: root, then the name, the bubble and the state bar. Nothing
		 * here depends on a message, so the frame can be rebound to any row.
		 */
		Frame(Context context) {
			this.context = context;
			int w2 = DeviceUtil.convertDpToPixel(context, 2);
			int w8 = DeviceUtil.convertDpToPixel(context, 8);

			root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			root.setPadding(w8, w2, w8, w2);

			textName = smallText(context, "8E8E93");
			textName.setPadding(w2, 0, w2, w2);

			bubble = new LinearLayout(context);
			bubble.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Vertical padding is half of w8 plus w2 (integer division). With w8 at 12 px and w2
			// at 3 px, that is 6 + 3 = 9 px.
			bubble.setPadding(w8, w8 / 2 + w2, w8, w8 / 2 + w2);
			background.setCornerRadius(DeviceUtil.convertDpToPixel(context, 12));
			ResourceUtil.setViewBackground(bubble, background);

			layoutState = new LinearLayout(context);
			layoutState.setOrientation(LinearLayout.HORIZONTAL);
			textState = smallText(context, "8E8E93");
			textResend = smallText(context, "1d67f1");
			textResend.setText("Resend");
			textResend.setPadding(w8, 0, 0, 0);
			textDelete = smallText(context, "d81e3d");
			textDelete.setText("Delete");
			textDelete.setPadding(w8, 0, 0, 0);
			layoutState.addView(textState);
			layoutState.addView(textResend);
			layoutState.addView(textDelete);

			root.addView(textName);
			root.addView(bubble);
			root.addView(layoutState, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		private static TextView smallText(Context context, String color) {
			TextView textView = new TextView(context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			textView.setTextColor(ColorParser.parseColor(color));
			return textView;
		}

		/**
		 * Called on every getView, so each value it touches is set on every path. Leaving one out
		 * would let values from a recycled row show through.
		 */
		void bind(final Message message, int color, boolean showDivider, boolean isMine) {
			root.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);

			textName.setText(message.getFromUserName());
			// The name shows only for others' messages, and only where showDivider marks a new
			// sender.
			textName.setVisibility(!isMine && showDivider ? View.VISIBLE : View.GONE);

			// A light fill of the row's colour with a border in it, so any text colour stays readable.
			background.setColor((color & 0x00FFFFFF) | 0x26000000);
			// The stroke uses the colour unchanged, while the fill keeps only its RGB under alpha
			// 0x26. For example, 0xFF1D67F1 fills with 0x261D67F1.
			background.setStroke(DeviceUtil.convertDpToPixel(context, 1), color);
			int w48 = DeviceUtil.convertDpToPixel(context, 48);
			LinearLayout.LayoutParams lpBubble = (LinearLayout.LayoutParams) bubble.getLayoutParams();
			// A 48 dp margin on the far side keeps a bubble from spanning the row. Both margins
			// are set each time because the frame may have served the other side before.
			lpBubble.leftMargin = isMine ? w48 : 0;
			lpBubble.rightMargin = isMine ? 0 : w48;
			bubble.setLayoutParams(lpBubble);

			layoutState.setVisibility(isMine ? View.VISIBLE : View.GONE);
			int status = message.getStatus();
			// Status 1 reads Sending..., and 2 reads Failed and shows Resend and Delete. Any other
			// value reads Sent.
			textState.setText(status == 1 ? "Sending..." : status == 2 ? "Failed" : "Sent");
			textResend.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
			textDelete.setVisibility(status == 2 ? View.VISIBLE : View.GONE);

			// The listeners are replaced on each bind, so a click posts an event for the message
			// bound now and not the one the frame first showed. Subscribers on the default
			// EventBus act on it.
			textResend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Event.ResendMessageEvent(message));
				}
			});
			textDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
				}
			});
		}
	}
}
