/*
 * Persists login session, profile fields, game SDK hand-off values and assorted app settings as
 * key-value pairs in one SharedPreferences store, shared through a single process-wide instance
 * from getInstance. Callers must chain getInstance().init(context) before any other method, since
 * pref and editor stay null until then. Every save or set method writes through one reused editor
 * and commits at once. Every getter reads pref with a fixed fallback when the key is absent.
 * clearLogin removes a chosen set of session keys in one commit and keeps the rest.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class TordeRioPreferences {

	/**
	 * Key strings under which values are stored; renaming one leaves data saved earlier under the
	 * old key, so the getter would then return its fallback.
	 */
	private static final String ACCESS_TOKEN		= "com.torderio.android.accessToken";
	private static final String REFRESH_TOKEN		= "com.torderio.android.refreshToken";
	private static final String EXPIRE_DATE			= "com.torderio.android.expire";
	private static final String USER_ID				= "com.torderio.android.userId";
	private static final String NAME				= "com.torderio.android.displayName";
	private static final String FULLNAME			= "com.torderio.android.fullName";
	private static final String AVATAR				= "com.torderio.android.avatar";
	private static final String EMAIL				= "com.torderio.android.email";
	private static final String QUICK_DEVICE_ID		= "com.torderio.android.quickDeviceId";
	private static final String DEV_ID				= "com.torderio.android.devId";
	private static final String GAME_ID				= "com.torderio.android.gameId";
	private static final String POINT_UNIT			= "com.torderio.android.pointUnit";
	private static final String GA_ID				= "com.torderio.android.gaId";
	private static final String IS_LOGIN			= "com.torderio.android.isLogin";
	private static final String IS_QUICK			= "com.torderio.android.isQuick";
	private static final String IS_REMEMBER			= "com.torderio.android.isRemember";
	
	private static final String ENABLE_LOGOUT		= "com.torderio.android.enableLogout";
	
	/**
	 * Created lazily by getInstance and kept for the life of the process; it holds no store until
	 * init has run once.
	 */
	private static TordeRioPreferences defaultInstance;

	/**
	 * Both fields are set only on the first init call; later calls keep the first store even when
	 * given a different context.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	
	public static TordeRioPreferences getInstance() {
		if (defaultInstance == null) {
			defaultInstance = new TordeRioPreferences();
		}
		
		return defaultInstance;
	}
	
	/**
	 * Returns this so it can be chained after getInstance; the null checks make repeated calls
	 * harmless, and the context is used only on the first call.
	 */
	public TordeRioPreferences init(Context context) { 
		if (pref == null) {
			pref = new SecurePreferences(context);
		}
		
		if (editor == null) {
			// The single editor is reused by every writer; this works because each writer commits
			// right after its put, so no edit is left pending for another method's commit.
			editor = pref.edit();
		}
		
		return this;
	}	
	
	public void saveAccessToken(String accessToken) {
		// commit writes synchronously on the calling thread; its success flag is not checked here.
		editor.putString(ACCESS_TOKEN, accessToken).commit();
	}
	
	public String getAccessToken() {
		// Returns an empty string, not null, when nothing was saved, so callers test for
		// emptiness.
		return pref.getString(ACCESS_TOKEN, "");
	}

	public void saveRefreshToken(String refreshToken) {
		editor.putString(REFRESH_TOKEN, refreshToken).commit();
	}
	
	public String getRefreshToken() {
		return pref.getString(REFRESH_TOKEN, "");
	}
	
	/**
	 * Stored exactly as given; no date format is checked or parsed here.
	 */
	public void saveExpireDate(String expire) {
		editor.putString(EXPIRE_DATE, expire).commit();
	}
	
	public String getExpireDate() {
		return pref.getString(EXPIRE_DATE, "");
	}

	public void saveUserId(String userId) {
		editor.putString(USER_ID, userId).commit();
	}

	public String getUserId() {
		return pref.getString(USER_ID, "");
	}
	
	public void saveDisplayName(String name) {
		editor.putString(NAME, name).commit();
	}
	
	public String getDisplayName() {
		return pref.getString(NAME, "");
	}
	
	public void saveAvatar(String avatar) {
		editor.putString(AVATAR, avatar).commit();
	}

	public String getAvatar() {
		return pref.getString(AVATAR, "");
	}

	public void saveEmail(String email) {
		editor.putString(EMAIL, email).commit();
	}

	public String getEmail() {
		return pref.getString(EMAIL, "");
	}

	public void saveFullName(String fullName) {
		editor.putString(FULLNAME, fullName).commit();
	}

	public String getFullName() {
		return pref.getString(FULLNAME, "");
	}
	
	public void saveQuickDeviceId(String quickId) {
		editor.putString(QUICK_DEVICE_ID, quickId).commit();
	}

	public String getQuickDeviceId() {
		return pref.getString(QUICK_DEVICE_ID, "");
	}
	
	public void saveDevId(String devId) {
		editor.putString(DEV_ID, devId).commit();
	}

	public String getDevId() {
		return pref.getString(DEV_ID, "");
	}
	
	public void saveGameId(String gameId) {
		editor.putString(GAME_ID, gameId).commit();
	}

	public String getGameId() {
		return pref.getString(GAME_ID, "");
	}
	
	public void savePointUnit(String pointUnit) {
		editor.putString(POINT_UNIT, pointUnit).commit();
	}

	public String getPointUnit() {
		return pref.getString(POINT_UNIT, "");
	}
	
	/**
	 * Boolean flags read back as false until first set.
	 */
	public void setLogin(boolean login) {
		editor.putBoolean(IS_LOGIN, login).commit();
	}
	
	public boolean isLogin() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	public void setQuick(boolean quick) {
		editor.putBoolean(IS_QUICK, quick).commit();
	}

	public boolean isQuick() {
		return pref.getBoolean(IS_QUICK, false);
	}
	
	public void setRemember(boolean remember) {
		editor.putBoolean(IS_REMEMBER, remember).commit();
	}
	
	public boolean isRemember() {
		return pref.getBoolean(IS_REMEMBER, false);
	}
	
	public void setGaId(String gaId) {
		editor.putString(GA_ID, gaId).commit();
	}
	
	public String getGaId() {
		return pref.getString(GA_ID, "");
	}

	/**
	 * Queues each removal on the shared editor and writes them all with the single commit at the
	 * end, so the store moves to logged out in one step. Quick device id, dev id, game id, point
	 * unit, GA id, remember flag, FromGameSDK, the app user id, language, MQTT interval and chat
	 * settings survive.
	 */
	public void clearLogin() {
		editor.remove(ACCESS_TOKEN);
		editor.remove(REFRESH_TOKEN);
		editor.remove(EXPIRE_DATE);
		editor.remove(USER_ID);
		editor.remove(NAME);
		editor.remove(AVATAR);
		editor.remove(EMAIL);
		editor.remove(FULLNAME);
		editor.remove(IS_LOGIN);
		editor.remove(IS_QUICK);
		editor.remove(NAME);
		// These literal keys match those used by the game SDK, password-update and unread-count
		// methods below, so those values are cleared with the session.
		editor.remove("com.torderio.GameSDKAccessToken");
		editor.remove("com.torderio.usernameFromGameSDK");
		editor.remove("com.torderio.emailFromGameSDK");
		editor.remove("com.torderio.shouldUpdatePassword");
		editor.remove("com.torderio.unread");
		editor.commit();
	}
	
	public long getMQTTRetryInterval() {
		// Returns 0 when never saved; no unit or range is enforced here.
		return pref.getLong("com.torderio.android.MQTTRetryInterval", 0);
	}
	
	public void setMQTTRetryInterval(long interval) {
		editor.putLong("com.torderio.android.MQTTRetryInterval", interval).commit();
	}
	
	public boolean isSuGranted() {
		// Unlike most keys, this one and lastModified carry no package-style prefix.
		return pref.getBoolean("isSuGranted", false);
	}
	
	public void setSuGranted(boolean isSuGranted) {
		editor.putBoolean("isSuGranted", isSuGranted).commit();
	}
	
	public void saveLastModified(String lastModified) {
		editor.putString("lastModified", lastModified).commit();
	}

	public String getLastModified() {
		return pref.getString("lastModified", "");
	}
	
	public String getCurrentLanguage() {
		// Falls back to "en" when no language has been chosen.
		return pref.getString("com.torderio.lang", "en");
	}
	
	public void setCurrentLang(String lang) {
		editor.putString("com.torderio.lang", lang).commit();
	}
	
	public void saveUnreadMessageCount(int count) {
		editor.putInt("com.torderio.unread", count).commit();
	}
	
	public int getUnreadMessageCount() {
		// Returns 0 when unset; clearLogin also removes this key.
		return pref.getInt("com.torderio.unread", 0);
	}
	
	// save require flag
	public void saveRequireUpdatePassword(boolean b) {
		editor.putBoolean("com.torderio.shouldUpdatePassword", b).commit();
	}
	
	public boolean getRequireUpdatePassword() {
		return pref.getBoolean("com.torderio.shouldUpdatePassword", false);
	}
	
	// save email passed from game SDK
	public void saveEmailFromGameSDK(String email) {
		editor.putString("com.torderio.emailFromGameSDK", email).commit();
	}
	
	public String getEmailFromGameSDK() {
		return pref.getString("com.torderio.emailFromGameSDK", "");
	}
	
	// save username passed from game SDK
	public void saveUserNameFromSDK(String username) {
		editor.putString("com.torderio.usernameFromGameSDK", username).commit();
	}
	
	public String getUserNameFromGameSDK() {
		return pref.getString("com.torderio.usernameFromGameSDK", "");
	}
	
	// save access token passed from game SDK
	public void saveGameSDKAccessToken(String token) {
		editor.putString("com.torderio.GameSDKAccessToken", token).commit();
	}
	
	public String getGameSDKAccessToken() {
		return pref.getString("com.torderio.GameSDKAccessToken", "");
	}
	
	// login from Game SDK
	public void setFromGameSDK(boolean b) {
		editor.putBoolean("com.torderio.FromGameSDK", b).commit();
	}
	
	public boolean getFromGameSDK() {
		return pref.getBoolean("com.torderio.FromGameSDK", false);
	}
	
	// save userId from TordeRio App
	public void saveTordeRioAppUserId(String userId) {
		// clearLogin does not remove this key, so the value outlives a logout.
		editor.putString("com.appota.torderio.userId", userId).commit();
	}
	
	public String getTordeRioAppUserId() {
		return pref.getString("com.appota.torderio.userId", "");
	}
	
	/**
	 * Both topic methods are synchronized on this instance, so concurrent calls to them run one at
	 * a time.
	 */
	public synchronized void setCurrentActiveTopic(String topicId) {
		editor.putString("activeTopic", topicId).commit();
	}
	
	public synchronized String getCurrentActiveTopic() {
		return pref.getString("activeTopic", "");
	}

	/**
	 * Writes the same key, NAME, so this method and saveDisplayName overwrite each other.
	 */
	public void setDisplayName(String name) {
		editor.putString(NAME, name).commit();
	}
	
	public String getTextColor() {
		// Defaults to "black" when no color has been saved.
		return pref.getString("com.torderio.android.chat.textColor", "black");
	}
	
	public void saveTextColor(String colorCode) {
		editor.putString("com.torderio.android.chat.textColor", colorCode).commit();
	}
	
	public boolean isUseFrontCamera() {
		// Defaults to true, so the front camera is chosen until this is set to false.
		return pref.getBoolean("com.torderio.android.chat.frontCamera", true);
	}
	
	public void setUseFrontCamera(boolean useFrontCamera) {
		editor.putBoolean("com.torderio.android.chat.frontCamera", useFrontCamera).commit();
	}
	
	public void saveEnableLogout(boolean enableLogout) {
		editor.putBoolean(ENABLE_LOGOUT, enableLogout).commit();
	}
	
	public boolean enableLogout() {
		// Defaults to true, so logout stays enabled until false is saved.
		return pref.getBoolean(ENABLE_LOGOUT, true);
	}
}
