/*
 * Posts the app's status bar notifications through the system NotificationManager: inbox-style
 * chat notifications, single-message notifications, and upload progress followed by a completion
 * notice. The notification id decides what gets replaced. Chat notifications use the caller's id
 * and single ones use the current time. Uploads use two fixed ids, so progress updates replace
 * each other and completion removes the progress bar.
 */
package com.torderio.android.chat.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public class TordeRioNotificationManager
{
	private NotificationManager notificationManager;
	private Context context;

	public TordeRioNotificationManager(Context context)
	{
		this.context = context;
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The collapsed text and the ticker are the list's last entry, and the badge number is the
	 * list size. PushReceiveProcessingCenter passes the per-topic notification id, so a new
	 * message for a topic replaces that topic's notification.
	 */
	public void showBigStyleNotification(long msgId, String topicId,
			final String title,
			final List<NotificationMessage> messageList, Bitmap bitmap)
	{
		Notification.Builder mBuilder = new Notification.Builder(
				context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(
						messageList.get(messageList.size() - 1).getMessage())
				.setNumber(messageList.size())
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(
						messageList.get(messageList.size() - 1).getMessage())
				.setAutoCancel(true).setLargeIcon(bitmap)
				.setWhen(System.currentTimeMillis());

		Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
		// Sets a title for the Inbox style big view
		inboxStyle.setBigContentTitle(title);
		// Moves events into the big view
		for (NotificationMessage msg : messageList)
		{
			inboxStyle.addLine(msg.getMessage());
		}
		// Every entry is added as a line, and the summary counts those past eight; for example, 11
		// messages give "3 more messages".
		if (messageList.size() > 8)
		{
			inboxStyle.setSummaryText((messageList.size() - 8) + " more messages");
		}

		mBuilder.setStyle(inboxStyle);
		mBuilder.setAutoCancel(true);

		// The long id is narrowed to int for the system call.
		notificationManager.notify((int) msgId, mBuilder.build());
	}

	public void showSmallStyleNotification(String title, String msg, String tickerText, PendingIntent pendingIntent, Bitmap bitmap)
	{
		final long ts = System.currentTimeMillis();
		Notification.Builder mBuilder = new Notification.Builder(
				context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(msg)
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(tickerText).setAutoCancel(true).setLargeIcon(bitmap)
				.setWhen(ts)
				.setContentIntent(pendingIntent);
		
		// Because the post time is the id, each call normally adds a new notification instead of
		// replacing one.
		notificationManager.notify((int) ts, mBuilder.build());
	}
	
	public void showUploadNotification(final String title, final int uploadedSize, final int fileSize, final int percent)
	{
		// The notification is ongoing, so the user cannot swipe it away. The progress maximum is
		// 100, so percent is expected in the range 0 to 100, while the text shows the raw sizes.
		Notification.Builder builder = new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(String.format("Uploading %d of %d", uploadedSize, fileSize))
			.setSmallIcon(android.R.drawable.stat_sys_upload)
			.setOngoing(true)
			.setProgress(100, percent, false);
		notificationManager.notify(69, builder.build());
	}
	
	public void showUploadComplete(final String title, final String message)
	{
		// Removes the progress notification before posting completion under a separate id, so a
		// later upload's progress does not replace the completion notice.
		notificationManager.cancel(69);
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setOngoing(false)
				.setAutoCancel(true);
		
		notificationManager.notify(96, builder.build());
	}
}
