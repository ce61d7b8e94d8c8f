/*
 * Builds each row of a clan list in code, with no layout file: a circular avatar, a name above a
 * "Vip level - members" line, a join-state icon on the right and a thin divider. getView creates
 * the RelativeLayout and its children only when no recycled row is passed in. It keeps those
 * children in a ViewHolder attached as the row's tag, then binds the clan at that position on
 * every call. The list given to the constructor is held as is, not copied, so getCount and getItem
 * always reflect its current contents.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.ArrayList;

public class HomeClansAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Clan> arrClan;
	private DaoManager daoManager;

	public HomeClansAdapter(Context context, ArrayList<Clan> data) {
		this.context = context;
		this.arrClan = data;

		// Shared by every row; it supplies the placeholder avatar and both join icons by file
		// name.
		daoManager = DaoManager.getInstance(context);
	}

	@Override
	public int getCount() {
		return arrClan.size();
	}

	@Override
	public Clan getItem(int position) {
		return arrClan.get(position);
	}

	/**
	 * Ids are plain positions, so they change whenever items are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row can be reused, so the whole view tree is built once
		// here; recycled rows skip straight to binding.
		if (convertView == null) {
			int dimenImg = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
			LayoutParams params;
			/**
			 * Image avatar
			 */
			holder.imgAvatar = new CircularNetworkImageView(context);
			// Later layout rules point at this view through getId(), so its id is assigned before
			// any rule is built.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			params = new LayoutParams(dimenImg, dimenImg);
			holder.imgAvatar.setLayoutParams(params);
			// Default and error images decode the same stored avatar picture, so it shows while
			// the URL loads and again if loading fails.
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
			 * Image join
			 */
			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);
			params = new LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			params.setMargins(0, 0, padding, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgJoin.setLayoutParams(params);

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
			// Half the 64 dp avatar height, so the name and the level line below it together fill
			// the avatar's height; at 2 px per dp that is 128 px, split into 64 px per line.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					dimenImg / 2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Bounded on both sides, so a long name stops before the join icon instead of running
			// under it.
			params.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			holder.txtName.setLayoutParams(params);

			/**
			 * Text level
			 */
			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14);
			holder.txtLevel.setTextColor(Color.parseColor("#8e8e93"));

			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					dimenImg / 2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			params.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			params.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(params);

			/**
			 * Dividing line
			 */

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Starting right of the avatar and sitting on its bottom edge, the divider runs under
			// the text column but not under the picture.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(params);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgJoin);
			root.addView(holder.txtName);
			root.addView(holder.txtLevel);
			root.addView(holder.line);

			convertView = root;
			// The holder travels with the view, so a recycled row is rebound without looking up
			// its children again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Clan clanObj = getItem(position);
		
		// TordeRioVolley must already be initialised when rows bind, since the loader is fetched on
		// every call.
		holder.imgAvatar.setImageUrl(clanObj.getImage(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(clanObj.getName());
		// Both placeholders take integers in order, e.g. level 3 with 25 members gives "Vip 3 - 25
		// members".
		holder.txtLevel.setText(String.format("Vip %1$d - %2$d members", clanObj.getLevel(),
				clanObj.getTotalMember()));
		// Both branches set an image because a recycled row may still show the other icon. The
		// status must be non-null, since equals is called on it, and only the exact value "joined"
		// shows the done icon.
		if (clanObj.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_done.png");
		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_add.png");
		}

		return convertView;
	}

	/**
	 * Direct references to one built row's children, created with the row and reused with it.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName, txtLevel;
		private View line;
		private ImageView imgJoin;
	}

}
