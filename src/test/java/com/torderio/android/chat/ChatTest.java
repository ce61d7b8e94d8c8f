package com.torderio.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ChatTest extends SdkTest {

	/** What the chat service told the screens: msgtype and arg1. */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	@Test
	public void aClanConversationShowsTheNewestHistoryThenOlderPagesOnScroll() throws Exception {
		signIn("bob", "CHAT");
		sdk().showChat();
		host.until(() -> host.find("Red Dragons") != null);
		host.tap("Red Dragons");
		// Only the newest page shows at first: "Well played" appears while "Hi all" stays off
		// screen until the list is scrolled to its top.
		host.until(() -> host.texts().contains("Well played"));
		assertFalse(host.texts().contains("Hi all"));
		// a text being written keeps its send button while older pages come
		host.type("draft");
		host.scrollToTop();
		host.until(() -> host.texts().contains("Hi all"));
		assertNotNull(host.find("send"));

		// opened again when the server refuses the session: the loading still ends and the input opens
		host.back();
		host.until(() -> host.find("Red Dragons") != null);
		// The token is changed only after going back to the list, so the first open ran with the
		// token from sign-in and only the second one is refused.
		pref().saveAccessToken("expired");
		host.tap("Red Dragons");
		// Both views are private members of the fragment, reached through field; the input has to
		// become enabled even though this load was refused.
		host.until(() -> ((View) field("edtInput")).isEnabled());
		assertEquals(View.GONE, ((View) field("loading")).getVisibility());
	}

	@Test
	public void aLikeATextAColouredTextAStickerAPhotoAndAVoiceAreSent() throws Exception {
		openChatWith("t3send", "Heidi Bui");
		host.tap("like");
		// The like's row is found by the text "liked"; the test waits until the line after it
		// reads "Sent".
		host.until(() -> "Sent".equals(stateOf("liked")));

		host.type("plain");
		host.tap("send");
		host.until(() -> "Sent".equals(stateOf("plain")));

		// Each tap is followed by 100 ms of host time before the next step, first to open the
		// colour picker and then to pick red.
		host.tap(button("btnColor"));
		host.pass(100);
		host.tap("red");
		host.pass(100);
		host.type("in red");
		host.tap("send");
		host.until(() -> "Sent".equals(stateOf("in red")));
		// The sent row keeps the picked colour, compared as the exact int that getCurrentTextColor
		// returns.
		assertEquals(0xFFD81E3D, ((TextView) host.find("in red")).getCurrentTextColor());

		host.tap(button("btnSticker"));
		host.until(() -> host.find("s2") != null);
		host.tap("s2");
		host.until(() -> "Sent".equals(stateOf("s2")));

		// Makes a real 64x48 PNG for a new MediaStore image: the row's DATA column gives the path
		// to write, and the resolver's shadow is told to serve the same bytes when that URI is
		// opened.
		ContentResolver resolver = host.game.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = resolver.query(photo, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File png = new File(cursor.getString(0));
		cursor.close();
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		shadowOf(resolver).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
		host.tap(button("btnPhoto"));
		// The picker lists the image as "Photo 1"; once sent, its row shows as "<Photo>", which
		// stateOf matches by its angle-bracket form.
		host.until(() -> host.find("Photo 1") != null);
		host.tap("Photo 1");
		host.until(() -> "Sent".equals(stateOf("Photo")));

		// true writes a record file during the hold, so this voice message can be sent.
		recordVoice(true);
		host.until(() -> "Sent".equals(stateOf("Voice")));
	}

	@Test
	public void anotherPlayersMessageArrivesAndSeenByShowsWhenTheLastMessageIsRead() throws Exception {
		openChatWith("t3seen", "Heidi Bui");
		// The active topic is read only after the chat is open, since openChatWith is what selects
		// it.
		String topicId = pref().getCurrentActiveTopic();
		// The chat service subscribes to a new chat when the stand-in announces it on the player's own topic.
		host.until(() -> heard.contains("21 chat/" + topicId));
		host.pass(500);
		// Heidi's text and her name must both show in the open chat.
		peer(topicId, new JSONObject().put("type", "text").put("text", "hi from heidi").put("textColor", "000000"));
		host.until(() -> host.texts().contains("hi from heidi"));
		assertTrue(host.texts().contains("Heidi Bui"));
		// another chat that starts shows its line there, not here
		MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "t3-other-" + System.nanoTime(), new MemoryPersistence());
		other.connect();
		other.publish("users/" + pref().getUserId(), new MqttMessage(new JSONObject().put("type", "MESSAGE").put("data", new JSONObject().put("type", "add_user")
				.put("topicId", "uu-t3-other").put("messageId", new ObjectId().toHexString()).put("text", "Ivan Dang started the chat").put("timestamp", Util.parseFullTime(System.currentTimeMillis()))).toString().getBytes("UTF-8")));
		other.disconnect();
		host.pass(500);
		assertFalse(host.texts().contains("Ivan Dang started the chat"));
		host.tap("like");
		host.until(() -> "Sent".equals(stateOf("liked")));
		// Asks the history endpoint for one message with the player's token; it is the newest, the
		// like just sent, so the read receipt below names it.
		String last = new JSONObject(TordeRioWS.httpRequest("https://app.appota.com/chat/" + topicId + "/history?limit=1&access_token="
				+ pref().getAccessToken())).getJSONObject("data").getJSONArray("messages").getJSONObject(0).getString("messageId");
		// A read event naming that id must make the screen show "Seen by" with Heidi's name.
		peer(topicId, new JSONObject().put("type", "read").put("read_messageId", last));
		host.until(() -> host.texts().contains("Seen by Heidi Bui"));
		// Opened again: the cached like and the older history from the server.
		host.back();
		host.until(() -> host.find("Search") != null);
		host.tap("Heidi Bui");
		host.until(() -> host.texts().contains("hi from heidi") && "Sent".equals(stateOf("liked")));
	}

	@Test
	public void aFailedMessageCanBeResentOrDeletedAndTheBannerTellsTheConnection() throws Exception {
		openChatWith("t3fail", "Heidi Bui");
		// With the client dropped, sending "keep me" must end as Failed.
		broadcast(7);
		host.type("keep me");
		host.tap("send");
		host.until(() -> "Failed".equals(stateOf("keep me")));
		// The chat service then connects again; the banner says so and hides after 3 seconds.
		host.until(() -> host.texts().contains("Connected"));
		host.until(() -> !host.texts().contains("Connected"));
		broadcast(7);
		host.type("drop me");
		host.tap("send");
		host.until(() -> "Failed".equals(stateOf("drop me")));
		// Delete removes "drop me" from the screen; Resend waits for "Connected" first, so the
		// service has a client again when "keep me" goes out.
		host.tap("Delete");
		host.until(() -> !host.texts().contains("drop me"));
		host.until(() -> host.texts().contains("Connected"));
		host.tap("Resend");
		host.until(() -> "Sent".equals(stateOf("keep me")));
		// false writes no record file, so this voice message must end as Failed.
		recordVoice(false);
		host.until(() -> "Failed".equals(stateOf("Voice")));

		// A banner shown while an earlier one's 3-second timer runs would be hidden by it.
		host.until(() -> !host.texts().contains("Connected"));
		// 3.5 s is past the 3-second timer, yet "No internet connection" must still show; the
		// "Connection lost" banner that follows must hide on its own.
		broadcast(20);
		host.pass(3500);
		assertTrue(host.texts().contains("No internet connection"));
		broadcast(12);
		host.until(() -> host.texts().contains("Connection lost"));
		host.until(() -> !host.texts().contains("Connection lost"));

		// Nobody answers a publish once the chat service is gone; opened again, the cache still shows it so.
		host.stopServices();
		host.type("no answer");
		host.tap("send");
		host.pass(1000);
		// After 1 s with no service the row stays at "Sending..."; reopening reads the cache,
		// which must keep that state, keep "keep me" as Sent and no longer hold "drop me".
		assertEquals("Sending...", stateOf("no answer"));
		host.back();
		host.until(() -> host.find("Search") != null);
		host.tap("Heidi Bui");
		host.until(() -> "Sending...".equals(stateOf("no answer")) && "Sent".equals(stateOf("keep me")));
		assertFalse(host.texts().contains("drop me"));
	}

	@Test
	public void aPlayerWithAnAliasOpensTheChatWithTheAlias() throws Exception {
		openChatWith("t3alias", "Dave Vu");
		// For a player with an alias the active topic is "ua-", the user id, then "-" and the
		// alias id, here a-dave.
		assertEquals("ua-" + pref().getUserId() + "-a-dave", pref().getCurrentActiveTopic());

		// With the TordeRio app, the info button opens the player in that app alone, each value encoded.
		PackageInfo torderio = new PackageInfo();
		// Installing a package of this name on the shadow PackageManager makes the app count as
		// installed when the info button is tapped.
		torderio.packageName = "com.appota.torderio";
		shadowOf(host.game.getPackageManager()).installPackage(torderio);
		host.tap(button("imgInfo"));
		// Runs 300 ms of the main looper so the started activity is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent app = shadowOf(host.game.getApplication()).getNextStartedActivity();
		assertEquals("com.appota.torderio", app.getPackage());
		// The display name "Masked Dave" must arrive URL-encoded as Masked%20Dave, with the access
		// token as the last parameter.
		assertTrue(app.getDataString().startsWith("torderio://alias?aliasId=a-dave&displayName=Masked%20Dave&accessToken="));
	}

	/** A new player, once the chat service has connected, opens the chat with the player found by name. */
	private void openChatWith(String username, String name) throws Exception {
		// The receiver is registered before sign-in so that the first msgtype 10 broadcast, whose
		// arg1 is absent and recorded as "null", is not missed.
		host.game.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getIntExtra falls back to 0, and a missing arg1 joins the string as "null".
				heard.add(intent.getIntExtra("msgtype", 0) + " " + intent.getStringExtra("arg1"));
			}
		}, new IntentFilter("com.appota.torderio.MESSAGE"));
		signIn(username, "CHAT");
		host.until(() -> heard.contains("10 null"));
		sdk().showChat();
		host.until(() -> host.find("Search") != null);
		// Searches by first name only; for example "Heidi Bui" types "Heidi", then the full name
		// is tapped in the results.
		host.type(name.split(" ")[0]);
		host.tap("Search");
		host.until(() -> host.find(name) != null);
		host.tap(name);
		// The conversation counts as open once the top window's first EditText is enabled and its
		// hint is no longer "Search".
		host.until(() -> {
			EditText input = host.firstOf(host.topWindow(), EditText.class);
			return input.isEnabled() && !"Search".equals(String.valueOf(input.getHint()));
		});
	}

	/** Holds the voice button for 1.2 seconds; the recorder writes no file here, so the test writes one when asked. */
	private void recordVoice(boolean withFile) throws Exception {
		View voice = button("btnVoice");
		long down = SystemClock.uptimeMillis();
		// Down and up share one down time; the up is stamped 1200 ms later to match the hold
		// passed in between.
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		if (withFile) {
			// The path is read from the fragment's private currentRecordFileName after the press
			// has started.
			File record = new File((String) field("currentRecordFileName"));
			record.getParentFile().mkdirs();
			Files.write(record.toPath(), new byte[] { 1, 2, 3 });
		}
		host.pass(1200);
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** What shows under the last row that shows the text (or the image so described). */
	private String stateOf(String shown) {
		// Scans back from the second-last text so the newest matching row wins and i + 1 always
		// stays in range; a row matches by prefix or as an image label, so "Photo" matches
		// "<Photo>". It gives null when nothing matches or fewer than two texts show.
		List<String> texts = host.texts();
		for (int i = texts.size() - 2; i >= 0; i--) {
			if (texts.get(i).startsWith(shown) || texts.get(i).equals("<" + shown + ">")) {
				return texts.get(i + 1);
			}
		}
		return null;
	}

	private Object field(String name) throws Exception {
		// If the top activity has no fragment tagged "conversation", Field.get gets a null target
		// and throws NullPointerException for these instance fields.
		Field field = ConversationFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(host.topActivity().getFragmentManager().findFragmentByTag("conversation"));
	}

	private View button(String name) throws Exception {
		return (View) field(name);
	}

	/** On the SDK's message channel: 7 asks the chat service to drop its client; 12 and 20 are what it tells the screens. */
	private void broadcast(int msgtype) {
		// 100 ms of host time lets the receivers act before the next step.
		host.game.sendBroadcast(new Intent("com.appota.torderio.MESSAGE").putExtra("msgtype", msgtype));
		host.pass(100);
	}

	/** Heidi publishes on the topic, as her app would. */
	private void peer(String topicId, JSONObject data) throws Exception {
		// Adds what a peer message carries: a new ObjectId in hex as messageId, the current time,
		// and sender u8 named Heidi Bui.
		data.put("topicId", topicId).put("messageId", new ObjectId().toHexString()).put("timestamp", Util.parseFullTime(System.currentTimeMillis()))
				.put("from", new JSONObject().put("userId", "u8").put("fullname", "Heidi Bui"));
		// A new client id from nanoTime on each call keeps the broker from dropping another
		// connected client that shares an id.
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "t3-peer-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		client.publish("chat/" + topicId, new MqttMessage(new JSONObject().put("type", "MESSAGE").put("data", data).toString().getBytes("UTF-8")));
		client.disconnect();
		client.close();
	}
}
