/*
 * Builds each leaderboard row in code: a rank marker, a circular avatar, the player's full name, a
 * points line and a divider. getView creates the RelativeLayout and its children only when the
 * list passes no recycled row, stores them in a ViewHolder tag, and binds the player at that
 * position on every call. Ranks 1 to 3 show a medal image with the number drawn over it in white.
 * Other ranks hide the image and show a dark "n." label in the same spot. The point unit comes
 * from TordeRioPreferences.
 */
package com.torderio.android.leaderboard.adapter;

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
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

public class BoardDetailAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<BoardPlayer> arrPlayer;
	private TordeRioPreferences pref;
	private DaoManager daoManager;
	
	/**
	 * Used only outside the top three: rank 7 becomes "7.".
	 */
	private static final String FORMAT_RANK = "%1$d.";
	/**
	 * Points, a space, then the unit: 1500 points with unit "U" gives "1500 U".
	 */
	private static final String FORMAT_DETAIL = "%1$d %2$s";
	
	public BoardDetailAdapter(Context context, ArrayList<BoardPlayer> data){
		this.context = context;
		this.arrPlayer = data;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
	}
	@Override
	public int getCount() {
		return arrPlayer.size();
	}

	@Override
	public BoardPlayer getItem(int position) {
		return arrPlayer.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// v starts as the recycled row, if any, and is the view returned in both paths.
		View v = convertView;
		ViewHolder holder;
		if(v == null){
			int dimenIcon = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);
			
			RelativeLayout root = new RelativeLayout(context);
			// Unlike the home lists, the row height wraps its content, which the 64 dp avatar
			// sets.
			root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			LayoutParams params;
			
			holder = new ViewHolder();

			/**
			 * Rank image
			 */
			holder.imgRank = new ImageView(context);
			ResourceUtil.setViewId(holder.imgRank);
			// A 32 dp square with an 8 dp left margin, centred vertically; the rank text uses the
			// same size, margin and centring, so the two overlap exactly.
			params = new LayoutParams(dimenIcon/2, dimenIcon/2);
			params.setMargins(padding, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.imgRank.setLayoutParams(params);
			
			/**
			 * Rank txt
			 */
			holder.txtRank = new TextView(context);
			ResourceUtil.setViewId(holder.txtRank);
			holder.txtRank.setTextSize(13);
			holder.txtRank.setTextColor(Color.WHITE);
			holder.txtRank.setGravity(Gravity.CENTER);
			params = new LayoutParams(dimenIcon/2, dimenIcon/2);
			params.setMargins(padding, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.txtRank.setLayoutParams(params);
			
			/**
			 * Avatar
			 */
			holder.imgAvatar = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			params = new LayoutParams(dimenIcon, dimenIcon);
			// Anchored right of the rank image. Lower ranks make that image INVISIBLE rather than
			// GONE, so the avatar keeps the same position in every row.
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgRank.getId());
			holder.imgAvatar.setLayoutParams(params);
			
			// Default and error images decode the same stored avatar, shown while loading and on
			// failure.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			/**
			 * Name
			 */
			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setGravity(Gravity.BOTTOM);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292F33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(), Typeface.BOLD);
			
			// Fills to the right edge since this row has no button; half the avatar's height, so
			// name and points stack to its full height.
			params = new LayoutParams(LayoutParams.MATCH_PARENT, dimenIcon/2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			holder.txtName.setLayoutParams(params);
			
			/**
			 * Detail
			 */
			holder.txtDetail = new TextView(context);
			ResourceUtil.setViewId(holder.txtDetail);
			holder.txtDetail.setTextSize(14);
			holder.txtDetail.setTextColor(Color.parseColor("#292F33"));
			
			params = new LayoutParams(LayoutParams.MATCH_PARENT, dimenIcon/2);
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			params.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtDetail.setLayoutParams(params);
			
			/**
			 * Line
			 */
			holder.line = new View(context);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			params = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			params.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			holder.line.setLayoutParams(params);
			
			root.addView(holder.imgRank);
			// Added after the rank image, so RelativeLayout draws the number on top of the medal.
			root.addView(holder.txtRank);
			root.addView(holder.imgAvatar);
			root.addView(holder.txtName);
			root.addView(holder.txtDetail);
			root.addView(holder.line);
			
			v = root;
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		BoardPlayer item = arrPlayer.get(position);
		// Every branch sets visibility, text colour and text because rows are recycled. A row that
		// showed rank 1 may be rebound for rank 12 and must drop the medal and the white text.
		if(item.getRank() == 1){
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager, "ic_top1.png");
			holder.txtRank.setTextColor(Color.WHITE);
			// Top ranks show the bare number with no dot, e.g. "1" over the top1 picture.
			holder.txtRank.setText(String.valueOf(item.getRank()));
		}else if(item.getRank() == 2){
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager, "ic_top2.png");
			holder.txtRank.setTextColor(Color.WHITE);
			holder.txtRank.setText(String.valueOf(item.getRank()));
		}else if(item.getRank() == 3){
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager, "ic_top3.png");
			holder.txtRank.setTextColor(Color.WHITE);
			holder.txtRank.setText(String.valueOf(item.getRank()));
		}else {
			// Every rank other than 1, 2 and 3 lands here, zero and negative values included.
			holder.imgRank.setVisibility(View.INVISIBLE);
			holder.txtRank.setTextColor(Color.parseColor("#292F33"));
			holder.txtRank.setText(String.format(FORMAT_RANK, item.getRank()));
		}
		holder.imgAvatar.setImageUrl(item.getAvatar(), TordeRioVolley.getImageLoader());
		holder.txtName.setText(item.getFullName());
		// The unit is read from preferences on each bind, so a changed unit shows on the next
		// rebind.
		holder.txtDetail.setText(String.format(FORMAT_DETAIL, item.getPoint(), pref.getPointUnit()));
		return v;
	}

	/**
	 * References to one built row's children, kept as its tag for reuse.
	 */
	private class ViewHolder{
		private CircularNetworkImageView imgAvatar;
		private ImageView imgRank;
		private TextView txtRank;
		private TextView txtName;
		private TextView txtDetail;
		private View line;
	}
}
