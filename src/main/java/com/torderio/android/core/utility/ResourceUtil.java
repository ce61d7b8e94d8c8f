/*
 * Image names go to DaoManager, which returns the stored Base64 text. decodeBitmapFromBase64 turns
 * that text into a Bitmap, and setImageBitmap puts the Bitmap in the view.
 */
package com.torderio.android.core.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;

/**
 * Helpers for views built in code and for the SDK's images, which are kept as Base64 PNGs in the
 * local store.
 */
public class ResourceUtil {

	/**
	 * Gives the view a new unique id, so that RelativeLayout rules can name it.
	 */
	public static void setViewId(View view) {
		view.setId(View.generateViewId());
	}

	/**
	 * @return the decoded bitmap, or null for a null or empty string
	 */
	public static Bitmap decodeBitmapFromBase64(String base64) {
		if (TextUtils.isEmpty(base64)) {
			return null;
		}
		// Base64.decode throws IllegalArgumentException on malformed text, and BitmapFactory
		// returns null for bytes it cannot decode.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Shows the stored image of that name in the view.
	 */
	public static void setImageBitmap(ImageView view, DaoManager daoManager, String imageName) {
		// A null or empty stored string gives a null bitmap, which clears the view's image.
		view.setImageBitmap(decodeBitmapFromBase64(daoManager.getImageByName(imageName)));
	}

	public static void setViewBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
