/*
 * Feeds a list of clans into an AdapterView and builds each row in code instead of XML. getView
 * makes a RelativeLayout with a round avatar, a name line, a level-and-members line, a join icon
 * and a divider. It stores those child views in a ViewHolder tag, and a recycled row reuses them
 * by reading that tag. The list is kept by reference, so the caller changes it and then refreshes
 * the adapter. The fallback avatar and the icons come from DaoManager by file name.
 */
package com.torderio.android.chat.adapter;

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

public class SearchClanAdapter extends BaseAdapter {

	/**
	 * Same list object the caller passed in; getCount and getItem read it live, so changes appear
	 * once the adapter is refreshed.
	 */
	private ArrayList<Clan> arrClan;
	private DaoManager daoManager;
	private Context context;

	public SearchClanAdapter(Context context, ArrayList<Clan> data) {
		super();
		this.context = context;
		this.arrClan = data;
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

	@Override
	public long getItemId(int position) {
		// Row ids are only positions, so a row's id changes whenever items are inserted or removed
		// above it.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// A null view means there is no recycled row to reuse, so the whole tree is built;
		// otherwise only the binding after the if/else runs.
		if (view == null) {
			// The avatar is 64 dp square with 8 dp padding on each side, so the visible circle is
			// 48 dp.
			int imgSize = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout layout = new RelativeLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// Ids are assigned before any rule reads getId(); the name, level and divider rules
			// position themselves against these ids and would not resolve without them.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					imgSize, imgSize));
			// The same bundled avatar image is the placeholder while the URL loads and the
			// fallback when the load fails.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);
			LayoutParams imgJoinLp = new RelativeLayout.LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			imgJoinLp.setMargins(0, 0, padding, 0);
			imgJoinLp.addRule(RelativeLayout.CENTER_VERTICAL);
			imgJoinLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgJoin.setLayoutParams(imgJoinLp);

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			// The name and level lines are each imgSize / 2 high, so together they fill the avatar
			// height; if imgSize converts to 128 px, each line is 64 px, and bottom gravity puts
			// the name next to the level line.
			LayoutParams txtNameLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, imgSize / 2);
			txtNameLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// LEFT_OF the join icon keeps a long name from running underneath it.
			txtNameLp.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			holder.txtName.setLayoutParams(txtNameLp);

			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14);
			holder.txtLevel.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams txtLevelLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, imgSize / 2);
			txtLevelLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			txtLevelLp.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			// BELOW the name puts the level line in the lower half beside the avatar.
			txtLevelLp.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(txtLevelLp);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams lineLp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			lineLp.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// The divider runs from the avatar's right edge to the end of the row and shares the
			// avatar's bottom edge, so it starts after the picture.
			lineLp.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lineLp);

			layout.addView(holder.imgAvatar);
			layout.addView(holder.imgJoin);
			layout.addView(holder.txtName);
			layout.addView(holder.txtLevel);
			layout.addView(holder.line);

			view = layout;
			// The holder is kept as the tag so the else branch gets the child views back without
			// any lookup.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// This binding runs for new and recycled rows alike and sets every bound field, so nothing
		// from the row's previous clan stays visible.
		Clan clan = getItem(position);
		holder.imgAvatar.setImageUrl(clan.getImage(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(clan.getName());
		// Example: level 3 with 25 members gives 'Vip 3 - 25 members'.
		holder.txtLevel.setText(String.format("Vip %1$d - %2$d members", clan
				.getLevel(), clan.getTotalMember()));
		// getMemberStatus must not be null because equals is called on it; only the exact string
		// 'joined' shows the done icon, and any other value, including empty, shows the add icon.
		if (clan.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_done.png");
		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_add.png");
		}

		return view;
	}

	/**
	 * Holds the child views built once per row, so rebinding needs no lookup.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgJoin;
		private TextView txtName;
		private TextView txtLevel;
		private View line;
	}
}
