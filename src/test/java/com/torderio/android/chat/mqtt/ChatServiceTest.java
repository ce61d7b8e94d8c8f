package com.torderio.android.chat.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.utility.Util;
import com.torderio.example.Host;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServiceTest extends SdkTest {

	static final String BROKER = "tcp://127.0.0.1:1883";

	private Chat chat;

	@Before
	public void watch() throws Exception {
		chat = new Chat(host);
	}

	@After
	public void unwatch() throws Exception {
		chat.close();
	}

	@Test
	public void signInConnectsWithItsWillSubscribesAndPublishes() throws Exception {
		chat.peer.subscribe("presence/#");
		signIn("t4-chat", "CHAT");
		String me = pref().getUserId();
		// The first connection's msgtype 10 broadcast must be addressed to the game's own package.
		host.until(() -> chat.args(10).size() == 1);
		assertEquals(host.game.getPackageName(), chat.to(10));
		host.until(() -> chat.heard("presence/" + me, "online"));
		chat.awaitSubscribed("users/" + me);
		// msgtype 21 with a topic asks the service to subscribe; the probe then confirms it.
		chat.send(21, "t4/room");
		chat.awaitSubscribed("t4/room");

		ConversationManager store = keep("t4-room", "m1", 1);
		chat.peer.subscribe("t4/out");
		// msgtype 23 publishes arg2 on topic arg1 for message arg3; success is answered with 14
		// naming the id, and the stored status goes from 1 to 0.
		chat.send(23, "t4/out", "{\"n\":1}", "m1");
		host.until(() -> chat.args(14).contains("m1") && chat.heard("t4/out", "{\"n\":1}"));
		assertEquals(0, store.getMessageEntityById("m1").getStatus());
	}

	@Test
	public void aFailedPublishOrALostConnectionReconnectsAndTheWillTellsOthers() throws Exception {
		signIn("t4-lost", "CHAT");
		String me = pref().getUserId();
		host.until(() -> chat.args(10).size() == 1);
		ConversationManager store = keep("t4-room", "m2", 1);
		// With the client dropped by 7, the publish of m2 fails: 18 names it, its status becomes
		// 2, and a second msgtype 10 shows the service connected again.
		chat.send(7);
		chat.send(23, "t4/out", "{}", "m2");
		host.until(() -> chat.args(18).contains("m2") && chat.args(10).size() == 2);
		assertEquals(2, store.getMessageEntityById("m2").getStatus());

		chat.awaitSubscribed("users/" + me);
		chat.peer.subscribe("presence/" + me);
		// another client takes the service's client id: the broker drops the service's connection
		MqttClient taker = new MqttClient(BROKER, clientId(), new MemoryPersistence());
		taker.connect();
		// The service must then report 12, connect a third time and subscribe its own topic again,
		// while the broker publishes its will, "offline" on presence/<userId>.
		host.until(() -> chat.args(12).size() == 1 && chat.args(10).size() == 3);
		host.until(() -> chat.heard("presence/" + me, "offline"));
		chat.awaitSubscribed("users/" + me);
		taker.disconnect();
		taker.close();
	}

	@Test
	public void aConnectivityChangeConnectsAndSyncsTheRecentTopics() throws Exception {
		ConnectivityManager network = (ConnectivityManager) host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = network.getActiveNetworkInfo();
		// With no active network at sign-in, a connectivity broadcast must give 20 and, even 500
		// ms later, no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		signIn("t4-net", "CHAT");
		// a clan kept in the store, with a message that the server no longer has
		ConversationManager store = keep("c01", "t4-stale", 0);
		// Both messages sit in clan c01: t4-stale stored as sent and t4-pending as sending.
		keep("c01", "t4-pending", 1);
		// The topic's row id, not its topic id, is what the message table's TopicId holds, as the
		// count query below needs.
		long clan = store.getTopicEntityById("c01").getId();
		host.game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.until(() -> chat.args(20).size() == 1);
		host.pass(500);
		assertEquals(0, chat.args(10).size());

		shadowOf(network).setActiveNetworkInfo(on);
		host.game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.until(() -> chat.args(10).size() == 1 && !store.checkMessageExists("t4-stale"));
		// the clan's latest messages from the server (25 seeded, at most 40 fetched)
		host.until(() -> DaoManager.getInstance(host.game).getMessageEntityDao().queryBuilder()
				.where(MessageEntityDao.Properties.TopicId.eq(clan)).count() >= 25);
		// a message still sending stays
		assertTrue(store.checkMessageExists("t4-pending"));
	}

	@Test
	public void aSubscriptionRequestThatGetsNoAnswerIsAskedAgainLater() throws Exception {
		signIn("t4-retry", "CHAT");
		host.until(() -> chat.args(10).size() == 1);
		AlarmManager alarms = (AlarmManager) host.game.getSystemService(Context.ALARM_SERVICE);
		// The device's traffic goes through a proxy that nothing answers.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		try {
			chat.send(7);
			// After 7 drops the client, msgtype 18 with t4-none is sent, and the test waits for an
			// alarm to be scheduled.
			chat.send(18, "t4-none");
			host.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// Fires that alarm by hand by starting its PendingIntent's saved intent as a service,
		// which must connect a second time.
		host.game.startService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		host.until(() -> chat.args(10).size() == 2);
	}

	/** The store as the chat leaves it: a topic holding a message with the given status (1: sending). */
	private ConversationManager keep(String topicId, String messageId, int status) {
		// addTopicToDB returns the stored row when the topic id already exists, so calling keep
		// twice with c01 shares one topic.
		ConversationManager store = ConversationManager.getInstance(host.game);
		TopicEntity topic = new TopicEntity();
		topic.setTopicId(topicId);
		topic.setType("group");
		store.addTopicToDB(topic);
		TextMessage message = new TextMessage();
		message.setType("text");
		message.setMessageId(messageId);
		store.addMessageToDB(message, status, topicId);
		return store;
	}

	@SuppressWarnings("unchecked")
	private String clientId() throws Exception {
		// Reads the running ChatService's private mqttClient through Host's private services map;
		// it throws if ChatService has no controller there.
		Field services = Host.class.getDeclaredField("services");
		services.setAccessible(true);
		Object service = ((Map<Class<?>, ServiceController<?>>) services.get(host)).get(ChatService.class).get();
		Field client = ChatService.class.getDeclaredField("mqttClient");
		client.setAccessible(true);
		return ((IMqttAsyncClient) client.get(service)).getClientId();
	}

	/** The SDK's chat broadcasts as they come, and another client (a peer) on the stand-in's broker. */
	static class Chat extends BroadcastReceiver implements MqttCallback {

		/**
		 * Written from the receiver and from Paho's callback thread while the tests read them,
		 * hence the copy-on-write lists; said keeps the broadcasts in arrival order.
		 */
		final List<Bundle> said = new CopyOnWriteArrayList<Bundle>();
		final List<String> heard = new CopyOnWriteArrayList<String>();
		final MqttClient peer;
		private final Host host;

		Chat(Host host) throws MqttException {
			this.host = host;
			host.game.getApplicationContext().registerReceiver(this, new IntentFilter(ChatService.MESSAGE_RECEIVER_ACTION));
			// The nanoTime suffix gives each run a client id of its own.
			peer = new MqttClient(BROKER, "t4-peer-" + System.nanoTime(), new MemoryPersistence());
			peer.setCallback(this);
			peer.connect();
		}

		/** The first arguments of the broadcasts of one type. */
		List<String> args(int msgtype) {
			List<String> args = new ArrayList<String>();
			for (Bundle b : said) {
				// A broadcast without msgtype reads as 0, and a missing arg1 adds null to the
				// list.
				if (b.getInt("msgtype") == msgtype) {
					args.add(b.getString("arg1"));
				}
			}
			return args;
		}

		/** The package that the first broadcast of one type was addressed to. */
		String to(int msgtype) {
			for (Bundle b : said) {
				if (b.getInt("msgtype") == msgtype) {
					return b.getString("to");
				}
			}
			return null;
		}

		/** Whether the peer heard on the topic a payload holding the part. */
		boolean heard(String topic, String part) {
			for (String h : heard) {
				// The trailing space in the prefix means "t4/out" does not match a payload heard
				// on "t4/outer".
				if (h.startsWith(topic + " ") && h.contains(part)) {
					return true;
				}
			}
			return false;
		}

		void send(int msgtype, String... args) {
			Intent intent = new Intent(ChatService.MESSAGE_RECEIVER_ACTION).putExtra("msgtype", msgtype);
			// Arguments become arg1, arg2 and so on, in the order given.
			for (int i = 0; i < args.length; i++) {
				intent.putExtra("arg" + (i + 1), args[i]);
			}
			host.game.sendBroadcast(intent);
		}

		void publish(String topic, String payload) throws MqttException {
			// Published at QoS 1, not retained.
			peer.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
		}

		/** Publishes a chat payload holding the data, with a new message id unless it has one; returns the id. */
		String publish(String path, JSONObject data) throws Exception {
			// optString keeps a given messageId; the generated default is computed either way but
			// used only when none is set.
			String messageId = data.optString("messageId", MessageGenerator.generateMessageId());
			data.put("messageId", messageId).put("timestamp", Util.parseFullTime(System.currentTimeMillis()));
			publish(path, new JSONObject().put("type", "MESSAGE").put("data", data).toString());
			return messageId;
		}

		static JSONObject data(String topicId, String type, String userId, String name, String text) throws Exception {
			return new JSONObject().put("topicId", topicId).put("type", type).put("text", text)
					.put("from", new JSONObject().put("userId", userId).put("fullname", name));
		}

		/** Waits until the SDK hears the topic, probing it with a payload that the SDK and stand-in pass over. */
		void awaitSubscribed(String topic) throws Exception {
			// Only 13 broadcasts after the starting count are taken, so earlier probes cannot
			// satisfy this wait; each round publishes a PROBE and passes 300 ms, repeating until
			// the SDK reports the topic.
			int before = args(13).size();
			host.until(() -> {
				publish(topic, "{\"type\":\"PROBE\",\"data\":{}}");
				host.pass(300);
				return args(13).subList(before, args(13).size()).contains(topic);
			});
		}

		void close() throws MqttException {
			host.game.getApplicationContext().unregisterReceiver(this);
			peer.disconnect();
			peer.close();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// The package is copied onto the extras as "to", since only the extras are kept and
			// to() reads it from there.
			extras.putString("to", intent.getPackage());
			said.add(extras);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			heard.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
		}

		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
