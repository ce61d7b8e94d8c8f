/*
 * Feeds a list of players into an AdapterView, using the same code-built row as the clan adapter:
 * round avatar, bold name, a second line, a follow icon and a divider, cached in a ViewHolder tag
 * for recycled rows. The second line shows a localized 'me' label when the player's id matches the
 * user id stored in preferences, and a follower count otherwise. The follow icon appears only for
 * players with no alias id who are not that stored user, and it switches between the followed and
 * follow images. Localized strings and icons come from DaoManager, keyed by the language read from
 * preferences.
 */
package com.torderio.android.chat.adapter;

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

public class SearchPlayerAdapter extends BaseAdapter {

	private ArrayList<Player> arrPlayer;
	private Context context;
	private DaoManager daoManager;
	/**
	 * Preferences supply both the stored user id that each player is compared against and the
	 * language.
	 */
	private TordeRioPreferences pref;
	/**
	 * Read once at construction, so a language change only shows up in a newly created adapter.
	 */
	private String language;

	public SearchPlayerAdapter(Context context, ArrayList<Player> data) {
		super();
		this.context = context;
		this.arrPlayer = data;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
	}

	@Override
	public int getCount() {
		return arrPlayer.size();
	}

	@Override
	public Player getItem(int position) {
		return arrPlayer.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are only positions and shift when items above a row are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// With no recycled view the full row is built; otherwise the holder is read back from the
		// tag.
		if (view == null) {
			int imgSize = DeviceUtil.convertDpToPixel(context, 64);
			// 64 dp square avatar; with 8 dp padding on each side the visible circle is 48 dp.
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// setViewId runs before any rule reads getId(); the RIGHT_OF, LEFT_OF, BELOW and
			// ALIGN_BOTTOM rules depend on these ids.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					imgSize, imgSize));
			// The same bundled avatar serves as the loading placeholder and as the fallback when
			// the URL fails.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);
			LayoutParams imgFolLp = new RelativeLayout.LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			imgFolLp.setMargins(0, 0, padding, 0);
			imgFolLp.addRule(RelativeLayout.CENTER_VERTICAL);
			// The 48x32 dp follow icon is pinned to the right edge, centered vertically, with a
			// right margin equal to the padding.
			imgFolLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgFollow.setLayoutParams(imgFolLp);

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			// Each text line is imgSize / 2 high, so the two lines fill the avatar height; at 128
			// px, each is 64 px.
			LayoutParams txtNameLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, imgSize / 2);
			txtNameLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			txtNameLp.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			holder.txtName.setLayoutParams(txtNameLp);

			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14);
			holder.txtFollow.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams txtFolLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, imgSize / 2);
			txtFolLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			txtFolLp.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			// BELOW the name puts the follower line in the lower half next to the avatar.
			txtFolLp.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(txtFolLp);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams lineLp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			lineLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// The divider starts at the avatar's right edge and lines up with its bottom.
			lineLp.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lineLp);

			layout.addView(holder.imgAvatar);
			layout.addView(holder.imgFollow);
			layout.addView(holder.txtName);
			layout.addView(holder.txtFollow);
			layout.addView(holder.line);

			view = layout;
			// The tag lets a recycled row recover its child views directly.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Every bound field, including icon visibility, is set on each call, so a recycled row
		// keeps nothing from its previous player.
		Player player = getItem(position);
		holder.imgAvatar.setImageUrl(player.getAvatar(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(player.getName());

		// The player's user id must not be null because equals is called on it; a match means this
		// row is the stored user.
		if (player.getUserId().equals(pref.getUserId())) {
			holder.txtFollow.setText(daoManager.getStringByKey("me", language));
		} else {
			// Example: if the lookup returns 'followers', 120 followers gives '120 followers'.
			holder.txtFollow.setText(player.getTotalFollowers() + " "
					+ daoManager.getStringByKey("followers", language));
		}

		// Both conditions must hold; a player with a non-empty alias id, or the stored user's own
		// row, gets no follow icon.
		if (TextUtils.isEmpty(player.getAliasId())
				&& !player.getUserId().equals(pref.getUserId())) {
			// Visibility is set in both branches because a recycled row may have been hidden for
			// its previous player.
			holder.imgFollow.setVisibility(View.VISIBLE);
			if (player.isFollowed()) {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_followed.png");
			} else {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_follow.png");
			}
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so text laid out LEFT_OF it has
			// the same width in every row.
			holder.imgFollow.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgFollow;
		private TextView txtName;
		private TextView txtFollow;
		private View line;
	}
}
