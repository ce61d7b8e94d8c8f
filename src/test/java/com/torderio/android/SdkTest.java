/*
 * Gives every SDK test the same start and end. Before each test it nulls a list of static
 * singleton fields by reflection, builds a fresh Host and deletes the game's app folder; after
 * each test it stops the host's services. Subclasses then call signIn to start the SDK with chosen
 * features and wait until a player is stored and the floating button shows again. The pref, bus
 * and sdk helpers hand out the shared instances the tests read and drive.
 */
package com.torderio.android;

import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.example.Host;
import com.torderio.example.StandInTestRunner;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A test that runs the example game with the SDK against the stand-ins (stubs/), through the Host
 * that plays Android's part. The SDK's singletons are cleared first, as a new process would have them.
 */
@RunWith(StandInTestRunner.class)
public abstract class SdkTest {

	private static final String[][] SINGLETONS = {
			{ "com.torderio.android.core.TordeRioSDK", "instance" },
			{ "com.torderio.android.core.data.TordeRioWS", "defaultInstance" },
			{ "com.torderio.android.core.data.TordeRioVolley", "requestQueue" },
			{ "com.torderio.android.core.utility.TordeRioPreferences", "defaultInstance" },
			{ "com.torderio.android.chat.model.DaoManager", "instance" },
			{ "com.torderio.android.chat.dao.ConversationManager", "defaultInstance" },
			{ "com.torderio.android.chat.mqtt.PushReceiveProcessingCenter", "defaultInstance" },
			{ "de.greenrobot.event.EventBus", "defaultInstance" } };

	protected Host host;

	@Before
	public void startGame() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// A null receiver is accepted here only because every listed field is static.
			field.set(null, null);
		}
		host = new Host();
		// This runs after the Host exists, since the folder path is formatted with the game's
		// package name.
		delete(new File(String.format(StorageUtil.APP_FOLDER, host.game.getPackageName())));
	}

	@After
	public void endGame() {
		host.stopServices();
	}

	/**
	 * Works depth first because File.delete fails on a directory that is not empty; listFiles
	 * gives null for a plain file or a missing path, so both fall straight to the delete, whose
	 * false result is ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	protected TordeRioPreferences pref() {
		return TordeRioPreferences.getInstance().init(host.game);
	}

	protected static String gameUser(String username) throws Exception {
		return new JSONObject().put("username", username).put("email", username + "@example.com")
				.put("access_token", "game-" + username).toString();
	}

	/** The game starts the SDK, then signs its player in; returns once the floating button shows again. */
	protected void signIn(String username, String... features) throws Exception {
		host.game.init(features);
		// The first wait lets the SDK finish starting before sign-in; the second needs both a
		// non-empty stored user id and the button shown again.
		host.until(() -> host.find("TordeRio") != null);
		host.game.signIn(gameUser(username));
		host.until(() -> pref().getUserId().length() > 0 && host.find("TordeRio") != null);
	}

	protected EventBus bus() {
		return EventBus.getDefault();
	}

	protected TordeRioSDK sdk() {
		return TordeRioSDK.getInstance();
	}
}
