/*
 * Checks ConversationManager's local store directly: topics kept once per topic id, user lists per
 * topic, history read back in pages as typed messages, sticker packs grouped with their stickers,
 * and the seen-by text. store() fetches the store bound to the game on each call; SdkTest nulls
 * that singleton and deletes the app folder before each test. The history test seeds fifty
 * messages of mixed types and checks paging, round-tripped fields and which message id counts as
 * the newest sent.
 */
package com.torderio.android.chat.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.utility.Util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local store as the chat uses it; no server. */
public class ConversationManagerTest extends SdkTest {

	private ConversationManager store() {
		return ConversationManager.getInstance(host.game);
	}

	/**
	 * Builds a group topic with notification on and pathSub set to "chat/" plus the topic id.
	 */
	private static TopicEntity topic(String topicId, String name) {
		TopicEntity topic = new TopicEntity();
		topic.setTopicId(topicId);
		topic.setName(name);
		topic.setType("group");
		topic.setPathSub("chat/" + topicId);
		topic.setNotification(true);
		return topic;
	}

	@Test
	public void topicsAreAddedOnceAndKeepTheirUsers() {
		TopicEntity first = store().addTopicToDB(topic("t1", "Raid"));
		// Adding t1 again under another name must return the same row and keep "Raid", so the
		// first add wins.
		TopicEntity again = store().addTopicToDB(topic("t1", "Other name"));
		store().addTopicToDB(topic("t2", "Trade"));
		assertEquals(first.getId(), again.getId());
		assertEquals(1, DaoManager.getInstance(host.game).getTopicEntityDao().queryBuilder()
				.where(TopicEntityDao.Properties.TopicId.eq("t1")).count());
		assertEquals("Raid", store().getTopicEntityById("t1").getName());
		assertEquals("chat/t1", store().getTopicById("t1").getPathSub());
		assertNull(store().getTopicById("t9"));
		assertFalse(store().checkTopicExists("t9"));

		store().saveTopicUserList("t1", Arrays.asList(new UserEntity(null, "u2", null, "Bob Le", "a", null),
				new UserEntity(null, "u3", null, "Carol Pham", "b", null)));
		List<UserEntity> users = store().getTopicUserList("t1");
		assertEquals(Arrays.asList("Bob Le", "Carol Pham"), Arrays.asList(users.get(0).getDisplayName(), users.get(1).getDisplayName()));
		// A topic with no users and an unknown topic both give an empty list, not null.
		assertEquals(0, store().getTopicUserList("t2").size());
		assertEquals(0, store().getTopicUserList("t9").size());

		// a player in both topics leaves one of them
		UserEntity bob = new UserEntity(null, "u2", null, "Bob Le", "a", null);
		store().saveTopicUserList("t2", Arrays.asList(bob));
		// Removing Bob from t2 must leave his t1 membership alone, so t1 still has two users.
		store().removeUser(bob, "t2");
		assertEquals(2, store().getTopicUserList("t1").size());
		assertEquals(0, store().getTopicUserList("t2").size());
	}

