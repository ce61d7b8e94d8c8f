/*
 * Acts as the single entry point of an SDK embedded in an Android host game, driving startup,
 * login state, the floating SDK button and the screens it opens. initialize seeds bundled image
 * strings into the image DAO on first run, then sends a track request. The track response, or the
 * cached track file if the request fails, feeds initLanguage, which dismisses the shared progress
 * dialog and builds the button with addSDKButton. initTordeRioSDK is an alternative entry that
 * takes a user JSON and may convert its token before calling initialize; switchAccount logs out
 * and re-enters it. Either entry must run first, because context, pref and ws stay null until
 * then.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.DownloadXMLTask;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.view.WelcomeView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TordeRioSDK {

	// 0: resources from the class path, 1: Unity (assets)
	public static int USING_FRAMEWORK = 1;

	private static final String ERROR_CODE = "errorCode";

	private static TordeRioSDK instance;
	private final static String TAG = TordeRioSDK.class.getSimpleName();
	private static final String STATUS = "status";
	/**
	 * addSDKButton adds a CHAT or LEADERBOARD sub button only for matching entries here; HOME is
	 * always added.
	 */
	private String[] features;
	/**
	 * One progress dialog shared by every request flow; each starter dismisses the previous one
	 * before replacing it, and the matching callback or initLanguage dismisses it.
	 */
	private TordeRioProgress loading;

	private Activity context;
	private String language;
	private TordeRioWS ws;
	/**
	 * Sent with the track request; it comes from the stored login token, or from Util.getApiKey
	 * when none is stored.
	 */
	private String accessToken = "";
	private TordeRioPreferences pref;
	private DaoManager daoManager;
	private ImageDao imageDao;
	private TordeRioButton tordeRioButton;

	/**
	 * Guards both the receiver and the EventBus registration, so repeated initialize calls (e.g.
	 * from convertAccessTokenListener) register only once. destroy resets it, which lets a later
	 * initialize register again.
	 */
	private boolean isEventBusRegistered = false;
	private CheckUserReceiver checkUserReceiver;

	/**
	 * Creates the instance lazily with a second null check inside the class lock, so concurrent
	 * first calls build only one object.
	 */
	public static TordeRioSDK getInstance() {
		if (TordeRioSDK.instance == null) {
			synchronized (TordeRioSDK.class) {
				if (TordeRioSDK.instance == null) {
					TordeRioSDK.instance = new TordeRioSDK();
				}
			}
		}
		return TordeRioSDK.instance;
	}

	private class CheckUserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TordeRioLog.d("onReceive: " + intent.getStringExtra("userId"));
			String tordeRioAppUserId = intent.getStringExtra("userId");
			pref.saveTordeRioAppUserId(tordeRioAppUserId);
		}
	}

	/**
	 * Registers listeners once, loads prefs and the token, and shows a non-cancelable dialog. It
	 * then either seeds images (which sends track afterwards) or sends track directly. Any
	 * exception is only printed, and the instance is returned in either case.
	 */
	public TordeRioSDK initialize(Activity context, String[] features) {
		this.context = context;
		this.features = features;
		daoManager = DaoManager.getInstance(context);

		if (!isEventBusRegistered) {
			checkUserReceiver = new CheckUserReceiver();
			context.registerReceiver(checkUserReceiver, new IntentFilter("com.appota.torderio.checkUser"));
			EventBus.getDefault().register(this);
			isEventBusRegistered = true;
		}

		try {
			// The package-named directory is created before any track, session or subscription
			// file is written under that name.
			StorageUtil.mkdir(context.getPackageName());
			ws = TordeRioWS.getInstance().initialize(context);
			pref = TordeRioPreferences.getInstance().init(context);
			language = pref.getCurrentLanguage();
			accessToken = pref.getAccessToken();
			if (TextUtils.isEmpty(accessToken)) {
				accessToken = Util.getApiKey(context);
			}

			// The old dialog is dismissed before it is replaced, so no earlier dialog stays on
			// screen without a reference.
			if (loading != null)
				loading.dismiss();
			loading = new TordeRioProgress(context);
			loading.setCancelable(false);
			loading.show();

			imageDao = daoManager.getImageDao();
			// An empty image table means first run: downloadImagesAsync fills it and sends track
			// itself once the images are saved.
			if (imageDao.count() <= 0) {
				downloadImagesAsync();
			} else {
				ws.track("", accessToken, trackListener, trackErrorListener);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	private Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Track request success");
			TordeRioLog.d(response.toString());
			// Defaults matter here: a missing status counts as false and a missing errorCode as 0,
			// so {"status":true} alone is a success.
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);

			if (status && errorCode == 0) {
				// The cached copy is what trackErrorListener falls back to when a later track
				// request fails.
				Util.writeToFile(context.getPackageName(), response.toString(),
						"track.tordeRio");
				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray langArr = data.getJSONArray("languages");
					initLanguage(langArr);

					pref.setGaId(JSONUtil.getString(data, "gaId", ""));
					pref.saveGameId(JSONUtil.getString(data, "gameId",
							""));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// With null, downloadLangXML marks its downloads as default; initLanguage still
				// dismisses the dialog and adds the button.
				initLanguage(null);
			}

			// Covers both outcomes: when the server gave no gameId, Util.getGameId supplies one.
			if (TextUtils.isEmpty(pref.getGameId())) {
				pref.saveGameId(Util.getGameId(context));
			}
		}
	};

	private Response.ErrorListener trackErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Track request error");
			error.printStackTrace();

			// Unlike the success path, the dialog is dismissed at once; initLanguage dismisses it
			// again afterwards.
			loading.dismiss();
			try {
				// Get data from the previously saved track file
				String savedTrack = Util.getStringFromFile(
						context.getPackageName(), "track.tordeRio");

				// A cached track file lets languages, GA id and game id be restored from the last
				// successful response.
				if (!TextUtils.isEmpty(savedTrack)) {
					try {
						JSONObject data = new JSONObject(savedTrack)
								.getJSONObject("data");
						JSONArray langArr = data
								.getJSONArray("languages");
						initLanguage(langArr);

						pref.setGaId(JSONUtil.getString(data, "gaId",
								""));
						pref.saveGameId(JSONUtil.getString(data,
								"gameId", ""));

					} catch (JSONException e) {
						initLanguage(null);
						e.printStackTrace();
					}
				} else {
					// With neither network nor cache, the default languages are used and a
					// localized "request_error" string is shown.
					initLanguage(null);
					Toast.makeText(
							context,
							daoManager.getStringByKey(
									"request_error", language),
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				initLanguage(null);
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(pref.getGameId())) {
				pref.saveGameId(Util.getGameId(context));
			}
		}
	};

	/**
	 * Release the SDK button, receiver and event bus registration
	 */
	public void destroy() {
		// The sensor listener and child views are released before the reference is dropped, so a
		// later addSDKButton builds a new button.
		if (tordeRioButton != null) {
			tordeRioButton.unregisterSensorListener();
			tordeRioButton.removeAllViews();
			tordeRioButton = null;
		}
		if (isEventBusRegistered) {
			// Uses the context from the last initialize, which must be the one that registered the
			// receiver.
			context.unregisterReceiver(checkUserReceiver);
			EventBus.getDefault().unregister(this);
			isEventBusRegistered = false;
		}
	}

	public void submitScore(String leaderboardId, float score) {
		// Does nothing when not logged in; the timestamp sent is the current time in milliseconds.
		if (pref.isLogin())
			ws.submitScore(TAG, leaderboardId, score,
					System.currentTimeMillis(), submitPointListener,
					submitPointErrorListener);
	}

	private Response.Listener<JSONObject> submitPointListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Submit score request success");
			TordeRioLog.d(response.toString());
		}
	};

	private Response.ErrorListener submitPointErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Submit score request error");
			error.printStackTrace();
		}
	};

	public void showHome() {
		// DialogType selects the screen TordeRioActivity opens. HideSDKButton reaches
		// onEventMainThread below, so the floating button is hidden while the screen is up.
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "HOME");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			TordeRioToast toast = new TordeRioToast(context,
					"You need login first");
			toast.show();
		}

	}

	public void showChat() {
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "CHAT");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			TordeRioToast toast = new TordeRioToast(context,
					"You need login first");
			toast.show();
		}
	}

	public void showLeaderBoard() {
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			TordeRioToast toast = new TordeRioToast(context,
					"You need login first");
			toast.show();
		}

	}

	public void enableLogout(boolean enableLogout) {
		// Only persisted; nothing in this class reads it back.
		pref.saveEnableLogout(enableLogout);
	}

	public void logoutTordeRio() {

		if (loading != null)
			loading.dismiss();
		// Blocks the UI until logoutListener or logoutErrorListener dismisses the dialog.
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, logoutListener, logoutErrorListener);
	}

	public void setType(String[] type) {
		// Replacing features does not rebuild an existing button, because addSDKButton builds one
		// only while tordeRioButton is null.
		this.features = type;
	}

	public String[] getType() {
		return features;
	}

	private Response.Listener<JSONObject> convertAccessTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "convert accessToken request success");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			loading.dismiss();
			// parseResponse stores the session token first, so the initialize call below picks it
			// up from preferences instead of the API key.
			parseResponse(response);
			if (status && errorCode == 0) {
				pref.setLogin(true);
				initialize(context, features);
			}
		}
	};

	private Response.ErrorListener convertAccessTokenErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			TordeRioLog.i(context, "convert accessToken request error");
			loading.dismiss();
			Toast.makeText(
					context,
					daoManager.getStringByKey("request_error",
							pref.getCurrentLanguage()), Toast.LENGTH_SHORT)
					.show();

		}
	};

	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Logout request success");
			TordeRioLog.d(response.toString());
			loading.dismiss();

			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			String message = JSONUtil.getString(response, "message",
					"Logout error");
			// On success, every cached file is deleted, so the next start fetches track, session
			// and subscription data anew.
			if (status && errorCode == 0) {
				if (TordeRioSDK.USING_FRAMEWORK == 1) {
					UnityPlayer.UnitySendMessage("TordeRioSDKReceiver",
							"OnLogoutSuccess", "");
				}

				pref.clearLogin();
				String packageName = context.getPackageName();
				Util.deleteStoreFile(packageName, "track.tordeRio");
				Util.deleteStoreFile(packageName, "session.tordeRio");
				Util.deleteStoreFile(packageName, "user.tordeRio");
				Util.deleteStoreFile(packageName, "subs.torderio");
				Util.deleteStoreFile(packageName, "game.tordeRio");

			} else {
				TordeRioToast toast = new TordeRioToast(context, "Error: "
						+ message);
				toast.show();
			}
			// The button is hidden and dropped whatever the outcome, so the next addSDKButton
			// creates a fresh one.
			if (tordeRioButton != null)
				tordeRioButton.hide();
			tordeRioButton = null;
		}
	};

	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Logout request error");
			error.printStackTrace();
			// Login state and cached files stay untouched when the logout request fails.
			loading.dismiss();
			TordeRioToast toast = new TordeRioToast(context, "Logout error!");
			toast.show();
		}
	};

	/**
	 * greenrobot EventBus runs onEventMainThread handlers on the main thread; they are delivered
	 * only after initialize has registered this instance.
	 */
	public void onEventMainThread(TordeRioEvent.ShowSDKButton e) {
		tordeRioButton.show();
	}

	public void onEventMainThread(TordeRioEvent.HideSDKButton e) {
		tordeRioButton.hide();
	}

	public void onEventMainThread(TordeRioEvent.Welcome e) {
		// Posted by parseResponse with the stored display name and avatar after a successful
		// login.
		new WelcomeView(context, e.getName(),
				e.getAvatar());
	}

	/**
	 * Reads the whole resource and joins lines without separators, so line breaks in the resource
	 * never split entries. On any error it logs the message and returns what was read so far,
	 * possibly an empty string.
	 */
	private String loadImages() {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			if (USING_FRAMEWORK == 0) {
				fIn = getClass().getResourceAsStream("images");
			} else if (USING_FRAMEWORK == 1) {
				fIn = context.getAssets().open("images");
			}

			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			TordeRioLog.d(e.getMessage());
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}

	/**
	 * Reads the resource in the background and parses it in the continuation. The track request
	 * runs on the UI thread, and only when reading and parsing both finished without throwing.
	 */
	private void downloadImagesAsync() {

		Task.callInBackground(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return loadImages();
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {

			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				TordeRioLog.d("save images");
				String data = task.getResult();
				// Entries are separated by "|||", name and value by "|"
				String[] items = data.split("\\|{3}");
				int len = items.length;
				for (int i = 0; i < len; i++) {
					String[] nameAndValue = items[i].split("\\|");
					Image image = new Image();
					image.setName(nameAndValue[0]);
					image.setValue(nameAndValue[1]);
					imageDao.insertOrReplace(image);
				}
				return null;
			}
		}).onSuccess(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {
				ws.track(TAG, accessToken, trackListener, trackErrorListener);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void addSDKButton(Activity activity) {

		// The chat service is started on every button setup, before the subscription topics are
		// sent.
		context.startService(new Intent(context, ChatService.class));
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			context.sendBroadcast(new Intent("com.torderio.android.checkUser"));
		}

		TordeRioLog.d(context, "Start SDK Service");

		// When the package is installed, cached topics are broadcast now. If none are cached,
		// getSubscriptions requests them and subscriptionListener broadcasts them later. Otherwise
		// the host's package name is broadcast to check other services.
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			Subscription subscriptions = getSubscriptions();
			if (subscriptions != null) {
				Intent updateAction = new Intent(
						"com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscriptions.topics;
				ArrayList<String> subscribeTopics = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					subscribeTopics.add(topic.topicName);
				}
				Bundle extras = new Bundle();
				extras.putStringArrayList("subscribeTopics",
						subscribeTopics);
				updateAction.putExtras(extras);
				context.sendBroadcast(updateAction);
			}
		} else {
			Intent checkService = new Intent(
					"com.torderio.android.check.otherservices");
			checkService.putExtra("packageName", context.getPackageName());
			context.sendBroadcast(checkService);
			TordeRioLog.d(context, "Check other services running");
		}

		// HOME always comes first, then CHAT, then LEADERBOARD, whatever their order in features.
		// For example, {"LEADERBOARD","CHAT"} gives HOME, CHAT, LEADERBOARD. A repeated entry adds
		// its sub button twice.
		if (tordeRioButton == null) {
			tordeRioButton = new TordeRioButton(activity);
			tordeRioButton
					.addSubButton(new TordeRioSubButton(context, "HOME"));

			for (String s : features) {
				if (s.equals("CHAT")) {
					tordeRioButton.addSubButton(new TordeRioSubButton(context,
							"CHAT"));
				}
			}

			for (String s : features) {
				if (s.equals("LEADERBOARD")) {
					tordeRioButton.addSubButton(new TordeRioSubButton(context,
							"LEADERBOARD"));
				}
			}

			tordeRioButton.commit();
		}
	}

	private Response.Listener<JSONObject> subscriptionListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Subsciption request success");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);

			if (status && errorCode == 0) {

				// The saved response is what getCachedSubscription parses on later starts, so the
				// network request is skipped once this succeeds.
				Util.writeToFile(context.getPackageName(), response.toString(),
						"subs.torderio");

				Subscription subscription = JSONUtil
						.parseSubscriptions(response);

				Intent updateAction = new Intent(
						"com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;
				ArrayList<String> subscribeTopics = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					subscribeTopics.add(topic.topicName);
				}
				Bundle extras = new Bundle();
				extras.putStringArrayList("subscribeTopics",
						subscribeTopics);
				updateAction.putExtras(extras);
				context.sendBroadcast(updateAction);
			}

		}
	};

	private Response.ErrorListener subscriptionErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Subscription request error");
			error.printStackTrace();
		}
	};

	/**
	 * Get subscription from cache, requesting it from the server if none is
	 * cached
	 * 
	 * @return cached Subscription object, or null
	 */
	private Subscription getSubscriptions() {

		Subscription subs = getCachedSubscription();

		// A null result makes addSDKButton skip its own broadcast; the response listener
		// broadcasts the topics once they arrive.
		if (subs == null) {
			ws.getSubscriptions(TAG, subscriptionListener,
					subscriptionErrorListener);
		}

		return subs;
	}

	/**
	 * Read subscription from cache file
	 * 
	 * @return cached Subscription object, or null
	 */
	private Subscription getCachedSubscription() {

		// Stays null on a missing or empty file and on any read or parse error, which triggers a
		// network request.
		Subscription subs = null;

		try {
			String savedSubscription = Util.getStringFromFile(context.getPackageName(),
					"subs.torderio");

			if (!TextUtils.isEmpty(savedSubscription)) {
				JSONObject subscription = new JSONObject(savedSubscription);
				subs = JSONUtil.parseSubscriptions(subscription);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return subs;
	}

	private void downloadLangXML(JSONArray langArr) {
		boolean isDefault;
		if (langArr == null)
			isDefault = true;
		else
			isDefault = false;

		// Parsed languages are stored in the DB before any download starts. An XML download runs
		// only for entries that have a download URL and for which checkLangExists returns true.
		List<Language> listLang = JSONUtil.parseLanguage(langArr);
		daoManager.addLanguageToDB(listLang);

		for (Language language : listLang) {
			if (!TextUtils.isEmpty(language.getDownloadUrl())) {
				boolean isLangFileExist = daoManager.checkLangExists(language
						.getCode());

				if (isLangFileExist) {
					DownloadXMLTask task = new DownloadXMLTask(context,
							language.getCode(), isDefault);
					task.execute(language.getDownloadUrl());
				}
			}
		}

	}

	private void initLanguage(final JSONArray langArr) {
		// downloadLangXML runs off the UI thread. The dialog dismissal and button creation run on
		// the UI thread, and only if that work did not throw.
		Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				downloadLangXML(langArr);
				return null;
			}
		}).onSuccess(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {
				loading.dismiss();
				addSDKButton(context);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	/**
	 * Parse response object
	 * 
	 * @param response
	 */
	private void parseResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, STATUS, false);
		int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
		String message = JSONUtil
				.getString(response, "error", "Error");
		// On success, the response is saved as session.tordeRio and the torderio fields are
		// stored. The user is marked logged in and not quick, and Welcome and
		// FinishTordeRioActivity are posted. On failure, the "error" field (default "Error") is
		// toasted.
		if (status && errorCode == 0) {
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");

			JSONObject jsoData = JSONUtil.getJSONObject(response,
					"data");
			// An "appota" object is optional; when present, it is also written to the old SDK
			// session file.
			if (jsoData.has("appota")) {
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData,
						"appota");
				Util.writeToOldFile(jsoAppota.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData,
					"torderio");
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio,
					"access_token", ""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId",
					""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio,
					"expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio,
					"fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);

			JSONObject jso = JSONUtil.getJSONObject(jsoTorderio,
					"subscription");
			JSONUtil.getString(jso, "host", "");
			JSONUtil.getInt(jso, "port", 0);
			JSONUtil.getString(jso, "encrypt", "");
			JSONUtil.getString(jso, "clientId", "");
			JSONUtil.getString(jso, "publicKey", "");

			EventBus.getDefault().post(
					new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

		} else {
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

	public TordeRioSDK initTordeRioSDK(Activity context, String[] features,
			String tordeRioUser) {
		this.context = context;
		this.features = features;
		daoManager = DaoManager.getInstance(context);
		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);
		// Marks that login came through the game SDK before any branch below runs.
		pref.setFromGameSDK(true);
		accessToken = pref.getAccessToken();
		// A stored token skips the user JSON entirely and goes straight to initialize.
		if (TextUtils.isEmpty(accessToken)) {
			try {
				JSONObject jsonObject = new JSONObject(tordeRioUser);
				String email = "";
				boolean requireUpdatePassword = false;
				if (jsonObject.has("email")) {
					email = jsonObject.getString("email");
				}

				if (jsonObject.has("require_update_password")) {
					requireUpdatePassword = jsonObject
							.getBoolean("require_update_password");
				}

				// An empty email or a required password update stores the game SDK credentials and
				// initializes at once. For example, {"email":"","username":"u","access_token":"t"}
				// takes this path. Otherwise the token is converted by the server first.
				if (TextUtils.isEmpty(email) || requireUpdatePassword) {
					pref.saveRequireUpdatePassword(requireUpdatePassword);
					pref.saveEmailFromGameSDK(email);
					pref.saveUserNameFromSDK(jsonObject.getString("username"));
					pref.saveGameSDKAccessToken(jsonObject
							.getString("access_token"));
					pref.setLogin(true);
					initialize(context, features);
				} else {
					pref.saveRequireUpdatePassword(requireUpdatePassword);
					pref.saveEmailFromGameSDK(email);
					String token = jsonObject.getString("access_token");
					if (loading != null)
						loading.dismiss();
					loading = new TordeRioProgress(context);
					loading.setCancelable(false);
					loading.show();
					ws.convertAccessToken(token, convertAccessTokenListener,
							convertAccessTokenErrorListener);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			initialize(context, features);
		}

		return this;
	}

	public void switchAccount(final String tordeRioUser) {
		if (loading != null)
			loading.dismiss();
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		// Clears the same login state and files as logoutListener, without the Unity message, then
		// re-enters initTordeRioSDK with the new user. On a failed logout, the shared
		// logoutErrorListener runs and no re-entry happens.
		ws.logout(TAG, 0, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "Logout request success");
				TordeRioLog.d(response.toString());
				loading.dismiss();

				boolean status = JSONUtil.getBoolean(response, STATUS, false);
				int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
				String message = JSONUtil.getString(response, "message",
						"Logout error");
				if (status && errorCode == 0) {

					pref.clearLogin();
					String packageName = context.getPackageName();
					Util.deleteStoreFile(packageName, "track.tordeRio");
					Util.deleteStoreFile(packageName, "session.tordeRio");
					Util.deleteStoreFile(packageName, "user.tordeRio");
					Util.deleteStoreFile(packageName,
							"subs.torderio");
					Util.deleteStoreFile(packageName, "game.tordeRio");


				} else {
					TordeRioToast toast = new TordeRioToast(context, "Error: "
							+ message);
					toast.show();
				}

				if (tordeRioButton != null)
					tordeRioButton.hide();
				tordeRioButton = null;

				// Init account
				initTordeRioSDK(context, features, tordeRioUser);
			}
		}, logoutErrorListener);
	}

	public void hideTordeRioButton() {
		// These button methods do nothing before addSDKButton has built the button, or after
		// logout, switchAccount or destroy has dropped it.
		if (tordeRioButton != null) {
			tordeRioButton.hide();
		}
	}
	
	public void showTordeRioButton(){
		if (tordeRioButton != null) {
			tordeRioButton.show();
		}
	}

	public void setTordeRioButtonDraggable(boolean enable) {
		if (tordeRioButton != null) {
			tordeRioButton.setDraggable(enable);
		}
	}
	
	public void setTordeRioButtonPosition(int x, int y){
		if (tordeRioButton != null) {
			tordeRioButton.setPosition(x, y);
		}
	}
}
