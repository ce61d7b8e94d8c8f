/*
 * Checks the floating TordeRio button that the SDK lays over the game: hiding, showing and placing
 * it, releasing it on destroy, dragging it onto the trash area, bringing it back with a shake, and
 * the sub-buttons that open SDK screens. start initializes with CHAT and LEADERBOARD and waits
 * until the button exists. at measures a view relative to android.R.id.content, so every position
 * is compared in the game's content coordinates.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.torderio.android.SdkTest;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

public class FloatingButtonTest extends SdkTest {

	private void start() throws Exception {
		host.game.init(new String[] { "CHAT", "LEADERBOARD" });
		host.until(() -> host.find("TordeRio") != null);
	}

	/** Where the view sits in the game's content. */
	private int[] at(View view) {
		int[] v = new int[2];
		int[] c = new int[2];
		view.getLocationInWindow(v);
		host.game.findViewById(android.R.id.content).getLocationInWindow(c);
		// Subtracting the content's window location removes whatever lies above or to the left of
		// the content; a button at (120, 350) in the window, with content starting at (0, 50),
		// gives (120, 300).
		return new int[] { v[0] - c[0], v[1] - c[1] };
	}

	@Test
	public void gameHidesShowsPlacesAndReleasesTheButton() throws Exception {
		start();
		sdk().hideTordeRioButton();
		assertNull(host.find("TordeRio"));
		sdk().showTordeRioButton();
		sdk().setTordeRioButtonPosition(120, 300);
		host.pass(100);
		// The position given to setTordeRioButtonPosition is read back unchanged by at, so the SDK
		// places the button in content coordinates.
		assertArrayEquals(new int[] { 120, 300 }, at(host.find("TordeRio")));

		sdk().destroy();
		host.pass(100);
		assertNull(host.find("TordeRio"));
		// After destroy, the SDK object is no longer registered on the event bus.
		assertFalse(bus().isRegistered(sdk()));
		// the game's calls on a button that is gone do nothing
		sdk().setTordeRioButtonDraggable(true);
		sdk().setTordeRioButtonPosition(0, 0);
		// A checkUser broadcast after destroy leaves the app user id empty, so nothing is left
		// listening for it.
		host.game.sendBroadcast(new Intent("com.appota.torderio.checkUser").putExtra("userId", "u9"));
		host.pass(100);
		assertEquals("", pref().getTordeRioAppUserId());
	}

	@Test
	public void aDropOnTheTrashHidesTheButtonUntilAShake() throws Exception {
		// The accelerometer is added before start so that it already exists when the SDK
		// initializes.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) host.game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		start();
		View button = host.find("TordeRio");
		int[] start = at(button);
		host.drag(button, 100, 100);
		host.pass(100);
		// By default the button is not draggable, and the drag leaves it where it was.
		assertArrayEquals(start, at(button));

		sdk().setTordeRioButtonDraggable(true);
		host.drag(button, 100, 100);
		host.pass(100);
		// Once draggable, the button moves by exactly the drag distance.
		int[] moved = { start[0] + 100, start[1] + 100 };
		assertArrayEquals(moved, at(button));

		View content = host.game.findViewById(android.R.id.content);
		// The trash target lies 50 dp above the bottom of the content; with a density of 1 and a
		// content height of 800, trashY is 750.
		float trashY = content.getHeight() - 50 * host.game.getResources().getDisplayMetrics().density;
		// Each offset is the target minus the button's top-left minus half its size, so the drag
		// ends with the button's centre at the content's horizontal middle and at trashY.
		host.drag(button, content.getWidth() / 2f - moved[0] - button.getWidth() / 2f, trashY - moved[1] - button.getHeight() / 2f);
		host.pass(100);
		assertNull(host.find("TordeRio"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(1).setValues(new float[] { 0, 9.8f, 0 }).build());
		// A reading of gravity alone, 0, 9.8 and 0, is not a shake, and the button stays hidden.
		assertNull(host.find("TordeRio"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(2).setValues(new float[] { 30, 9.8f, 10 }).build());
		host.pass(100);
		// A strong reading counts as a shake; the button returns at the spot it was dragged to
		// before being dropped, not at its start.
		assertArrayEquals(moved, at(host.find("TordeRio")));
	}

	@Test
	public void subButtonsOpenTheirScreensOnlyForASignedInPlayer() throws Exception {
		String[] types = { "HOME", "CHAT", "LEADERBOARD" };
		start();
		host.tap("TordeRio");
		host.pass(100);
		for (String type : types) {
			host.tap(type);
			host.pass(100);
			// Before sign-in, each sub-button only shows a login toast and opens nothing.
			assertEquals(Arrays.asList("You need login first"), host.newToasts());
		}
		assertSame(host.game, host.topActivity());
		host.tap("TordeRio");

		host.game.signIn(gameUser("t1vera"));
		host.until(() -> pref().isLogin() && host.find("TordeRio") != null);
		for (String type : types) {
			View button = host.find("TordeRio");
			host.tap(button);
			host.pass(100);
			host.tap(type);
			// After sign-in, each type opens TordeRioActivity with that type in its DialogType
			// extra, and the floating button is hidden while the screen is open.
			host.until(() -> host.topActivity() instanceof TordeRioActivity && host.find("close") != null);
			assertEquals(type, host.topActivity().getIntent().getStringExtra("com.torderio.android.DialogType"));
			assertFalse(button.isShown());
			host.tap("close");
			host.until(() -> host.topActivity() == host.game && host.find("TordeRio") != null);
		}
	}
}
