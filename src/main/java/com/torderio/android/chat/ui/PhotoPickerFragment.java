/*
 * Reads every image id from the external media store into photoIds once, when the view is built.
 * PhotoAdapter shows those ids in an auto-fitting grid of fixed-size cells. Each cell loads its
 * thumbnail in the background through loadThumbnail, and the cell's tag records which photo it
 * should show, so a recycled cell never shows a late thumbnail meant for another photo.
 */
package com.torderio.android.chat.ui;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.core.utility.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;

/**
 * The device's photos, newest first, in a grid. A tap posts the photo's MediaStore id as a
 * SelectPhotoEvent and closes the dialog. Cells are described "Photo 1", "Photo 2"... in that order.
 */
public class PhotoPickerFragment extends DialogFragment {
	private Context context;
	/**
	 * Filled in onCreateView in descending _ID order; grid positions are indexes into this list.
	 */
	private List<Long> photoIds = new ArrayList<Long>();
	private int cellSize;

	public static PhotoPickerFragment newInstance() {
		return new PhotoPickerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// Each cell is 96dp square; the grid fits as many columns as the width allows and spreads
		// the leftover space between them.
		cellSize = DeviceUtil.convertDpToPixel(context, 96);
		int w4 = DeviceUtil.convertDpToPixel(context, 4);

		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media._ID + " DESC");

		// query answers null when there is no media store to ask
		if (cursor != null) {
			while (cursor.moveToNext()) {
				photoIds.add(cursor.getLong(0));
			}

			cursor.close();
		}

		GridView gridView = new GridView(context);
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setColumnWidth(cellSize);
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_SPACING);
		gridView.setHorizontalSpacing(w4);
		gridView.setVerticalSpacing(w4);
		gridView.setPadding(w4, w4, w4, w4);
		gridView.setAdapter(new PhotoAdapter());

		return gridView;
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 320));
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * Loads the photo's thumbnail off the main thread and shows it if the cell still shows that photo.
	 */
	private void loadThumbnail(final ImageView imgPhoto, final long photoId) {
		final ContentResolver resolver = context.getContentResolver();

		Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return MediaStore.Images.Thumbnails.getThumbnail(resolver, photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
		}).onSuccess(new Continuation<Bitmap, Void>() {
			@Override
			public Void then(Task<Bitmap> task) throws Exception {
				// The cell may have been recycled for another photo while the thumbnail loaded;
				// the tag set in getView tells whether this result still belongs to it.
				if (Long.valueOf(photoId).equals(imgPhoto.getTag())) {
					imgPhoto.setImageBitmap(task.getResult());
				}

				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photoIds.size();
		}

		@Override
		public Long getItem(int position) {
			return photoIds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The MediaStore id also serves as the item id.
			return photoIds.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is always a cell this adapter made earlier, so the cast holds; only new
			// cells get size, scaling and the placeholder colour.
			ImageView imgPhoto = (ImageView) convertView;

			if (imgPhoto == null) {
				imgPhoto = new ImageView(context);
				imgPhoto.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				imgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgPhoto.setBackgroundColor(Color.parseColor("#e8eaf1"));
			}

			final long photoId = photoIds.get(position);
			imgPhoto.setTag(photoId);
			// Clears the recycled cell's old picture, so the placeholder colour shows until the
			// new thumbnail arrives.
			imgPhoto.setImageBitmap(null);
			imgPhoto.setContentDescription("Photo " + (position + 1));
			imgPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new Event.SelectPhotoEvent(photoId));
					dismiss();
				}
			});
			loadThumbnail(imgPhoto, photoId);

			return imgPhoto;
		}
	}
}
