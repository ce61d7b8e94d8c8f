/*
 * Builds each row of a player list in code: a circular avatar, the name, a second line and a
 * follow button on the right, plus a divider. The second line shows a localized "me" label for the
 * signed-in user and a follower count for everyone else. getView creates the RelativeLayout and
 * its children only when no recycled row is passed in, keeps them in a ViewHolder set as the row's
 * tag, and rebinds the player at that position on every call. The signed-in user's id and the
 * display language come from TordeRioPreferences, and labels and button images come from
 * DaoManager.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.ArrayList;

public class HomePlayersAdapter extends BaseAdapter {
	private Context context;
	private DaoManager daoManager;
	private ArrayList<Player> arrUser;
	private TordeRioPreferences pref;
	/**
	 * Read once in the constructor, so rows keep this language until a new adapter is created.
	 */
	private String language;

	public HomePlayersAdapter(Context context, ArrayList<Player> data) {
		this.context = context;
		this.arrUser = data;

		daoManager = DaoManager.getInstance(context);
		// getView compares each player with the signed-in user id read from these preferences.
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
		// Initialised here so the image loader that getView fetches for every row exists before
		// the first row binds.
		TordeRioVolley.init(context);
	}

	@Override
	public int getCount() {
		return arrUser.size();
	}

	@Override
	public Player getItem(int position) {
		return arrUser.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			int dimenImg = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
			LayoutParams params;

			/**
			 * Image Avatar
			 */
			holder.imgAvatar = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			params = new LayoutParams(dimenImg,
					dimenImg);
			holder.imgAvatar.setLayoutParams(params);
			// Default and error images decode the same stored avatar, shown while the URL loads
			// and when it fails.
			holder.imgAvatar
					.setDefaultImageResId(ResourceUtil
							.decodeBitmapFromBase64(daoManager.getImageByName(
									"com_torderio_default_avatar.png")
									.toString()));
			holder.imgAvatar
					.setErrorImageResId(ResourceUtil
							.decodeBitmapFromBase64(daoManager.getImageByName(
									"com_torderio_default_avatar.png")
									.toString()));

			/**
			 * Image follow
			 */
			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);
			params = new LayoutParams(DeviceUtil
					.convertDpToPixel(context, 48), DeviceUtil
					.convertDpToPixel(context, 32));
			params.setMargins(0, 0, padding, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgFollow.setLayoutParams(params);

			/**
			 * Text name
			 */
			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			// Half the avatar height with bottom gravity, so the name sits on the upper half's
			// baseline and the follow line fills the lower half.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					dimenImg / 2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Bounded by the follow button, so long names never run under it.
			params.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			holder.txtName.setLayoutParams(params);

			/**
			 * Text follow
			 */
			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14);
			holder.txtFollow.setTextColor(Color.parseColor("#8e8e93"));

			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					dimenImg / 2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			params.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			params.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(params);

			/**
			 * Line
			 */
			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(params);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgFollow);
			root.addView(holder.txtName);
			root.addView(holder.txtFollow);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Player userObj = getItem(position);
		holder.imgAvatar.setImageUrl(userObj.getAvatar(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(userObj.getName());
		// equals is called on the player's id, so it must be non-null; a match marks the signed-in
		// user's own row.
		if (userObj.getUserId().equals(pref.getUserId())) {
			holder.txtFollow.setText(daoManager.getStringByKey("me", language));
		} else {
			// The count, a space, then the localized word: 12 followers gives "12 " followed by
			// the "followers" string for the current language.
			holder.txtFollow.setText(userObj.getTotalFollowers() + " "
					+ daoManager.getStringByKey("followers", language));
		}

		// A non-empty alias id or the user's own row hides the button. INVISIBLE rather than GONE
		// keeps its space, so the text column has the same width in every row.
		if (!TextUtils.isEmpty(userObj.getAliasId())
				|| userObj.getUserId().equals(pref.getUserId())) {
			holder.imgFollow.setVisibility(View.INVISIBLE);
		} else {
			// Visibility is restored here because a recycled row may have had the button hidden.
			holder.imgFollow.setVisibility(View.VISIBLE);
			// The picture follows the player's followed flag each time the row binds.
			if(userObj.isFollowed()){
				ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_followed.png");
			}else{
				ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_follow.png");
			}
		}
		return convertView;
	}

	/**
	 * Direct references to one built row's children, reused whenever that row is recycled.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName, txtFollow;
		private ImageView imgFollow;
		private View line;
	}
}
