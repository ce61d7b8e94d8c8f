/*
 * Turns incoming chat push payloads into stored messages and system notifications. A single shared
 * instance, set up by init before any push is handled, parses the envelope and makes sure the
 * topic is known locally, fetching and saving it through the web service first when it is not. It
 * then builds a MessageEntity for the message kind and inserts it once per message id. For
 * messages from other users it records a notification line, downloads and caches the topic image
 * and loads the topic's stored lines on background threads, then posts an inbox notification on
 * the UI thread. Membership changes that concern the current user become subscribe or unsubscribe
 * broadcasts to the chat service instead of stored messages.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Notification;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.TopicEntity;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiveProcessingCenter
{
	/**
	 * Used both as the log tag and as the request tag passed to getTopicInfo.
	 */
	private static final String TAG = PushReceiveProcessingCenter.class
			.getSimpleName();

	private ConversationManager conversationManager;
	private Context context;
	private TordeRioPreferences preferences;
	private TordeRioNotificationManager notificationManager;
	private static PushReceiveProcessingCenter defaultInstance;
	private MessageEntityDao messageEntityDao;
	private TordeRioWS networkOperator;
	private DaoManager daoManager;

	/**
	 * Lazily creates the shared instance with a double check under the class lock. The instance
	 * has no collaborators until init is called, so init must run before processPushMessage.
	 */
	public static PushReceiveProcessingCenter getInstance()
	{
		if (defaultInstance == null)
			synchronized (PushReceiveProcessingCenter.class)
			{
				if (defaultInstance == null)
					defaultInstance = new PushReceiveProcessingCenter();
			}
		return defaultInstance;
	}

	/**
	 * Wires the context, the preferences and the shared web service, conversation, DAO and
	 * notification helpers into this instance. It returns the instance so getInstance().init(...)
	 * can be chained. Calling it again replaces all of them.
	 */
	public PushReceiveProcessingCenter init(Context context, TordeRioPreferences preferences)
	{
		this.context = context;
		this.preferences = preferences;
		this.networkOperator = TordeRioWS.getInstance().initialize(context);
		conversationManager = ConversationManager.getInstance(context);
		daoManager = DaoManager.getInstance(context);
		messageEntityDao = daoManager.getMessageEntityDao();
		notificationManager = new TordeRioNotificationManager(context);
		return this;
	}

	/**
	 * Handles only envelopes whose type equals MESSAGE, ignoring case; anything else is parsed and
	 * dropped. Malformed JSON, or a missing type or data key, ends in a printed JSONException with
	 * nothing stored.
	 */
	public void processPushMessage(String msg)
	{
		try
		{
			final JSONObject dataObject = new JSONObject(msg);
			String type = dataObject.getString("type");

			JSONObject data = dataObject.getJSONObject("data");

			if (type.equalsIgnoreCase("MESSAGE"))
			{

				final String topicId = data.getString("topicId");
				if (!conversationManager.checkTopicExists(topicId))
				{
					// For an unknown topic this returns at once. The message is handled later in
					// getTopicInfoSuccess, or lost if the request fails.
					networkOperator.getTopicInfo(TAG, topicId,
							getTopicInfoSuccess(data), getTopicInfoError());
				} else
				{
					TopicEntity topicEntity = conversationManager
							.getTopicEntityById(topicId);
					if (topicEntity != null)
					{
						// The copy carries topic id, name, image, type and pathSub.
						// processChatNotifications reads the stored entity back by id and uses
						// this object only for its topic id and pathSub.
						TopicEntity topic = new TopicEntity();
						topic.setTopicId(topicEntity.getTopicId());
						topic.setName(topicEntity.getName());
						topic.setImage(topicEntity.getImage());
						topic.setType(topicEntity.getType());
						topic.setPathSub(topicEntity.getPathSub());
						processChatNotifications(data, topic);
					}
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The returned listener keeps the push data so that, once the topic is fetched, it saves the
	 * topic and then processes that same message. A response is accepted only when status is true
	 * and errorCode is 0; otherwise the message is dropped without a log.
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess(final JSONObject data)
	{
		return new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.d(TAG, response.toString());
				try
				{
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					if (status && errorCode == 0)
					{
						TopicEntity topic = JSONUtil.parseTopicInfo(response);
						conversationManager.addTopicToDB(topic);
						processChatNotifications(data, topic);
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Maps one message data object onto a MessageEntity by its type tag, notifies for messages
	 * from other users, and inserts the entity when it is new. The entity's topic id is the stored
	 * entity's id, not the topic id string. The notification id is the one DaoManager returns for
	 * this topic.
	 */
	private void processChatNotifications(JSONObject data, final TopicEntity topic)
	{
		try
		{
			if (data != null)
			{
				MessageEntity messageEntity = new MessageEntity();
				final String type = data.getString("type");
				TopicEntity topicEntity = conversationManager.getTopicEntityById(topic.getTopicId());
				final long notificationId = daoManager.getNotificationId(topic.getTopicId());

				// If the topic is still not stored, nothing is saved or shown.
				if (topicEntity != null)
				{
					// A message delivered again is neither stored nor shown again.
					final boolean isNew = !conversationManager.checkMessageExists(data.optString("messageId"));
					messageEntity.setTopicId(topicEntity.getId());
					String fromUserId = "";
					final String fromUserName;
					JSONObject fromObj = data.getJSONObject("from");

					// Both sender keys are optional. fromUserId stays empty when userId is absent,
					// as in anonymous mode, and an empty fromUserId suppresses the notification in
					// every kind below.
					if (fromObj.has("aliasId"))
						messageEntity.setFromAliasId(fromObj
								.getString("aliasId"));

					if (fromObj.has("userId"))
					{
						fromUserId = fromObj.getString("userId");
						messageEntity.setFromUserId(fromUserId);
					}

					if (TextUtils.equals(type, "text"))
					{
						String contentText, contentTicker;
						fromUserName = fromObj.getString("fullname");
						// contentText is the bare text and contentTicker prefixes the sender. For
						// example, sender Ann and text hi give "hi" and "Ann: hi";
						// persistAndShowNotificationMessage picks the prefixed form for group and
						// clan topics.
						final String text = contentText = data.getString("text");
						contentTicker = fromUserName + ": " + text;

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setType("text");
						messageEntity.setText(text);
						// A missing textColor is stored as 000000.
						if (data.has("textColor"))
							messageEntity.setTextColor(data
									.getString("textColor"));
						else
							messageEntity.setTextColor("000000");
						messageEntity.setFromUserId(fromUserId);
						messageEntity.setFromUserName(fromUserName);
						// The stored timestamp is the time of receipt, formatted by
						// Util.parseFullTime; the sender's timestamp in the payload is not read.
						long time = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(time));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(topicEntity.getId());

						// Only messages carrying a user id other than the current user's notify, once.
						// The current user's own messages are stored silently, and the comparison
						// ignores case.
						if (!TextUtils.isEmpty(fromUserId) && !fromUserId.equalsIgnoreCase(preferences.getUserId())
								&& isNew)
						{
							persistAndShowNotificationMessage(notificationId, topicEntity, fromUserId, contentText, contentTicker);
						}
					} else if (TextUtils.equals(type, "image"))
					{
						String contentText, contentTicker;
						fromUserName = fromObj.getString("fullname");
						// For image, sticker and voice messages both texts are the same sentence,
						// so group and private topics show the same line.
						contentText = contentTicker = String.format("%s sent an image", fromUserName);

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setType("image");
						messageEntity.setFromUserId(fromUserId);
						messageEntity.setFromUserName(fromUserName);
						messageEntity.setAttachmentId(data
								.getString("attachmentId"));
						// attachmentId, height, url and width are required here, and a missing one
						// aborts the whole message through JSONException. Only thumb falls back to
						// an empty string.
						messageEntity.setHeight(data.getInt("height"));
						if (data.has("thumb"))
							messageEntity.setAttachmentThumb(data
									.getString("thumb"));
						else
							messageEntity.setAttachmentThumb("");
						messageEntity.setAttachmentUrl(data.getString("url"));
						messageEntity.setWidth(data.getInt("width"));
						long time = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(time));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(topicEntity.getId());

						if (!TextUtils.isEmpty(fromUserId) && !fromUserId.equalsIgnoreCase(preferences.getUserId())
								&& isNew)
						{
							persistAndShowNotificationMessage(notificationId, topicEntity, fromUserId, contentText, contentTicker);
						}
					} else if (TextUtils.equals(type, "sticky"))
					{
						String contentText, contentTicker;
						fromUserName = fromObj.getString("fullname");

						contentText = contentTicker = String.format("%s sent a sticker", fromUserName);

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setFromUserId(fromUserId);
						messageEntity.setFromUserName(fromUserName);
						messageEntity.setStickerId(data.getString("emojiId"));
						messageEntity.setType("sticky");
						long time = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(time));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(topicEntity.getId());

						if (!TextUtils.isEmpty(fromUserId) && !fromUserId.equalsIgnoreCase(preferences.getUserId())
								&& isNew)
						{
							persistAndShowNotificationMessage(notificationId, topicEntity, fromUserId, contentText, contentTicker);
						}
					} else if (TextUtils.equals(type, "voice"))
					{
						String contentText, contentTicker;
						fromUserName = fromObj.getString("fullname");

						contentText = contentTicker = String.format("%s sent a voice message", fromUserName);

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setFromUserId(fromUserId);
						messageEntity.setFromUserName(fromUserName);
						messageEntity.setType("voice");
						messageEntity.setAttachmentId(data.getString("attachmentId"));
						messageEntity.setAttachmentUrl(data.getString("url"));
						// length is read as a long, and attachmentId and url are required.
						messageEntity.setLength(data.getLong("length"));
						long time = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(time));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(topicEntity.getId());

						if (!TextUtils.isEmpty(fromUserId) && !fromUserId.equalsIgnoreCase(preferences.getUserId())
								&& isNew)
						{
							persistAndShowNotificationMessage(notificationId, topicEntity, fromUserId, contentText, contentTicker);
						}
					}
					else if(TextUtils.equals(type, "add_user"))
					{
						// The affected user is data.userId, compared case-sensitively with
						// TextUtils.equals, unlike the case-insensitive sender check used for
						// notifications.
						final String userId = data.getString("userId");
						if(TextUtils.equals(userId, preferences.getUserId()))
						{
							// When the current user is the one added, this only asks the chat service
							// to subscribe the topic's path. The message id stays null, so nothing is
							// inserted.
							sendMessage(ChatService.MQTT_SUBSCRIBE, topic.getPathSub(), null, null);
						}
						else
						{
							// Another user's join is stored as a system line with text, type and
							// receipt time but no sender, and it never triggers a notification. A
							// payload without messageId gets an empty id, so it is still inserted.
							messageEntity.setText(data.getString("text"));
							messageEntity.setType(type);
							messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
							
							if(data.has("messageId"))
								messageEntity.setMessageId(data.getString("messageId"));
							else
								messageEntity.setMessageId("");
						}
					}
					else if(TextUtils.equals(type, "kick_user"))
					{
						final String userId = data.getString("userId");
						if(TextUtils.equals(userId, preferences.getUserId()))
						{
							// When the current user is kicked, this only broadcasts an unsubscribe
							// with the path and topic id. Nothing is inserted.
							sendMessage(ChatService.MQTT_UNSUBSCRIBE, topic.getPathSub(), topic.getTopicId(), null);
						}
						else
						{
							messageEntity.setText(data.getString("text"));
							messageEntity.setType(type);
							messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
							
							if(data.has("messageId"))
								messageEntity.setMessageId(data.getString("messageId"));
							else
								messageEntity.setMessageId("");
						}
					}

					// Notifications above run before this insert. Repeats are not stored, and
					// neither are entities without a message id, such as the current user's own
					// add or kick.
					if(messageEntity.getMessageId() != null && isNew)
						messageEntityDao.insert(messageEntity);
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Failures are only printed; the push message that needed the topic is not retried.
	 */
	private Response.ErrorListener getTopicInfoError()
	{
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
			}
		};
	}

	/**
	 * Persists the notification message to db and shows the chat notification
	 */
	private void persistAndShowNotificationMessage(final long notificationId,
			TopicEntity topicEntity, final String fromUserId, String contentText, String contentTicker)
	{
		// Nothing is recorded or shown while the package "com.appota.torderio" is installed. It is
		// also skipped for the topic currently marked active.
		if (!Util.checkAppInstalled(context, "com.appota.torderio"))
		{
			if (!TextUtils.equals(
					topicEntity.getTopicId(),
					preferences
							.getCurrentActiveTopic()))
			{
				final NotificationMessage msg = new NotificationMessage();
				// Group and clan topics store the ticker form with the sender's name; other topics
				// store the plain content.
				msg.setMessage((topicEntity.getType().equalsIgnoreCase("group") || topicEntity
						.getType().equalsIgnoreCase("clan")) ? contentTicker
						: contentText);
				msg.setNotificationId(notificationId);
				// The line is stored even when the topic's notification flag is off; only the
				// system notification is then skipped.
				daoManager.getNotificationMessageDao()
						.insertOrReplace(msg);

				if (topicEntity.getNotification())
				{
					showChatNotifications(notificationId, fromUserId, topicEntity);
				}
			}
		}
	}

	/**
	 * Chains three steps: get the topic image in the background, load the topic's notification
	 * lines in the background, then post the inbox notification on the UI thread. continueWithTask
	 * runs the second step whether or not the image step succeeded, while onSuccess posts only if
	 * loading the lines succeeded.
	 */
	private void showChatNotifications(final long notificationId, final String fromUserId,
			final TopicEntity topic)
	{
		final String topicId = topic.getTopicId();
		// Capture keeps the bitmap from the first step, because the next step's result replaces it
		// in the chain.
		final Capture<Bitmap> bitmap = new Capture<Bitmap>();
		if (!TextUtils.equals(fromUserId, preferences.getUserId()))
		{
			Task.callInBackground(new Callable<Bitmap>()
			{
				@Override
				public Bitmap call() throws Exception
				{
					return getBitmapFromUrl(topic.getImage());
				}
			}).continueWithTask(new Continuation<Bitmap, Task<List<NotificationMessage>>>()
			{
				@Override
				public Task<List<NotificationMessage>> then(Task<Bitmap> task)
						throws Exception
				{
					bitmap.set(task.getResult());

					return getNotificationMessagesTask(topicId);
				}
			}).onSuccess(new Continuation<List<NotificationMessage>, Object>()
			{
				@Override
				public Object then(Task<List<NotificationMessage>> messages)
						throws Exception
				{
					notificationManager.showBigStyleNotification(
							notificationId, topicId, topic.getName(),
							messages.getResult(), bitmap.get());
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	}

	/**
	 * Runs on a Bolts background thread and returns the messages of the Notification that
	 * DaoManager gives for this topic id. Those messages become the lines of the inbox view.
	 */
	private Task<List<NotificationMessage>> getNotificationMessagesTask(final String topicId)
	{
		return Task
				.callInBackground(new Callable<List<NotificationMessage>>()
				{
					@Override
					public List<NotificationMessage> call() throws Exception
					{
						Notification notification = daoManager
								.getNotificationByTopicId(topicId);
						return notification.getMessages();
					}
				});
	}

	/**
	 * Returns the topic image. It downloads the image into the app folder on the first request and
	 * decodes the cached file on later ones. An IOException from the download propagates to the
	 * calling task.
	 */
	private Bitmap getBitmapFromUrl(String url) throws IOException
	{
		Bitmap bitmap;
		// The cache file name is the URL-safe Base64 of the URL, on one line, so the same URL maps to
		// the same file. A null file means the image is not cached yet.
		File f = StorageUtil.getFile(context, Base64.encodeToString(url.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		if (f == null)
		{
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			// Connect and read each time out after 10 seconds, and redirects are followed.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();

			// The file is saved under the same encoded name that was looked up, so the next call
			// for this URL finds the cached copy.
			f = new File(StorageUtil.APP_FOLDER,
					Base64.encodeToString(url.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
			// Cache the downloaded image before decoding it
			OutputStream os = new FileOutputStream(f);
			try
			{
				StorageUtil.copyStream(is, os);
			} finally
			{
				// Streams are closed and the connection released even when copying fails.
				os.close();
				is.close();
				conn.disconnect();
			}
			bitmap = decodeFile(f);
		} else
		{
			bitmap = decodeFile(f);
		}
		return bitmap;
	}

	/**
	 * Decodes the file at reduced size in two passes: the first reads only the dimensions, the
	 * second decodes with a power-of-two inSampleSize. Returns null when reading fails.
	 */
	private Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		final int IMAGE_MAX_SIZE = 100;
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			// Find the correct scale value. It should be the power of 2.

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves until halving again would drop either side below 100. For 800x600, 400x300
			// gives scale 2 and 200x150 gives scale 4; then 75 is below 100, so the image decodes
			// at about 200x150. An image under 200 pixels on either side keeps scale 1.
			while (true)
			{
				if (width_tmp / 2 < IMAGE_MAX_SIZE
						|| height_tmp / 2 < IMAGE_MAX_SIZE)
				{
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode full image pre-resized
			BitmapFactory.Options o2 = new BitmapFactory.Options();

			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Broadcasts ChatService.MESSAGE_RECEIVER_ACTION, to this app alone, with msgtype and three
	 * string extras. Any extra passed as null is sent as null.
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3)
	{
		Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		// The receiver reads these extras by the keys msgtype, arg1, arg2 and arg3.
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
}
