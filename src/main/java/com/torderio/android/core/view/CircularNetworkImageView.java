/*
 * Draws a Volley NetworkImageView clipped to a circle, and lets its placeholder and error images
 * be Bitmaps instead of resource ids. Each Bitmap setter keeps the bitmap and gives the superclass
 * a negative id. When the superclass later shows that id through setImageResource, the override
 * puts the kept bitmap in its place. onDraw rebuilds a circular clip inside the padding on every
 * frame, then runs the normal draw inside it.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView drawn as a circle. The default and error images are Bitmaps, since the
 * SDK's images come from the store, not from resources.
 */
public class CircularNetworkImageView extends NetworkImageView {

	// NetworkImageView shows its default and error images through setImageResource(id) when the id
	// is not 0; these ids stand for the bitmaps below.
	private static final int DEFAULT_IMAGE = -1;
	private static final int ERROR_IMAGE = -2;

	private Bitmap defaultImage;
	private Bitmap errorImage;
	/**
	 * The path is reused across frames so onDraw allocates nothing; it is reset before each use.
	 */
	private final Path clip = new Path();

	public CircularNetworkImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// clipPath needs a software layer before API 18
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * The image shown while there is no image (no url, or not loaded yet).
	 */
	public void setDefaultImageResId(Bitmap bitmap) {
		defaultImage = bitmap;
		super.setDefaultImageResId(DEFAULT_IMAGE);
	}

	/**
	 * The image shown when loading fails.
	 */
	public void setErrorImageResId(Bitmap bitmap) {
		errorImage = bitmap;
		super.setErrorImageResId(ERROR_IMAGE);
	}

	@Override
	public void setImageResource(int resId) {
		// Only the two ids set above are swapped for bitmaps; any other id takes the normal
		// resource path.
		if (resId == DEFAULT_IMAGE) {
			setImageBitmap(defaultImage);
		} else if (resId == ERROR_IMAGE) {
			setImageBitmap(errorImage);
		} else {
			super.setImageResource(resId);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		clip.reset();
		// The circle is centred in the area inside the padding, and its radius is half the shorter
		// side; for example, a 100x60 area with no padding gives centre (50, 30) and radius 30.
		clip.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
