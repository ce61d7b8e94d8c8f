/*
 * Drives Grace's chat session through the Chat helper from ChatServiceTest, which publishes onto
 * broker topics and waits for subscriptions, and checks what the conversation store and the
 * notification manager do with what arrives. signInGrace waits until both clan topics are
 * subscribed before fetching the ConversationManager, so every publish in a test body goes to a
 * topic Grace already listens on. unwatch closes the helper after each test. shown reads
 * notification titles straight from the system shadow, independently of host.newNotifications.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatServiceTest.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Grace (u7) in her clans Sky Pirates (c14, with Frank) and Sea Serpents (c22), which no other test uses. */
public class PushTest extends SdkTest {

	private Chat chat;
	private ConversationManager store;

	@Before
	public void signInGrace() throws Exception {
		chat = new Chat(host);
		signIn("grace", "CHAT");
		// The helper must hold exactly one entry under args(10) before the subscription waits
		// begin.
		host.until(() -> chat.args(10).size() == 1);
		chat.awaitSubscribed("chat/c14");
		chat.awaitSubscribed("chat/c22");
		store = ConversationManager.getInstance(host.game);
	}

	@After
	public void unwatch() throws Exception {
		chat.close();
	}

	/**
	 * Publishes a text message from userId, shown as name, onto chat/<topicId>; the value returned
	 * by publish is what the tests later look up with checkMessageExists.
	 */
	private String say(String topicId, String userId, String name, String text) throws Exception {
		return chat.publish("chat/" + topicId, Chat.data(topicId, "text", userId, name, text));
	}

	/**
	 * Searching "Sky" lists the clan, and tapping it opens the conversation; "like" appearing is
	 * the sign the conversation view is up, and its absence after back is the sign it has closed.
	 */
	private void openSkyPirates() throws Exception {
		sdk().showChat();
		host.until(() -> host.find("Search") != null);
		host.type("Sky");
		host.tap("Search");
		host.until(() -> host.find("Sky Pirates") != null);
		host.tap("Sky Pirates");
		host.until(() -> host.find("like") != null);
	}

	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		// Every notification still posted is read, not only new ones; String.valueOf turns a
		// missing title into the text "null" instead of throwing.
		for (Notification n : shadowOf((NotificationManager) host.game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		}
		return titles;
	}

	@Test
	public void othersMessagesRaiseOneNotificationPerTopicUntilItIsOpened() throws Exception {
		// The topic is not stored before its first message, so the message from another member is
		// what creates it.
		assertFalse(store.checkTopicExists("c14"));
		say("c14", "u6", "Frank Do", "Ahoy");
		// The notification text is the topic title followed by each "sender: text", joined with "
		// | ".
		host.until(() -> host.newNotifications().contains("Sky Pirates | Frank Do: Ahoy"));
		assertTrue(store.checkTopicExists("c14"));

		// her own message, delivered twice, is stored once and raises nothing
		String own = MessageGenerator.generateMessageId();
		for (int i = 0; i < 2; i++) {
			chat.publish("chat/c14", Chat.data("c14", "text", "u7", "Grace Ngo", "Back soon").put("messageId", own));
		}
		say("c14", "u6", "Frank Do", "Land ho");
		// Frank's second message is appended to the same notification as the first, and Grace's
		// own message does not appear in it.
		host.until(() -> host.newNotifications().contains("Sky Pirates | Frank Do: Ahoy | Frank Do: Land ho"));
		assertEquals(1, store.getMessageEntityDao().queryBuilder().where(MessageEntityDao.Properties.MessageId.eq(own)).count());
		say("c22", "u6", "Frank Do", "Hello");
		host.until(() -> host.newNotifications().contains("Sea Serpents | Frank Do: Hello"));
		// One notification per topic: c14 and c22 give two.
		assertEquals(2, shown().size());

		openSkyPirates();
		// Opening the conversation removes its notification and leaves the other topic's.
		assertEquals(Arrays.asList("Sea Serpents"), shown());
		say("c14", "u6", "Frank Do", "Anyone?");
		// While the conversation is open, a new message is shown in it rather than raising a
		// notification.
		host.until(() -> host.find("Anyone?") != null);
		host.back();
		host.until(() -> host.find("like") == null);

		TopicEntity quiet = store.getTopicById("c14");
		quiet.setNotification(false);
		// Notifications are switched off for c14 by storing the topic with its flag cleared.
		store.updateTopicNotification(quiet);
		String late = say("c14", "u6", "Frank Do", "Still there?");
		// The wait for the stored message ensures delivery has happened, so the empty check after
		// 1000 ms covers that message.
		host.until(() -> store.checkMessageExists(late));
		host.pass(1000);
		assertEquals(Collections.emptyList(), host.newNotifications());
	}

