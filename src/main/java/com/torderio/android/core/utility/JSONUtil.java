/*
 * Turns server JSON answers into the SDK's models. Each parse method reads the "data" object, or
 * the item it is given, through the lenient getters, so absent or mistyped parts become defaults,
 * empty objects or empty arrays instead of exceptions. The parsers therefore never throw
 * JSONException, and a missing "data" yields a model full of defaults or an empty list rather than
 * null. Defaults differ by parser: most text fields fall back to null, while parsePlayer and the
 * subscription fields fall back to "".
 */
package com.torderio.android.core.utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.entity.Player;

/**
 * Readers of the server's JSON answers. The getters give the default instead of throwing when a
 * key is absent, null or of another type.
 */
public class JSONUtil {

	private static final String DATA = "data";

	/**
	 * JSONException covers both an absent key and a value that cannot be read as a boolean;
	 * org.json also reads the strings "true" and "false" as booleans.
	 */
	public static boolean getBoolean(JSONObject obj, String key, boolean def) {
		try {
			return obj.getBoolean(key);
		} catch (JSONException e) {
			return def;
		}
	}

	/**
	 * org.json also accepts numbers given as strings or doubles here, so both "12" and 12.7 give
	 * the int 12.
	 */
	public static int getInt(JSONObject obj, String key, int def) {
		try {
			return obj.getInt(key);
		} catch (JSONException e) {
			return def;
		}
	}

	/**
	 * Private because only the voice message length is read as a long.
	 */
	private static long getLong(JSONObject obj, String key, long def) {
		try {
			return obj.getLong(key);
		} catch (JSONException e) {
			return def;
		}
	}

	public static String getString(JSONObject obj, String key, String def) {
		// isNull is true both for an absent key and for JSON null. Checking it first keeps a JSON
		// null from coming back as the text "null".
		if (obj.isNull(key)) {
			return def;
		}
		try {
			return obj.getString(key);
		} catch (JSONException e) {
			return def;
		}
	}

	/**
	 * @return the object, or an empty object when it is absent
	 */
	public static JSONObject getJSONObject(JSONObject obj, String key) {
		try {
			return obj.getJSONObject(key);
		} catch (JSONException e) {
			// The empty object lets callers chain further getters, which then all return their
			// defaults.
			return new JSONObject();
		}
	}

