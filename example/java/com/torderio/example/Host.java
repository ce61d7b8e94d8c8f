/*
 * Keeps its own stack of Robolectric activity controllers, with the game at the bottom, and a map
 * of started services by class. Every step sleeps 50 ms and advances the main looper by the same
 * amount. It then starts the activities and services the app asked for, and pops finished
 * activities, resuming the one beneath. pass, until, settle and drag move time only through step.
 * Reading and input go through topWindow, which picks the newest visible root view, so dialogs and
 * popups are read and tapped before the activity under them.
 */
package com.torderio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part around the example game under Robolectric, and a player's hands: starts the
 * activities and services that the SDK asks for, lets time pass on the main looper, and finds,
 * reads, taps and types into what the top window shows.
 */
public class Host {

	/**
	 * Length of one step in milliseconds, used both for the real sleep and for the looper clock,
	 * so threads outside the looper and posted messages advance together.
	 */
	private static final long STEP = 50;

	public final GameActivity game;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity stack with the top last. closeFinished never removes the first entry, so the game
	 * always stays at the bottom.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One controller per service class. A second start of the same class reuses the created
	 * service and only delivers a new start command.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Number of toasts already reported, compared with Robolectric's running total.
	 */
	private int toastsSeen;
	private final List<Notification> notificationsSeen = new ArrayList<Notification>();

	public Host() {
		// setup takes the game through create, start and resume and makes it visible, so its
		// window exists before the first print.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		activities.add(controller);
		game = controller.get();
	}

	/** Lets the given time pass, in real time and on the main looper's clock. */
	public void pass(long millis) {
		// Rounds up to whole steps: 120 ms runs three steps, 150 ms of looper time.
		for (long t = 0; t < millis; t += STEP) {
			step();
		}
	}

