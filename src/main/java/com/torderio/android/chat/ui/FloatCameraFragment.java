/*
 * Shows a camera preview in a dialog and turns one tap on Take into a stored photo. The camera is
 * opened in onResume and released in onPause, while the preview surface arrives through the
 * SurfaceHolder callback; both sides call startPreview, and it starts only when both are ready.
 * takePicture hands the JPEG bytes to pictureCallback. That callback decodes them and inserts them
 * into the media store on a background thread, then, on the UI thread, posts the new image's id
 * and dismisses the dialog.
 */
package com.torderio.android.chat.ui;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.core.utility.DeviceUtil;

import java.io.IOException;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;

/**
 * A camera preview with a "Take" control. The photo taken is stored in the media store, its id is
 * posted as a SelectPhotoEvent, and the dialog closes.
 */
public class FloatCameraFragment extends DialogFragment {
	/**
	 * Argument key, read in onResume each time the camera is opened again.
	 */
	private static final String USE_FRONT_CAMERA = "useFrontCamera";

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private TextView textTake;

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			startPreview();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared so that a later startPreview does nothing until a new surface exists; the
			// camera itself stays open until onPause.
			surfaceHolder = null;

			if (camera != null) {
				camera.stopPreview();
			}
		}
	};

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera c) {
			// The resolver is fetched here, so the background callable needs no access to the
			// fragment.
			final ContentResolver resolver = getActivity().getContentResolver();

			Task.callInBackground(new Callable<String>() {
				@Override
				public String call() throws Exception {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// insertImage returns the new image's content URI as a string; its last path
					// segment is the id that parseId reads below, so a URI ending in /media/42
					// gives 42.
					return MediaStore.Images.Media.insertImage(resolver, bitmap, "photo", null);
				}
			}).continueWith(new Continuation<String, Void>() {
				@Override
				public Void then(Task<String> task) throws Exception {
					// insertImage answers null when the photo could not be stored
					if (task.getResult() != null) {
						EventBus.getDefault().post(new Event.SelectPhotoEvent(ContentUris.parseId(Uri.parse(task.getResult()))));
					}

					// Dismissed whether or not the photo was stored, so a failed save just closes
					// the dialog.
					dismiss();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	};

	public static FloatCameraFragment newInstance(boolean useFrontCamera) {
		FloatCameraFragment fragment = new FloatCameraFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(USE_FRONT_CAMERA, useFrontCamera);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		root.setBackgroundColor(Color.BLACK);

		SurfaceView surfaceView = new SurfaceView(getActivity());
		surfaceView.getHolder().addCallback(surfaceCallback);
		root.addView(surfaceView);

		int w8 = DeviceUtil.convertDpToPixel(getActivity(), 8);
		textTake = new TextView(getActivity());
		FrameLayout.LayoutParams lpTake = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lpTake.bottomMargin = w8 * 2;
		textTake.setLayoutParams(lpTake);
		textTake.setPadding(w8 * 2, w8, w8 * 2, w8);
		textTake.setText("Take");
		textTake.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textTake.setTextColor(Color.WHITE);
		textTake.setBackgroundColor(Color.parseColor("#881d67f1"));
		textTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before takePicture so a second tap cannot start another capture while
				// one is running; it is never enabled again, since the dialog closes after the
				// picture.
				textTake.setEnabled(false);
				camera.takePicture(null, null, pictureCallback);
			}
		});
		root.addView(textTake);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Width fills the screen and height is fixed at 360dp, converted to this device's pixels.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(getActivity(), 360));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the release in onPause, so the camera is held only while the fragment is
		// resumed.
		camera = Camera.open(findCameraId(getArguments().getBoolean(USE_FRONT_CAMERA)));
		startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop, release, then set to null: the null keeps surfaceDestroyed and startPreview from
		// using a released camera.
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * The first camera facing the asked way, else the first camera.
	 */
	private int findCameraId(boolean useFrontCamera) {
		int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();

		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);

			if (info.facing == facing) {
				return i;
			}
		}

		// Reached when no camera faces the asked way, for example a device with only a back camera
		// when useFrontCamera is true; camera 0 is used then.
		return 0;
	}

	/**
	 * Starts the preview once both the camera is open and the surface exists, whichever comes last.
	 */
	private void startPreview() {
		if (camera != null && surfaceHolder != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