	/**
	 * @return the object at that index, or an empty object
	 */
	public static JSONObject getJSONObject(JSONArray arr, int index) {
		try {
			return arr.getJSONObject(index);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * @return the array, or an empty array when it is absent
	 */
	public static JSONArray getJSONArray(JSONObject obj, String key) {
		try {
			return obj.getJSONArray(key);
		} catch (JSONException e) {
			// An empty array makes the callers' loops run zero times.
			return new JSONArray();
		}
	}

	/**
	 * Reads the subscriptions answer: the broker, the credentials, the will (null when absent)
	 * and the topics to subscribe.
	 */
	public static Subscription parseSubscriptions(JSONObject response) {
		JSONObject data = getJSONObject(response, DATA);
		Subscription subscription = new Subscription();
		subscription.host = getString(data, "host", "");
		subscription.port = getInt(data, "port", 0);
		subscription.encrypt = getString(data, "encrypt", "");
		subscription.clientId = getString(data, "clientId", "");
		subscription.username = getString(data, "username", "");
		subscription.password = getString(data, "password", "");

		// isNull is also true for an absent key, so will stays null unless the answer gives one. A
		// will that is present but not an object still gets a Will holding "" and 0.
		if (!data.isNull("will")) {
			JSONObject will = getJSONObject(data, "will");
			subscription.will = new Subscription.Will();
			subscription.will.topic = getString(will, "topic", "");
			subscription.will.payload = getString(will, "payload", "");
			subscription.will.qos = getInt(will, "qos", 0);
		}

		JSONArray topics = getJSONArray(data, "topics");
		// Topics are added in answer order, and a topic without a name keeps topicName null.
		for (int i = 0; i < topics.length(); i++) {
			JSONObject item = getJSONObject(topics, i);
			Subscription.SubscribeTopic topic = new Subscription.SubscribeTopic();
			topic.topicName = getString(item, "topicName", null);
			topic.qos = getInt(item, "qos", 0);
			subscription.topics.add(topic);
		}
		return subscription;
	}

	/**
	 * @param languages the track answer's languages, or null
	 * @return the languages, empty for null
	 */
	public static List<Language> parseLanguage(JSONArray languages) {
		List<Language> list = new ArrayList<Language>();
		if (languages == null) {
			return list;
		}
		for (int i = 0; i < languages.length(); i++) {
			// An element that is not an object still yields a Language, with all three fields
			// null.
			JSONObject item = getJSONObject(languages, i);
			Language language = new Language();
			language.setCode(getString(item, "code", null));
			language.setName(getString(item, "name", null));
			language.setDownloadUrl(getString(item, "downloadUrl", null));
			list.add(language);
		}
		return list;
	}

	/**
	 * Reads the topic of a topic answer. An absent key gives null (notification: false).
	 */
	public static TopicEntity parseTopicInfo(JSONObject response) {
		// A missing data object gives a TopicEntity whose fields are all null and whose
		// notification is false; the result is never null.
		JSONObject data = getJSONObject(response, DATA);
		TopicEntity topic = new TopicEntity();
		topic.setTopicId(getString(data, "topicId", null));
		topic.setName(getString(data, "name", null));
		topic.setImage(getString(data, "image", null));
		topic.setType(getString(data, "type", null));
		topic.setSubType(getString(data, "subType", null));
		topic.setNotification(getBoolean(data, "notification", false));
		topic.setPathPub(getString(data, "pathPub", null));
		topic.setPathSub(getString(data, "pathSub", null));
		topic.setCreatorId(getString(data, "creatorId", null));
		topic.setCreatorName(getString(data, "creatorName", null));
		topic.setCreatorAvatar(getString(data, "creatorAvatar", null));
		topic.setGameId(getString(data, "gameId", null));
		topic.setGamePackageName(getString(data, "gamePackageName", null));
		topic.setGameIcon(getString(data, "gameIcon", null));
		topic.setAliasId(getString(data, "aliasId", null));
		topic.setAliasName(getString(data, "aliasName", null));
		topic.setAliasAvatar(getString(data, "aliasAvatar", null));
		topic.setLastMessage(getString(data, "lastMessage", null));
		return topic;
	}

	/**
	 * Reads the messages of a history answer in the order given. Types other than text,
	 * add_user, kick_user, left, image, sticky and voice are skipped.
	 */
	public static List<Message> parseMessages(JSONObject response) {
		List<Message> list = new ArrayList<Message>();
		JSONArray messages = getJSONArray(getJSONObject(response, DATA), "messages");

		for (int i = 0; i < messages.length(); i++) {
			JSONObject item = getJSONObject(messages, i);
			// An absent type becomes "", which matches no branch, so the message is skipped.
			String type = getString(item, "type", "");
			Message message;

			if (type.equals("text") || type.equals("add_user") || type.equals("kick_user")
					|| type.equals("left")) {
				TextMessage textMessage = new TextMessage();
				textMessage.setText(getString(item, "text", null));
				// Only plain text gets the fallback colour "000000". The add_user, kick_user and
				// left notices keep null unless the answer gives a colour.
				textMessage.setTextColor(getString(item, "textColor",
						type.equals("text") ? "000000" : null));
				message = textMessage;
			} else if (type.equals("image")) {
				ImageMessage imageMessage = new ImageMessage();
				imageMessage.setAttachmentId(getString(item, "attachmentId", null));
				imageMessage.setUrl(getString(item, "url", null));
				imageMessage.setThumb(getString(item, "thumb", null));
				imageMessage.setWidth(getInt(item, "width", 0));
				imageMessage.setHeight(getInt(item, "height", 0));
				message = imageMessage;
			} else if (type.equals("sticky")) {
				message = new StickerMessage(getString(item, "emojiId", null));
			} else if (type.equals("voice")) {
				VoiceMessage voiceMessage = new VoiceMessage();
				voiceMessage.setAttachmentId(getString(item, "attachmentId", null));
				voiceMessage.setUrl(getString(item, "url", null));
				voiceMessage.setLength(getLong(item, "length", 0));
				message = voiceMessage;
			} else {
				// Skipping here, before the shared fields are read, keeps unknown types out of the
				// list entirely.
				continue;
			}

			// An absent from object gives an empty one, so the sender ids and name become null.
			JSONObject from = getJSONObject(item, "from");
			message.setMessageId(getString(item, "messageId", null));
			message.setType(type);
			message.setTimestamp(getString(item, "timestamp", null));
			// Every message read from history gets status 0.
			message.setStatus(0);
			message.setFromUserId(getString(from, "userId", null));
			message.setFromAliasId(getString(from, "aliasId", null));
			message.setFromUserName(getString(from, "fullname", null));
			list.add(message);
		}
		return list;
	}

	/**
	 * Reads the users of a topic's user list answer.
	 */
	public static List<UserEntity> parseChatUserList(JSONObject response) {
		List<UserEntity> list = new ArrayList<UserEntity>();
		// Users are returned in answer order, and "fullname" fills the display name.
		JSONArray users = getJSONArray(getJSONObject(response, DATA), "users");

		for (int i = 0; i < users.length(); i++) {
			JSONObject item = getJSONObject(users, i);
			UserEntity user = new UserEntity();
			user.setUserId(getString(item, "userId", null));
			user.setAliasId(getString(item, "aliasId", null));
			user.setDisplayName(getString(item, "fullname", null));
			user.setAvatar(getString(item, "avatar", null));
			list.add(user);
		}
		return list;
	}

	/**
	 * Reads one player of a players answer.
	 */
	public static Player parsePlayer(JSONObject item) {
		Player player = new Player();
		// Unlike the other parsers, absent text here gives "", so the player's text fields are
		// never null.
		player.setUserId(getString(item, "userId", ""));
		player.setName(getString(item, "name", ""));
		player.setAvatar(getString(item, "avatar", ""));
		player.setTotalFollowers(getInt(item, "totalFollowers", 0));
		player.setAliasId(getString(item, "aliasId", ""));
		// The answer's key is "isFollowed"; an absent or unreadable value gives false.
		player.setFollowed(getBoolean(item, "isFollowed", false));
		return player;
	}
}