	/** Lets time pass until the condition holds; fails after the timeout. */
	public void until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The timeout is measured on the wall clock, not looper time. Each failed check costs one
		// 50 ms step.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; the screen shows: " + texts());
			}
			step();
		}
	}

	public void until(Callable<Boolean> condition) throws Exception {
		until(condition, 15000);
	}

	/** Lets time pass until the top screen has not changed for a second (at most 20 seconds). */
	public void settle() {
		// last starts null, so the first reading always counts as a change and starts the
		// one-second window.
		String last = null;
		long stableSince = System.currentTimeMillis();
		long end = stableSince + 20000;
		while (System.currentTimeMillis() < end) {
			step();
			// The whole text list is compared as one string, so any change in a text, its order or
			// a hint restarts the window. Texts unchanged for about 21 steps of 50 ms, just over a
			// second, end the wait.
			String now = texts().toString();
			if (!now.equals(last)) {
				last = now;
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > 1000) {
				return;
			}
		}
	}

	private void step() {
		try {
			Thread.sleep(STEP);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
		// Advances the paused main looper's clock by one step, running every message due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		// Runs after the looper, so starts requested by the messages just run are honoured in the
		// same step.
		startRequested();
		closeFinished();
	}

	@SuppressWarnings("unchecked")
	private void startRequested() {
		Intent intent;
		// Drains every pending service start. Each one gets startCommand with flags 0 and start id
		// 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
				}
				service.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent without a component cannot be built as an activity here, so it is printed
			// and dropped.
			if (intent.getComponent() == null) {
				System.out.println("(the system opens " + intent.getAction() + " " + intent.getData() + ")");
				continue;
			}
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// Pauses the current top before the new activity is set up, and stops it
				// afterwards. This is the order Android uses when one activity covers another.
				ActivityController<? extends Activity> below = top();
				below.pause();
				activities.add(Robolectric.buildActivity(type, intent).setup());
				below.stop();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void closeFinished() {
		// Pops finished activities one at a time, never the bottom one. Each is paused, the
		// activity below is restarted and resumed, and then the finished one is stopped and
		// destroyed.
		while (activities.size() > 1 && top().get().isFinishing()) {
			ActivityController<? extends Activity> finished = activities.remove(activities.size() - 1);
			finished.pause();
			top().restart().resume();
			finished.stop().destroy();
		}
	}

	public ActivityController<? extends Activity> top() {
		return activities.get(activities.size() - 1);
	}

	public Activity topActivity() {
		return top().get();
	}

	/** Stops the services that were started, as the system does when the game's process ends. */
	public void stopServices() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		// Cleared so that a later start builds a fresh service.
		services.clear();
	}

	/** The root view of the top window: the last window added that is showing. */
	@SuppressWarnings("unchecked")
	public View topWindow() {
		try {
			// Reads WindowManagerGlobal's private list of root views by reflection. If the field
			// is absent in the framework Robolectric loads, this throws IllegalStateException.
			Field field = WindowManagerGlobal.class.getDeclaredField("mViews");
			field.setAccessible(true);
			List<View> roots = (List<View>) field.get(WindowManagerGlobal.getInstance());
			// Walks from the newest root. The width check skips windows not yet laid out.
			for (int i = roots.size() - 1; i >= 0; i--) {
				View root = roots.get(i);
				if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && root.getWidth() > 0) {
					return root;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Used when no root is visible, attached and laid out.
		return topActivity().getWindow().getDecorView();
	}

	/** What the top window shows, in order: texts, hints in brackets, and image descriptions in angle brackets. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(topWindow(), texts);
		return texts;
	}

	private void collect(View view, List<String> texts) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An EditText with text shows its text; only an empty one shows its hint. An empty
			// field with the hint Search reads [Search].
			if (text.getText().length() > 0) {
				texts.add(text.getText().toString());
			} else if (text instanceof EditText && text.getHint() != null) {
				texts.add("[" + text.getHint() + "]");
			}
		}
		// Added for any view, so a described TextView yields both its text and <description>.
		if (view.getContentDescription() != null) {
			texts.add("<" + view.getContentDescription() + ">");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The visible view on the top window that shows the text or has it as content description. */
	public View find(String text) {
		// An exact match anywhere wins over a partial one. For 'Chat', a view showing 'Chat' beats
		// one showing 'Chat players', even if the latter is drawn on top.
		View found = find(topWindow(), text, true);
		return found != null ? found : find(topWindow(), text, false);
	}

	private View find(View view, String text, boolean exact) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched last first, so among siblings the one drawn on top is found
			// first, and a matching child wins over its parent.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = find(group.getChildAt(i), text, exact);
				if (found != null) {
					return found;
				}
			}
		}
		if (matches(view instanceof TextView ? ((TextView) view).getText() : null, text, exact)
				|| matches(view.getContentDescription(), text, exact)) {
			return view;
		}
		return null;
	}

	private static boolean matches(CharSequence shown, String text, boolean exact) {
		// Case is ignored in both modes. The partial mode is a substring test.
		return shown != null && (exact ? shown.toString().equalsIgnoreCase(text) : shown.toString().toLowerCase().contains(text.toLowerCase()));
	}

	/** A finger's tap in the middle of the view that shows the text. */
	public void tap(String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("nothing shows \"" + text + "\"; the screen shows: " + texts());
		}
		tap(view);
	}

	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates, the coordinates the root's dispatch uses.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = view.getRootView();
		// Sent to the root so that parents can intercept the touch as they would for a real
		// finger. The up event is timed 50 ms after the down.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger pressed on the view, moved by (dx, dy) in steps, and lifted. */
	public void drag(View view, float dx, float dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of a tenth of the distance each: dx 0 and dy 400 move 40 px at a time. A step
		// of looper time after each move lets scrolling code run between events.
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
			step();
		}
		// Lifts exactly at the end point.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Types into the first text field of the top window. */
	public void type(String text) {
		EditText field = firstOf(topWindow(), EditText.class);
		if (field == null) {
			throw new AssertionError("no text field; the screen shows: " + texts());
		}
		// Focuses the field first, as a tap would. setText replaces any earlier text rather than
		// appending to it.
		field.requestFocus();
		field.setText(text);
	}

	/** A finger pulling the first list of the top window down until its first row shows. */
	public void scrollToTop() {
		ListView list = firstOf(topWindow(), ListView.class);
		// At most ten pulls of 80% of the list's height, each followed by 200 ms. It stops once
		// the first row is visible, and does nothing when there is no list.
		for (int i = 0; i < 10 && list != null && list.getFirstVisiblePosition() > 0; i++) {
			drag(list, 0, list.getHeight() * 0.8f);
			pass(200);
		}
	}

	public void back() {
		View root = topWindow();
		// Sent to the top window's root, so a dialog or popup receives back before the activity
		// beneath it.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T firstOf(View view, Class<T> type) {
		// Depth first in child order, so the first view in layout order wins. Invisible subtrees
		// are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = firstOf(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Toasts shown since the last call. */
	public List<String> newToasts() {
		List<String> toasts = new ArrayList<String>();
		// Only the latest toast's text is reported, so several toasts within one command show as a
		// single line.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		return toasts;
	}

	/** Notifications posted since the last call: title, then each line. */
	public List<String> newNotifications() {
		List<String> shown = new ArrayList<String>();
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification notification : all) {
			// Each notification is reported once. The seen list keeps all of them for the whole
			// session.
			if (notificationsSeen.contains(notification)) {
				continue;
			}
			notificationsSeen.add(notification);
			// Title, then any text lines joined by ' | ', for example 'Ann | hi | there'. A
			// missing title prints as 'null'.
			StringBuilder line = new StringBuilder(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
			CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			if (lines != null) {
				for (CharSequence l : lines) {
					line.append(" | ").append(l);
				}
			}
			shown.add(line.toString());
		}
		return shown;
	}

	/** A picture of the top window. */
	public void shot(String file) throws Exception {
		View root = topWindow();
		// Drawn at the window's current size. Bitmap.createBitmap throws IllegalArgumentException
		// if either size is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument has no effect. The stream is closed even if
			// compression throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
