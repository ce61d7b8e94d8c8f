/*
 * Builds a RelativeLayout in code holding an 80dp square frame pinned to the bottom centre with a
 * 10dp bottom margin, and a 48dp trash icon centred inside that frame. The icon bitmap comes from
 * a base64 string looked up by image name through DaoManager and decoded by ResourceUtil. Callers
 * reach the frame and icon through the getters to recolor or restyle them.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;

public class TrashView extends RelativeLayout {

	private FrameLayout trashFrame;
	private ImageView trash;

	public TrashView(Context context) {
		super(context);

		//trash container
		trashFrame = new FrameLayout(context);
		// Sizes go through convertDPToPixels so the frame keeps the same physical size across
		// screen densities.
		android.widget.RelativeLayout.LayoutParams trashframeparams = new LayoutParams(Util.convertDPToPixels(context,80), Util.convertDPToPixels(context,80));
		trashframeparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		trashframeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		trashframeparams.bottomMargin=Util.convertDPToPixels(context,10);
		trashFrame.setLayoutParams(trashframeparams);

		//trash icon
		trash = new ImageView(context);
		FrameLayout.LayoutParams trashparams = new FrameLayout.LayoutParams(Util.convertDPToPixels(context,48), Util.convertDPToPixels(context,48));
		trashparams.gravity=Gravity.CENTER;
		trash.setLayoutParams(trashparams);


		String resData=DaoManager.getInstance(context).getImageByName("ic_trash.png");
		trash.setImageBitmap(ResourceUtil.decodeBitmapFromBase64(resData));

		trashFrame.addView(trash);

		addView(trashFrame);
	}

	public FrameLayout getTrashFrame(){
		return trashFrame;
	}

	public ImageView getImageView(){
		return trash;
	}

	public void setFrameBackgroundColor(int color){
		getTrashFrame().setBackgroundColor(color);
	}
}
