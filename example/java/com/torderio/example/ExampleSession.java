/*
 * Drives the example game from standard input as a JUnit test under Robolectric. main runs the
 * test class through JUnitCore; run reads one command per line; command maps each command to a
 * GameActivity, SDK or Host call; print reports the top activity, its texts, and any new toasts
 * and notifications. After a command that changes the screen, Host.settle lets the main looper run
 * until the shown texts stop changing. The peer command acts as another player by publishing
 * straight to the MQTT broker. It uses the topic of the last conversation that print saw active,
 * so print must have seen one first.
 */
package com.torderio.example;

import android.content.Context;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The example game run under Robolectric, one command a line from standard input, printing after
 * each what the top screen shows (see README).
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleSession {

	public static void main(String[] args) {
		// Runs the single @Test through the class's @RunWith runner, so the server start in that
		// runner and the Robolectric sandbox are both in place before run begins.
		Result result = new JUnitCore().run(ExampleSession.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status is 0 only when the test passed. Errors from single commands are caught
		// inside run, so only failures outside that catch, such as building Host, reading input or
		// stopping services, give 1.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Shared by run, command and print. It holds the game activity and the stack of activities
	 * started since.
	 */
	private Host host;
	/**
	 * Topic id of the last conversation seen active. It is kept across screens, so peer still has
	 * a target after that conversation is closed.
	 */
	private String lastTopicId;

	@Test
	public void run() throws Exception {
		host = new Host();
		// Shows the first screen before any input is read.
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines are skipped without printing the screen again.
			if (line.isEmpty()) {
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			// Any Throwable, including the AssertionError Host throws when a tap target or text
			// field is missing, is printed and the loop goes on. One bad command does not end the
			// session, and the screen is still printed after it.
			try {
				if (command(line)) {
					// Only commands that return true wait for the screen to settle. wait, shot,
					// screen and unknown words return false, so they print at once.
					host.settle();
				}
			} catch (Throwable e) {
				System.out.println("error: " + e);
			}
			print();
		}
		// Reached on quit or at end of input. It destroys the services Host started for the SDK.
		host.stopServices();
	}

	/** Runs one command; returns whether time should then pass until the screen settles. */
	private boolean command(String line) throws Exception {
		String[] words = line.split("\\s+");
		// rest is everything after the first space, kept whole so JSON arguments to signin and
		// switch keep their inner spaces. For example, 'signin {"a": 1}' gives rest '{"a": 1}'.
		String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
		TordeRioSDK sdk = TordeRioSDK.getInstance();
		switch (words[0]) {
			case "init":
				// init with no words after it passes an empty feature array.
				String[] features = new String[words.length - 1];
				System.arraycopy(words, 1, features, 0, features.length);
				host.game.init(features);
				break;
			case "signin":
				host.game.signIn(rest);
				break;
			case "switch":
				host.game.switchAccount(rest);
				break;
			case "home":
				sdk.showHome();
				break;
			case "chat":
				sdk.showChat();
				break;
			case "board":
				sdk.showLeaderBoard();
				break;
			case "score":
				// Takes a board id and a float, for example 'score b1 12.5'. A missing word throws
				// ArrayIndexOutOfBoundsException, which run prints as an error.
				host.game.submitScore(words[1], Float.parseFloat(words[2]));
				break;
			case "logout":
				sdk.logoutTordeRio();
				break;
			case "hide":
				sdk.hideTordeRioButton();
				break;
			case "show":
				sdk.showTordeRioButton();
				break;
			case "drag":
				// Any word but 'on' turns dragging off.
				sdk.setTordeRioButtonDraggable(words[1].equals("on"));
				break;
			case "move":
				sdk.setTordeRioButtonPosition(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				break;
			case "destroy":
				sdk.destroy();
				break;
			case "tap":
				host.tap(rest);
				break;
			case "type":
				host.type(rest);
				break;
			case "back":
				host.back();
				break;
			case "scroll":
				host.scrollToTop();
				break;
			case "peer":
				// The text is rest with the username cut off its front: 'peer ann hello there'
				// gives username ann and text 'hello there'.
				peer(words[1], rest.substring(words[1].length()).trim());
				break;
			case "wait":
				// Seconds become milliseconds: 'wait 1.5' gives 1500. Host.pass works in 50 ms
				// steps, so 1.52 s (1520 ms) runs 31 steps.
				host.pass((long) (Double.parseDouble(words[1]) * 1000));
				return false;
			case "shot":
				host.shot(rest);
				System.out.println("(wrote " + rest + ")");
				return false;
			case "screen":
				return false;
			default:
				System.out.println("unknown command: " + words[0]);
				return false;
		}
		return true;
	}

	private void print() {
		// Reads the active topic on every print, so lastTopicId follows whatever conversation is
		// open. A null or empty value leaves the previous id in place.
		String active = TordeRioPreferences.getInstance().init(host.game).getCurrentActiveTopic();
		if (active != null && !active.isEmpty()) {
			lastTopicId = active;
		}
		System.out.println("--- " + host.topActivity().getClass().getSimpleName());
		for (String text : host.texts()) {
			System.out.println(text);
		}
		for (String toast : host.newToasts()) {
			System.out.println("toast: " + toast);
		}
		for (String notification : host.newNotifications()) {
			System.out.println("notification: " + notification);
		}
		System.out.flush();
	}

	/** Another player, named by username in stubs/seed.json, publishes a text into the open (or last) conversation. */
	private void peer(String username, String text) throws Exception {
		if (lastTopicId == null) {
			System.out.println("no conversation has been opened");
			return;
		}
		// Reads the seed file from the working directory on every call. The loop does not stop at
		// a match, so the last player with that username wins.
		JSONArray players = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("players");
		JSONObject player = null;
		for (int i = 0; i < players.length(); i++) {
			if (players.getJSONObject(i).getString("username").equals(username)) {
				player = players.getJSONObject(i);
			}
		}
		if (player == null) {
			System.out.println("no player " + username + " in stubs/seed.json");
			return;
		}
		Context context = host.game;
		// The stored topic supplies the path the message is published on.
		TopicEntity topic = ConversationManager.getInstance(context).getTopicEntityById(lastTopicId);
		JSONObject from = new JSONObject().put("userId", player.getString("userId")).put("fullname", player.getString("fullname"));
		// Shapes a text message from that player with a fresh ObjectId as its message id and a
		// timestamp of now. Below, it is wrapped as {type: MESSAGE, data}.
		JSONObject data = new JSONObject().put("type", "text").put("text", text).put("textColor", "000000")
				.put("timestamp", Util.parseFullTime(System.currentTimeMillis())).put("from", from)
				.put("topicId", lastTopicId).put("messageId", new ObjectId().toHexString());
		// The client id adds nanoTime to the username, so two peer commands do not share a client
		// id. In-memory persistence writes no files.
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "peer-" + username + "-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		client.publish(topic.getPathPub(), new MqttMessage(new JSONObject().put("type", "MESSAGE").put("data", data).toString().getBytes(StandardCharsets.UTF_8)));
		// Each peer command opens, uses and releases its own connection.
		client.disconnect();
		client.close();
	}
}