	@Test
	public void messagesOfEachTypeComeBackAPageAtATimeOldestFirst() {
		store().addTopicToDB(topic("t1", "Raid"));
		long start = System.currentTimeMillis();
		// The kind cycles on i % 5: 1 image, 2 sticker, 3 voice, 4 and 0 text; the type string
		// comes from the array at the same index, so i = 4 is a text message typed add_user.
		for (int i = 1; i <= 50; i++) {
			Message message;
			switch (i % 5) {
			case 1:
				ImageMessage image = new ImageMessage();
				image.setUrl("https://x/" + i);
				image.setWidth(40);
				image.setHeight(30);
				message = image;
				break;
			case 2:
				message = new StickerMessage("s" + i);
				break;
			case 3:
				VoiceMessage voice = new VoiceMessage();
				voice.setUrl("https://v/" + i);
				voice.setLength(i);
				message = voice;
				break;
			default:
				TextMessage text = new TextMessage();
				text.setText("line " + i);
				// Only m10 gets a colour; the other texts leave it null.
				text.setTextColor(i == 10 ? "ff0000" : null);
				message = text;
			}
			message.setType(new String[] { "text", "image", "sticky", "voice", "add_user" }[i % 5]);
			// %02d pads with a zero, so 7 becomes m07 and ids sort in seed order.
			message.setMessageId(String.format("m%02d", i));
			message.setFromUserName("Bob Le");
			// Timestamps one second apart give the messages the same order as their ids.
			message.setTimestamp(Util.parseFullTime(start + i * 1000L));
			// Status 1 marks only m50; all the others are stored with 0.
			store().addMessageToDB(message, i == 50 ? 1 : 0, "t1");
		}

		// Offset 0 gives the newest 20, m31 to m50, oldest first; offset 20 gives m11 to m30, and
		// offset 40 only the ten that remain.
		assertEquals(ids(31, 50), ids(store().getCachedChatHistory("t1", 0)));
		assertEquals(ids(11, 30), ids(store().getCachedChatHistory("t1", 20)));
		List<Message> oldest = store().getCachedChatHistory("t1", 40);
		assertEquals(ids(1, 10), ids(oldest));
		ImageMessage image = (ImageMessage) oldest.get(0);
		assertEquals(Arrays.asList("https://x/1", 40, 30), Arrays.<Object> asList(image.getUrl(), image.getWidth(), image.getHeight()));
		assertEquals("s2", ((StickerMessage) oldest.get(1)).getStickerId());
		VoiceMessage voice = (VoiceMessage) oldest.get(2);
		assertEquals(Arrays.<Object> asList("https://v/3", 3L), Arrays.<Object> asList(voice.getUrl(), voice.getLength()));
		// m04 keeps its add_user type yet still reads back as a text message.
		assertEquals(Arrays.asList("add_user", "line 4"), Arrays.asList(oldest.get(3).getType(), ((TextMessage) oldest.get(3)).getText()));
		TextMessage text = (TextMessage) oldest.get(4);
		// A null text colour reads back as "000000".
		assertEquals(Arrays.asList("line 5", "000000", "Bob Le"), Arrays.asList(text.getText(), text.getTextColor(), text.getFromUserName()));
		assertEquals("ff0000", ((TextMessage) oldest.get(9)).getTextColor());

		// m50 is still sending: the newest sent one is m49
		assertEquals("m49", store().getAfterMessageId("t1"));
		// An unknown topic gives an empty string, not null, and an empty history.
		assertEquals("", store().getAfterMessageId("t9"));
		assertEquals(0, store().getCachedChatHistory("t9", 0).size());
	}

	/**
	 * Inclusive at both ends and formatted as in the seed; 1 to 3 gives m01, m02, m03.
	 */
	private static List<String> ids(int from, int to) {
		List<String> ids = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			ids.add(String.format("m%02d", i));
		}
		return ids;
	}

	private static List<String> ids(List<Message> messages) {
		List<String> ids = new ArrayList<String>();
		for (Message message : messages) {
			ids.add(message.getMessageId());
		}
		return ids;
	}

	@Test
	public void stickerPacksKeepTheirStickers() {
		store().saveStickerPacks(Arrays.asList(new StickerPack(null, "p1", "Basics", "i1"), new StickerPack(null, "p2", "Colors", "i2")));
		store().saveStickers(Arrays.asList(new Sticker(null, "s1", "a", null), new Sticker(null, "s2", "b", null)), "p1");
		store().saveStickers(Arrays.asList(new Sticker(null, "s5", "c", null)), "p2");
		List<String> shown = new ArrayList<String>();
		for (StickerPack pack : store().getAllStickers()) {
			shown.add(pack.getName());
			for (Sticker sticker : pack.getStickers()) {
				shown.add(sticker.getStickerId());
			}
		}
		// Packs come back in the order saved, each followed by its own stickers.
		assertEquals(Arrays.asList("Basics", "s1", "s2", "Colors", "s5"), shown);
		assertEquals("Colors", store().getStickerPackById("p2").getName());
	}

	@Test
	public void seenByNamesSixThenCountsTheRest() {
		List<String> names = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");
		// Up to six names are listed; beyond six the rest are counted, so nine names give six
		// names and "3 more".
		assertEquals("Seen by a, b, c, d, e, f", ConversationManager.getSeenMessage(host.game, names.subList(0, 6)));
		assertEquals("Seen by a, b, c, d, e, f, 1 more", ConversationManager.getSeenMessage(host.game, names.subList(0, 7)));
		assertEquals("Seen by a, b, c, d, e, f, 3 more", ConversationManager.getSeenMessage(host.game, names));
	}
}