	@Test
	public void beingKickedUnsubscribesAndClosesTheConversationAndBeingAddedSubscribes() throws Exception {
		openSkyPirates();
		// The kick arrives on Grace's personal users/u7 topic, and its userId names her as the one
		// removed.
		chat.publish("users/u7", Chat.data("c14", "kick_user", "u6", "Frank Do", "Frank Do removed Grace Ngo").put("userId", "u7"));
		host.until(() -> host.find("like") == null);
		host.pass(500);
		String unheard = say("c14", "u6", "Frank Do", "Gone?");
		chat.awaitSubscribed("users/u7");
		// A message sent after the kick is never stored, because the topic is no longer
		// subscribed.
		assertFalse(store.checkMessageExists(unheard));

		chat.publish("users/u7", Chat.data("c14", "add_user", "u6", "Frank Do", "Frank Do added Grace Ngo").put("userId", "u7"));
		// Being added back on the personal topic subscribes chat/c14 again.
		chat.awaitSubscribed("chat/c14");

		// another player added is kept as a row of the conversation, with its time
		String added = chat.publish("chat/c14", Chat.data("c14", "add_user", "u6", "Frank Do", "Frank Do added Ivan Dang").put("userId", "u9"));
		host.until(() -> store.checkMessageExists(added));
		MessageEntity row = store.getMessageEntityById(added);
		// Type and topic id are compared as a single list, so a failure shows both values
		// together.
		assertEquals(Arrays.asList("add_user", store.getTopicEntityById("c14").getId()), Arrays.<Object> asList(row.getType(), row.getTopicId()));
		assertNotNull(row.getTimestamp());
		// the conversation opens with that row as its newest
		host.back();
		// Going back leaves the chat screen; Search disappearing marks that it is gone before the
		// conversation is reopened.
		host.until(() -> host.find("Search") == null);
		openSkyPirates();
		// The newest row is the add_user text, and the enabled input shows that Grace can write in
		// the conversation again.
		host.until(() -> host.texts().contains("Frank Do added Ivan Dang") && host.firstOf(host.topWindow(), EditText.class).isEnabled());
	}

	@Test
	public void uploadNotificationsShowTheirPercentThenTheirMessage() throws Exception {
		TordeRioNotificationManager notifications = new TordeRioNotificationManager(host.game);
		NotificationManager system = (NotificationManager) host.game.getSystemService(Context.NOTIFICATION_SERVICE);
		// With 5, 10 and 50, the posted notification carries a determinate progress of 50 on a
		// scale of 100.
		notifications.showUploadNotification("Photo", 5, 10, 50);
		Bundle progress = shadowOf(system).getNotification(69).extras;
		assertEquals(Arrays.asList(100, 50, false), Arrays.<Object> asList(progress.getInt(Notification.EXTRA_PROGRESS_MAX),
				progress.getInt(Notification.EXTRA_PROGRESS), progress.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)));
		notifications.showUploadComplete("Photo", "Sent to Sky Pirates");
		// Completion is posted under a separate id from the progress notification, and its text is
		// the message that was given.
		assertEquals("Sent to Sky Pirates", String.valueOf(shadowOf(system).getNotification(96).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}
}
