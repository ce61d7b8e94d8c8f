/*
 * Keeps a background MQTT connection open for chat. It fetches broker settings and topics from the
 * web service, connects with Paho, subscribes, and hands arriving payloads to the push processing
 * center. Components talk through broadcasts on MESSAGE_RECEIVER_ACTION: sendMessage packs a
 * msgtype and up to three strings into a Bundle, and the receiver built in registerMainBroadcast
 * dispatches on msgtype to publish, subscribe, unsubscribe, send keep-alives or stop. The
 * callbacks share mqttClient, subscribedTopics and retryCount. Reconnects are triggered by
 * connection loss, failed publishes, connectivity changes, and a 30-second alarm that re-delivers
 * ACTION_RECONNECT to onStartCommand.
 */
package com.torderio.android.chat.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Subscription;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.NetworkUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {
	private static final String TAG = ChatService.class.getSimpleName();

	public static final String ACTION_START = "com.appota.torderio.ACTION_START";
	public static final String ACTION_KEEP_ALIVE = "com.appota.torderio.ACTION_KEEP_ALIVE";
	/**
	 * Private because only scheduleReconnect, cancelReconnect and onStartCommand build or match
	 * it, and the alarm's PendingIntent must match exactly for cancel to work.
	 */
	private static final String ACTION_RECONNECT = "com.appota.torderio.RECONNECT";
	/**
	 * Action of every internal broadcast; sendMessage limits delivery to this app's package.
	 */
	public static final String MESSAGE_RECEIVER_ACTION = "com.appota.torderio.MESSAGE";

	// MQTT client
	private IMqttAsyncClient mqttClient;

	/**
	 * Set true in doConnect and false in stop; volatile so a read from another thread sees the
	 * latest write.
	 */
	public volatile boolean isStarted = false;

	/**
	 * Holds only topics whose subscribe succeeded, so a failed subscribe can be retried by a later
	 * request. It is cleared on every connect attempt, failed connect and lost connection, so the
	 * next connection subscribes to everything again.
	 */
	private ArrayList<String> subscribedTopics = new ArrayList<String>();

	private Context context;

	// Preference Updates
	private TordeRioPreferences preferences;

	/**
	 * Consecutive failed connects; reset to 0 on success and compared against 10 in doConnectTask.
	 */
	private int retryCount = 0;

	private TordeRioWS networkOperator;

	private ConversationManager conversationManager;

	public long startTime;

	/**
	 * msgtype values carried in the Bundle; the receiver in registerMainBroadcast acts on a
	 * subset, and any other value reaches its default branch and is ignored there.
	 */
	public static final int MQTT_CONNECTED = 10;
	public static final int MQTT_CONNECTION_LOST = 12;
	public static final int MQTT_PUBLISH_ARRIVED = 13;
	public static final int MQTT_PUBLISH_SENT = 14;
	public static final int MQTT_SUBSCRIBE_SENT = 15;

	public static final int MQTT_PUBLISH = 23;
	public static final int MQTT_UNSUBSCRIBE_SENT = 26;
	public static final int MQTT_UNSUBSCRIBE_FAILED = 27;
	public static final int SERVICE_READY = 28;
	public static final int SERVICE_START_FOREGROUND = 32;
	public static final int SERVICE_STOP_FOREGROUND = 33;

	public static final int MSG_STOP = 5;
	public static final int MSG_CONNECT = 6;
	public static final int MSG_DISCONNECT = 7;
	public static final int MSG_RECONNECT = 8;
	public static final int MSG_MQTT_CONNECTING = 9;
	public static final int MSG_PING = 25;
	public static final int MQTT_SEND_KEEPALIVE = 24;

	/**
	 * 0x15 is 21 and 0x16 below is 22, so they do not collide with MQTT_SUBSCRIBE_SENT (15) or
	 * MQTT_UNSUBSCRIBE_SENT (26).
	 */
	public static final int MQTT_SUBSCRIBE = 0x15;

	public static final int MQTT_UNSUBSCRIBE = 0x16;

	public static final int MQTT_DISCONNECTED = 11;

	public static final int MQTT_NO_CONNECTION = 20;

	public static final int MQTT_CONNECT_FAILED = 17;

	public static final int MQTT_PUBLISH_FAILED = 18;

	public static final int MQTT_SUBSCRIBE_FAILED = 19;

	public static final int MQTT_KEEPALIVE_FAILED = 16;

	public static final int SERVICE_CONNECT_TRUE = 30;

	public static final int SERVICE_CONNECT_FALSE = 31;

	private MainBroadcastReceiver svcReceiver;

	/**
	 * Keeps registerMainBroadcast from registering svcReceiver twice; onDestroy resets it after
	 * unregistering.
	 */
	private boolean svcReceiverRegistered;

	private SynchronizeChatServiceReceiver synchronizeChatServiceReceiver;

	private PushReceiveProcessingCenter pushReceiveProcessingCenter;

	@Override
	public IBinder onBind(Intent intent) {
		// Started, never bound: all interaction goes through start intents and broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		context = this;

		startTime = System.currentTimeMillis();

		// Preferences are initialised first because pushReceiveProcessingCenter is given them
		// below.
		preferences = TordeRioPreferences.getInstance().init(this);

		networkOperator = TordeRioWS.getInstance().initialize(context);

		pushReceiveProcessingCenter = PushReceiveProcessingCenter.getInstance().init(context, preferences);

		// Registers the internal and cross-app receivers, then announces SERVICE_READY.
		registerMainBroadcast();

		// The connectivity receiver decides when to reconnect; its first delivery on a connected
		// network triggers reconnectIfNecessary.
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		conversationManager = ConversationManager.getInstance(context);
	}

	/**
	 * svcReceiver is created only once; synchronizeChatServiceReceiver is registered on each call,
	 * and onCreate is the only caller.
	 */
	private void registerMainBroadcast() {
		// register to listen to other services
		if (!svcReceiverRegistered) {
			svcReceiver = new MainBroadcastReceiver() {
				public void gotBroadcast(Context context, Intent intent) {
					final Bundle bundle = intent.getExtras();
					switch (bundle.getInt("msgtype")) {
					case MSG_STOP: {
						Log.d(TAG, "MQTT stop");
						// Disconnects, clears isStarted and stops the service.
						stop();
					}
						break;
					case MSG_DISCONNECT: {
						Log.d(TAG, "MQTT disConnect");
						disconnect();
					}
						break;
					// Only logs its arguments; no reconnect happens in this branch.
					case MSG_RECONNECT: {
						Log.d(TAG, "MQTT reConnect: " + bundle.getString("arg1") + "," + bundle.getString("arg2") + "," + bundle.getString("arg3"));
					}
						break;
					case MQTT_PUBLISH_ARRIVED: {
						 //bundle.getString("arg1") == topic, bundle.getString("arg2") == payload
						if (Util.checkAppInstalled(context, "com.appota.torderio")) {
							 Log.d(TAG, "SDK Message received: " + bundle.getString("arg1") + ", " + bundle.getString("arg2"));
							 String payload = bundle.getString("arg2");
							 pushReceiveProcessingCenter.processPushMessage(payload);
						}
					}
						break;

					case MQTT_PUBLISH_SENT: {
						// arg1 == message id
						Log.d(TAG, "MQTT message sent " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
						processSuccessMessage(bundle);
					}
						break;
					case MQTT_PUBLISH_FAILED: {
						// arg1 == message id
						Log.d(TAG, "MQTT message send failed " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
						// Marks the message with status 2, then tryFreshConnect re-fetches
						// subscriptions so the service reconnects or resubscribes.
						processFailMessage(bundle);
						tryFreshConnect(); 
					}
						break;
					case MQTT_SUBSCRIBE: {
						// arg1 = topic name
						Log.d(TAG, "MQTT subscribe: " + bundle.getString("arg1"));
						// The subscribe runs on a Bolts background thread; mqttClient is read
						// again there, after this null check.
						if (mqttClient != null)
							Task.callInBackground(new Callable<Object>() {

								@Override
								public Object call() throws Exception {
									final String topic = bundle.getString("arg1");
									// Already-confirmed topics are skipped; QoS is fixed at 1
									// here, and the arg2 that some senders pass is never read.
									if (!subscribedTopics.contains(topic)) {
										mqttClient.subscribe(topic, 1, null, new IMqttActionListener() {

											@Override
											public void onSuccess(IMqttToken asyncActionToken) {
												subscribedTopics.add(topic);
											}

											@Override
											public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
											}
										});
									}
									return null;
								}
							});
					}
						break;
					// Unlike subscribe, this runs on the receiver's thread; the topic leaves
					// subscribedTopics only after the broker confirms.
					case MQTT_UNSUBSCRIBE: {
						try {
							// arg1 = topic name
							Log.d(TAG, "MQTT unSubscribe: " + bundle.getString("arg1"));
							if (mqttClient != null) {
								final String topic = bundle.getString("arg1");
								if (subscribedTopics.contains(topic)) {
									mqttClient.unsubscribe(topic, null, new IMqttActionListener() {

										@Override
										public void onSuccess(IMqttToken asyncActionToken) {
											subscribedTopics.remove(topic);
										}

										@Override
										public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
										}
									});
								}
							}
						} catch (MqttException e) {
							e.printStackTrace();
						}
					}
						break;
					// Each outcome (success, failure callback, no client, exception) broadcasts
					// MQTT_PUBLISH_SENT or MQTT_PUBLISH_FAILED with messageId as arg1. The two
					// branches above then read that id to update the stored message.
					case MQTT_PUBLISH: {
						// arg1 = topic, arg2 = message, arg3 = message id
						Log.d(TAG, "Sending message: " + bundle.getString("arg1") + " ," + bundle.getString("arg2") + ", " + bundle.getString("arg3"));
						final String messageId = bundle.getString("arg3");
						MqttMessage message = new MqttMessage();
						// getBytes uses the platform default charset; messageArrived decodes with
						// the same default.
						message.setPayload(bundle.getString("arg2").getBytes());
						message.setQos(1);
						message.setRetained(false);
						try {
							if (mqttClient != null) {
								mqttClient.publish(bundle.getString("arg1"), message, null, new IMqttActionListener() {

									@Override
									public void onSuccess(IMqttToken asyncActionToken) {
										sendMessage(MQTT_PUBLISH_SENT, messageId, null, null);
									}

									@Override
									public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
										Log.d(TAG, "Publish fail onFailure");
										sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
									}
								});
							} else {
								Log.d(TAG, "MQTT = null. publish fail");
								sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
							}
						} catch (MqttException e) {
							e.printStackTrace();
							Log.d(TAG, "MqttException");
							sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
						}
					}
						break;
					// Republishes the will payload with every "offline" replaced by "online", e.g.
					// {"s":"offline"} becomes {"s":"online"}. It is sent to the will topic with
					// QoS 1 and the default non-retained flag.
					case MQTT_SEND_KEEPALIVE: {
						Task.callInBackground(new Callable<Object>() {

							@Override
							public Object call() throws Exception {
								// arg1 = topic, arg2 = message
								String payload = bundle.getString("arg2").replace("offline", "online");
								Log.d(TAG, "Sending keep alive to: " + bundle.getString("arg1") + " with " + payload);
								try {
									MqttMessage keepAlive = new MqttMessage();
									keepAlive.setPayload(payload.getBytes());
									keepAlive.setQos(1);
									if (mqttClient != null)
										mqttClient.publish(bundle.getString("arg1"), keepAlive);
								} catch (MqttException e) {
									e.printStackTrace();
								}
								return null;
							}
						});
					}
						break;
					default:
						break;
					}
				}
			};

			// Registration must precede SERVICE_READY so that later messages to svcReceiver are
			// delivered.
			Util.registerAppReceiver(this, svcReceiver, new IntentFilter(MESSAGE_RECEIVER_ACTION));
			svcReceiverRegistered = true;
			sendMessage(SERVICE_READY, null, null, null);
		}

		// Registered with the global registerReceiver so that services in other packages can reach
		// it with these four actions.
		synchronizeChatServiceReceiver = new SynchronizeChatServiceReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction("com.torderio.android.services.subscribe");
		filters.addAction("com.torderio.android.check.otherservices");
		filters.addAction("com.torderio.android.services.running");
		filters.addAction("com.torderio.android.services.main");
		registerReceiver(synchronizeChatServiceReceiver, filters);
	}

	private void processSuccessMessage(Bundle bundle) {
		String messageId = bundle.getString("arg1");
		// Status 0 on publish success; processFailMessage passes 2 on failure.
		conversationManager.updateMessage(messageId, 0);
	}

	private void processFailMessage(Bundle bundle) {
		String messageId = bundle.getString("arg1");
		conversationManager.updateMessage(messageId, 2);
	}

	/**
	 * Asynchronous: requests subscription data with an empty first argument and returns at once.
	 * The listeners below connect, resubscribe or arm the alarm. Nothing happens when the package
	 * check returns true.
	 */
	private void tryFreshConnect() {
		if (!Util.checkAppInstalled(context, "com.appota.torderio")) {
			Log.d(TAG, "tryFreshConnect");
			networkOperator.getSubscriptions("", getSubscriptionSuccess(), getSubscriptionError());
		}
	}

	/**
	 * Acts only when status is true and errorCode is 0. With no live connection it calls
	 * doConnect; otherwise it broadcasts MQTT_SUBSCRIBE per missing topic. For example, topics [a,
	 * b] with [a] already subscribed send one request, for b.
	 */
	private Response.Listener<JSONObject> getSubscriptionSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject result) {
				// the response carries the broker credentials, so its body is not logged
				Log.d(TAG, "Subscription response received");
				try {
					boolean status = result.getBoolean("status");
					int errorCode = result.getInt("errorCode");
					if (status && errorCode == 0) {
						Subscription subscription = JSONUtil.parseSubscriptions(result);
						if (!isConnected())
							doConnect(subscription);
						else
							for (Subscription.SubscribeTopic topic : subscription.topics) {
								if (!subscribedTopics.contains(topic.topicName))
									sendMessage(MQTT_SUBSCRIBE, topic.topicName, null, null);
							}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * A reply carrying an HTTP error body does not arm the alarm, so the service waits for the
	 * next trigger.
	 */
	private Response.ErrorListener getSubscriptionError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// no answer at all (no network, timeout): try again later
				if (error.networkResponse == null)
					scheduleReconnect();
			}
		};
	}

	/**
	 * START_STICKY makes the system recreate the service with a null intent after killing it; the
	 * null branch then reconnects.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!Util.checkAppInstalled(context, "com.appota.torderio")) {
			Log.d(TAG, "OnStartCommand");
			if (intent == null) {
				Log.d(TAG, "intent = null");
				// try to connect
				if (isNetworkAvailable())
					tryFreshConnect();
			} else if (intent.getAction() == null) {
				Log.d(TAG, "intent action = null");
				if (isNetworkAvailable())
					tryFreshConnect();
			} else if (intent.getAction().equals(ACTION_RECONNECT)) {
				// reconnect broadcast from alarm manager
				if (isNetworkAvailable())
					tryFreshConnect();
			} else if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
				start();
			}
		}
		return START_STICKY;
	}

	/**
	 * Routed through a broadcast so the publish runs on a background task; it is skipped when
	 * there is no will or no live connection.
	 */
	private synchronized void sendKeepAlive(Subscription subscription) {
		if (isConnected() && subscription.will != null) {
			sendMessage(MQTT_SEND_KEEPALIVE, subscription.will.topic, subscription.will.payload, null);
		}
	}

	private boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	private boolean isNetworkAvailable() {
		int status = NetworkUtil.getConnectivityStatus(context);
		// Any connection type other than TYPE_NOT_CONNECTED counts as available.
		return status != NetworkUtil.TYPE_NOT_CONNECTED;
	}

	private void stop() {
		disconnect();
		isStarted = false;
		stopSelf();
	}

	/**
	 * Waits up to 3000 ms for the disconnect; isComplete only decides whether success is logged.
	 * mqttClient is nulled even after an exception, so later calls see no client.
	 */
	private void disconnect() {
		if (mqttClient != null) {
			try {
				IMqttToken token = mqttClient.disconnect();
				token.waitForCompletion(3000);
				if (token.isComplete())
					Log.d(TAG, "MQTT disconnected");
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mqttClient = null;
		}
	}

	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		Intent intent = new Intent(MESSAGE_RECEIVER_ACTION);
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", msgtype);
		bundle.putString("arg1", arg1);
		bundle.putString("arg2", arg2);
		bundle.putString("arg3", arg3);
		intent.putExtras(bundle);
		// setPackage keeps the broadcast inside this app; null args are stored as null.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Service destroyed");
		// All three receivers are unregistered before stop, so no broadcast reaches them during
		// shutdown.
		unregisterReceiver(mConnectivityChanged);
		unregisterReceiver(svcReceiver);
		unregisterReceiver(synchronizeChatServiceReceiver);
		svcReceiverRegistered = false;
		stop();
	}

	private void start() {
		if (isNetworkAvailable())
			tryFreshConnect();
	}

	/**
	 * Builds a fresh client for each connection. cleanSession false asks the broker to keep the
	 * session for clientId. Any exception while building arms the 30-second alarm.
	 */
	private void doConnect(final Subscription subscription) {
		Log.d(TAG, "doConnect()");
		this.sendMessage(MSG_MQTT_CONNECTING, null, null, null);
		isStarted = true;
		subscribedTopics.clear();
		final MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(false);
		try {
			String prefix = "tcp://";
			if (subscription.encrypt.equalsIgnoreCase("ssl")) {
				prefix = "ssl://";
				SslUtil sslUtil = new SslUtil();
				// The socket factory comes from SslUtil, given the certificate and key file names
				// listed here.
				options.setSocketFactory(sslUtil.getSocketFactory(context, "ca.crt", "client.crt", "client_pass.mqtt", "<client-keystore-password>"));

				Properties sslClientProperties = new Properties();
				sslClientProperties.setProperty("com.ibm.ssl.protocol", "TLS");
				options.setSSLProperties(sslClientProperties);
			}

			final String url = prefix + subscription.host + ":" + subscription.port;
			// MemoryPersistence keeps in-flight QoS 1 state only in memory, so it is lost when the
			// process ends.
			mqttClient = new MqttAsyncClient(url, subscription.clientId, new MemoryPersistence());

			options.setUserName(subscription.username);
			options.setPassword(subscription.password.toCharArray());

			if (subscription.will != null)
				options.setWill(subscription.will.topic, subscription.will.payload.getBytes(), subscription.will.qos, true);
			// The MQTT ping interval is 30 seconds.
			options.setKeepAliveInterval(30);
			doConnectTask(options, subscription);
		} catch (Exception e) {
			e.printStackTrace();
			scheduleReconnect();
		}
	}

	/**
	 * connect is blocked on in a background task, and the continuation then subscribes. The catch
	 * swallows MqttException and returns null, so the continuation also runs after a failed
	 * connect; its isConnected check then skips every subscribe.
	 */
	private void doConnectTask(final MqttConnectOptions options, final Subscription subscription) {
		Task.callInBackground(new Callable<Task<Void>>() {
			@Override
			public Task<Void> call() throws Exception {
				try {
					mqttClient.connect(options, null, new IMqttActionListener() {
						@Override
						public void onSuccess(IMqttToken asyncActionToken) {
							// The callback is set only after success; then the retry count and any
							// pending alarm are cleared before the keep-alive is sent.
							sendMessage(MQTT_CONNECTED, null, null, null);
							mqttClient.setCallback(new MqttEventCallback());
							retryCount = 0;
							cancelReconnect();
							sendKeepAlive(subscription);
						}

						@Override
						public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						}
					}).waitForCompletion();
				} catch (MqttException e) {
					subscribedTopics.clear();
					switch (e.getReasonCode()) {
					// A connect already in progress leaves the client and retryCount untouched.
					case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
						Log.e(TAG, "g " + e.getMessage());
						break;
					case MqttException.REASON_CODE_CONNECTION_LOST:
					default:
						e.printStackTrace();
						Log.e(TAG, "f " + e.getMessage());
						mqttClient = null;
						// Failures 1 to 9 retry at once through tryFreshConnect. The tenth raises
						// the count to 10, so 10 < 10 is false and the alarm is armed instead.
						// Every further failure also arms it until a success resets the count.
						retryCount++;
						if (retryCount < 10) {
							tryFreshConnect();
						} else {
							scheduleReconnect();
						}
					}
				}
				return null;
			}
		}).onSuccess(new Continuation<Task<Void>, Object>() {
			@Override
			public Object then(Task<Task<Void>> task) throws Exception {
				return Task.callInBackground(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						for (final Subscription.SubscribeTopic topic : subscription.topics) {
							if (isConnected() && mqttClient != null && !subscribedTopics.contains(topic.topicName)) {
								// Uses each topic's own QoS from the subscription, unlike the
								// fixed 1 in the MQTT_SUBSCRIBE branch.
								mqttClient.subscribe(topic.topicName, topic.qos, null, new IMqttActionListener() {

									@Override
									public void onSuccess(IMqttToken asyncActionToken) {
										subscribedTopics.add(topic.topicName);
									}

									@Override
									public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
									}
								});
							}
						}
						return null;
					}
				});
			}
		});
	}

	private class MqttEventCallback implements MqttCallback {

		@Override
		public void connectionLost(Throwable cause) {
			Log.d(TAG, "connectionLost");
			sendMessage(MQTT_CONNECTION_LOST, null, null, null);
			subscribedTopics.clear();
			if (isNetworkAvailable())
				tryFreshConnect();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
		}

		@SuppressLint("NewApi")
		@Override
		public void messageArrived(final String topic, final MqttMessage message) throws Exception {
			// The payload goes to the processing center directly and is also broadcast as
			// MQTT_PUBLISH_ARRIVED.
			String payload = new String(message.getPayload());
			Log.d(TAG, "Message received: " + topic + ", " + payload);

			pushReceiveProcessingCenter.processPushMessage(payload);
			sendMessage(MQTT_PUBLISH_ARRIVED, topic, payload, null);
		}
	}

	/**
	 * Arms a one-shot wake-up alarm 30 000 ms ahead. The PendingIntent is identical on every call,
	 * so a new call replaces the pending alarm rather than adding one, and cancelReconnect builds
	 * the same intent to match it.
	 */
	public void scheduleReconnect() {
		long now = System.currentTimeMillis();
		long interval = 30000L;

		Intent i = new Intent();
		i.setClass(context, ChatService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}

	public void cancelReconnect() {
		Log.d(TAG, "cancelReconnect.");
		Intent i = new Intent();
		i.setClass(context, ChatService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * With no client it fetches subscriptions at once; with a client still present it waits for
	 * the alarm.
	 */
	private synchronized void reconnectIfNecessary() {
		if (mqttClient == null) {
			tryFreshConnect();
		} else {
			scheduleReconnect();
		}
	}

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		// Makes only the first connected broadcast after a disconnection reconnect and sync. It
		// starts true, so the broadcast delivered on registration also counts.
		boolean firstReceived = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			int netCode = NetworkUtil.getConnectivityStatus(context);
			String networkName = NetworkUtil.getConnectivityStatusString(context);
			Log.d(TAG, "Connectivity changed: " + networkName);
			if (netCode == NetworkUtil.TYPE_NOT_CONNECTED) {
				sendMessage(ChatService.MQTT_NO_CONNECTION, null, null, null);
				// Only the reference is dropped; no disconnect is issued.
				mqttClient = null;
				cancelReconnect();
				firstReceived = true;
			} else if (firstReceived) {
				reconnectIfNecessary();
				conversationManager.syncMessages();
				firstReceived = false;
			}
		}
	};

	/**
	 * Handshake among services of different packages. A check from another package is answered
	 * with services.running; receiving services.running or services.main hands this service's
	 * topics over in services.subscribe and stops it. Receiving services.subscribe re-requests
	 * each topic. The incoming Intent is modified and re-broadcast, so its other extras travel
	 * along.
	 */
	private class SynchronizeChatServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.torderio.android.check.otherservices")) {
				// Requests from this service's own package are only logged.
				if (intent.getStringExtra("packageName").equals(context.getPackageName())) {
					Log.d(TAG, "ACTION_CHECK_OTHER_SERVICE_RUNNING from same application");
				} else {
					Log.d(TAG, "request Check other services running");
					intent.setAction("com.torderio.android.services.running");
					intent.putExtra("isRunning", true);
					intent.putExtra("packageName", context.getPackageName());
					sendBroadcast(intent);
				}
			} else if (intent.getAction().equalsIgnoreCase("com.torderio.android.services.running") || intent.getAction().equalsIgnoreCase("com.torderio.android.services.main")) {
				Log.d(TAG, "send request subscribe");
				intent.setAction("com.torderio.android.services.subscribe");
				Bundle bundle = new Bundle();
				// The topics are sent before stop() shuts this service down.
				bundle.putStringArrayList("subscribeTopics", subscribedTopics);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				stop();
			} else if (intent.getAction().equalsIgnoreCase("com.torderio.android.services.subscribe")) {
				Bundle bundle = intent.getExtras();
				ArrayList<String> subscribeTopics = bundle.getStringArrayList("subscribeTopics");
				if (subscribeTopics != null)
					for (String topic : subscribeTopics) {
						sendMessage(ChatService.MQTT_SUBSCRIBE, topic, "1", null);
					}
			}
		}
	}
}
