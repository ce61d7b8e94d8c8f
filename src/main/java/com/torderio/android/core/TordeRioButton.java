/*
 * A full-screen overlay holds the trash view, hidden until a drag, and a vertical menu with the
 * round main button above a hidden column of sub-buttons. commit adds the overlay to the
 * activity's content, and setPosition moves the menu by its margins. On the main button, a short
 * press passes through as a click, while a move past the touch slop drags the menu. A drop over
 * the trash frame hides the overlay and registers an accelerometer listener, which show removes
 * again.
 */
package com.torderio.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.TrashView;

/**
 * The floating button over the game's content. A tap on the main button opens or closes the
 * sub-buttons. When draggable, the button can be moved; while it moves a trash shows, and a drop
 * on the trash hides the button until the device is shaken.
 */
public class TordeRioButton extends FrameLayout implements View.OnClickListener, View.OnTouchListener, SensorEventListener {

	/** A shake: acceleration above this many times gravity. */
	private static final float SHAKE_THRESHOLD = 2.5f;

	private static final String COLOR_BUTTON = "#2f8fd8";
	/**
	 * parseColor reads #AARRGGBB, so this hover tint is partly transparent.
	 */
	private static final String COLOR_TRASH_HOVER = "#66ff3b30";

	private Activity activity;
	private LinearLayout menu;
	private TextView mainButton;
	private LinearLayout subButtons;
	private TrashView trashView;
	private SensorManager sensorManager;

	/**
	 * While false, onTouch returns false at once and the main button acts as a plain button.
	 */
	private boolean draggable = false;
	private boolean dragging = false;
	private int touchSlop;
	/**
	 * The press's raw screen coordinates, and the menu margins at that moment, are the base from
	 * which each move is applied as an offset.
	 */
	private float downX;
	private float downY;
	private int startLeft;
	private int startTop;

	public TordeRioButton(Activity activity) {
		super(activity);
		this.activity = activity;
		int w8 = DeviceUtil.convertDpToPixel(activity, 8);
		int w56 = DeviceUtil.convertDpToPixel(activity, 56);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		trashView = new TrashView(activity);
		trashView.setVisibility(GONE);
		addView(trashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mainButton = new TextView(activity);
		mainButton.setText("TR");
		mainButton.setContentDescription("TordeRio");
		mainButton.setTextSize(16);
		mainButton.setTypeface(mainButton.getTypeface(), Typeface.BOLD);
		mainButton.setTextColor(Color.WHITE);
		mainButton.setGravity(Gravity.CENTER);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(Color.parseColor(COLOR_BUTTON));
		ResourceUtil.setViewBackground(mainButton, circle);
		mainButton.setClickable(true);
		mainButton.setOnClickListener(this);
		mainButton.setOnTouchListener(this);

		subButtons = new LinearLayout(activity);
		subButtons.setOrientation(LinearLayout.VERTICAL);
		subButtons.setVisibility(GONE);

		menu = new LinearLayout(activity);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.addView(mainButton, new LinearLayout.LayoutParams(w56, w56));
		menu.addView(subButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout.LayoutParams lpMenu = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		lpMenu.leftMargin = w8;
		// The menu starts 8 dp from the left and 80 dp from the top.
		lpMenu.topMargin = w8 * 10;
		addView(menu, lpMenu);
	}

	public void addSubButton(TordeRioSubButton button) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = DeviceUtil.convertDpToPixel(activity, 4);
		subButtons.addView(button, lp);
	}

	/**
	 * Puts the button over the activity's content and shows it.
	 */
	public void commit() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The overlay fills the content so the trash view can cover it during a drag; the menu
		// keeps only its own size at its margins.
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		show();
	}

	public void show() {
		// Showing again ends shake listening.
		unregisterSensorListener();
		setVisibility(VISIBLE);
	}

	/**
	 * Hides the button, its sub-buttons closed.
	 */
	public void hide() {
		subButtons.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/**
	 * Places the button's top left corner at x, y (pixels) in the content.
	 */
	public void setPosition(int x, int y) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menu.getLayoutParams();
		lp.leftMargin = x;
		lp.topMargin = y;
		menu.setLayoutParams(lp);
	}

	public void unregisterSensorListener() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onClick(View v) {
		subButtons.setVisibility(subButtons.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (!draggable) {
			// Returning false leaves the event to the button's normal click handling.
			return false;
		}
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menu.getLayoutParams();
				// Raw coordinates are used because the button moves under the finger, which would
				// shift coordinates taken relative to the view.
				downX = e.getRawX();
				downY = e.getRawY();
				startLeft = lp.leftMargin;
				startTop = lp.topMargin;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = e.getRawX() - downX;
				float dy = e.getRawY() - downY;
				// While both offsets stay under the slop, the gesture may still be a tap. Once
				// dragging starts, it lasts until the next press.
				if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
					break;
				}
				if (!dragging) {
					dragging = true;
					subButtons.setVisibility(GONE);
					trashView.setVisibility(VISIBLE);
				}
				// With startLeft 16, startTop 160 and offsets dx 40.7, dy -20.2, the menu moves to
				// 56, 140, since the cast truncates toward zero.
				setPosition(startLeft + (int) dx, startTop + (int) dy);
				trashView.setFrameBackgroundColor(isOverTrash(e) ? Color.parseColor(COLOR_TRASH_HOVER) : Color.TRANSPARENT);
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					// This listener consumes the whole gesture, so the click is raised by hand; it
					// reaches onClick, which opens or closes the sub-buttons.
					v.performClick();
				} else {
					trashView.setVisibility(GONE);
					if (isOverTrash(e)) {
						dropInTrash();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag leaves the menu where the last move put it.
				trashView.setVisibility(GONE);
				break;
		}
		// Consuming every event while draggable keeps the later MOVE and UP events coming here.
		return true;
	}

	private boolean isOverTrash(MotionEvent e) {
		View frame = trashView.getTrashFrame();
		int[] location = new int[2];
		frame.getLocationOnScreen(location);
		// The bounds are half-open screen coordinates: a frame at x 100 with width 200 covers raw
		// x from 100 up to, but not including, 300.
		return e.getRawX() >= location[0] && e.getRawX() < location[0] + frame.getWidth()
				&& e.getRawY() >= location[1] && e.getRawY() < location[1] + frame.getHeight();
	}

	/**
	 * Hides the button, back where the drag started, and listens for a shake to show it again.
	 */
	private void dropInTrash() {
		// The menu goes back to where the drag began, so it reappears there after a shake.
		setPosition(startLeft, startTop);
		trashView.setFrameBackgroundColor(Color.TRANSPARENT);
		hide();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			// With no accelerometer, nothing listens, and the button stays hidden until show is
			// called.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// This is the length of the acceleration vector in units of g, about 1 at rest; a reading
		// of 30 m/s² gives about 3.06, which shows the button.
		double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (force > SHAKE_THRESHOLD) {
			show();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
