/*
 * Builds the JSON strings sent for four kinds of chat message: text, sticker, voice and image.
 * Each generator wraps a data object in an envelope whose type is "MESSAGE". The data object holds
 * the kind-specific fields, a lowercase kind tag, a "from" object, the topic id and the message
 * id. PushReceiveProcessingCenter reads this same shape and matches the kind tags text, sticky,
 * voice and image. generateMessageId supplies the ids the receiving side uses to spot a message
 * delivered twice.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageGenerator
{
	/**
	 * The text payload carries text, textColor and timestamp. If a put throws JSONException, the
	 * trace is printed and whatever was already added is still serialised and returned, so callers
	 * always get a string.
	 */
	public static String generateTextMessage(TextMessage msg, String topicId, boolean anonymousMode)
	{
		JSONObject sendingObj = new JSONObject();
		try
		{
			sendingObj.put("type", "MESSAGE");
			JSONObject dataObj = new JSONObject();

			dataObj.put("text", msg.getText());
			dataObj.put("textColor", msg.getTextColor());
			dataObj.put("timestamp", msg.getTimestamp());
			dataObj.put("type", "text");

			JSONObject fromObj = new JSONObject();

			// Anonymous senders get only aliasId. The receiver notifies only when a non-empty
			// userId is present, so anonymous messages are stored there without a notification.
			if (anonymousMode)
				fromObj.put("aliasId", msg.getFromAliasId());
			else
				fromObj.put("userId", msg.getFromUserId());

			fromObj.put("fullname", msg.getFromUserName());
			dataObj.put("from", fromObj);

			dataObj.put("topicId", topicId);
			dataObj.put("messageId", msg.getMessageId());
			sendingObj.put("data", dataObj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sendingObj.toString();
	}

	public static String generateStickerMessage(StickerMessage msg, String topicId, boolean anonymousMode)
	{
		JSONObject sendingObj = new JSONObject();
		try
		{
			sendingObj.put("type", "MESSAGE");
			JSONObject dataObj = new JSONObject();
			// The sticker id travels under the key emojiId with the kind tag sticky. The receiver
			// reads exactly these names, so renaming either on one side alone stops stickers from
			// being parsed.
			dataObj.put("emojiId", msg.getStickerId());
			dataObj.put("timestamp", msg.getTimestamp());
			dataObj.put("type", "sticky");

			JSONObject fromObj = new JSONObject();

			if (anonymousMode)
				fromObj.put("aliasId", msg.getFromAliasId());
			else
				fromObj.put("userId", msg.getFromUserId());

			fromObj.put("fullname", msg.getFromUserName());
			dataObj.put("from", fromObj);

			dataObj.put("topicId", topicId);
			dataObj.put("messageId", msg.getMessageId());
			sendingObj.put("data", dataObj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sendingObj.toString();
	}

	public static String generateVoiceMessage(VoiceMessage msg, String topicId, boolean anonymousMode)
	{
		JSONObject sendingObj = new JSONObject();
		try
		{
			sendingObj.put("type", "MESSAGE");
			JSONObject dataObj = new JSONObject();
			// The receiver requires length, url and attachmentId, and reads length back as a long.
			dataObj.put("length", msg.getLength());
			dataObj.put("url", msg.getUrl());
			dataObj.put("attachmentId", msg.getAttachmentId());
			dataObj.put("timestamp", msg.getTimestamp());
			dataObj.put("type", "voice");

			JSONObject fromObj = new JSONObject();

			if (anonymousMode)
				fromObj.put("aliasId", msg.getFromAliasId());
			else
				fromObj.put("userId", msg.getFromUserId());

			fromObj.put("fullname", msg.getFromUserName());
			dataObj.put("from", fromObj);

			dataObj.put("topicId", topicId);
			dataObj.put("messageId", msg.getMessageId());
			sendingObj.put("data", dataObj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sendingObj.toString();
	}

	public static String generateImageMessage(ImageMessage msg, String topicId, boolean anonymousMode)
	{
		JSONObject sendingObj = new JSONObject();
		try
		{
			sendingObj.put("type", "MESSAGE");
			JSONObject dataObj = new JSONObject();
			// On the receiving side thumb is optional, but url, attachmentId, width and height are
			// required.
			dataObj.put("thumb", msg.getThumb());
			dataObj.put("url", msg.getUrl());
			dataObj.put("attachmentId", msg.getAttachmentId());
			dataObj.put("width", msg.getWidth());
			dataObj.put("height", msg.getHeight());
			dataObj.put("timestamp", msg.getTimestamp());
			dataObj.put("type", "image");

			JSONObject fromObj = new JSONObject();

			if (anonymousMode)
				fromObj.put("aliasId", msg.getFromAliasId());
			else
				fromObj.put("userId", msg.getFromUserId());

			fromObj.put("fullname", msg.getFromUserName());
			dataObj.put("from", fromObj);

			dataObj.put("topicId", topicId);
			dataObj.put("messageId", msg.getMessageId());
			sendingObj.put("data", dataObj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sendingObj.toString();
	}
	
	/**
	 * Returns the hex form of a newly constructed ObjectId. The value goes into messageId, and the
	 * receiver skips a message whose id is already stored.
	 */
	public static String generateMessageId()
	{
		return new ObjectId().toHexString();
	}

}
