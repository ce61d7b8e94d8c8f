/*
 * Wraps a set of remote JSON endpoints behind one shared object, turning each call into a queued
 * network request. initialize must run first: it loads the stored access token, game id and
 * language into static fields and fetches the shared request queue that every later call uses.
 * Each public method builds a URL, and for POSTs a list of name/value form fields, then hands them
 * to get or post (or builds the request itself), which wraps them in a tagged request and queues
 * it. Results come back only through the caller's success and error listeners. A blocking helper
 * and analytics hits sit alongside.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.torderio.android.chat.network.MySSLSocketFactory;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.client.utils.URIBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Process-wide gateway for the app's web service calls; callers reach it through getInstance and
 * share its static state.
 */
public class TordeRioWS {

    /**
     * Base for most endpoints; paths such as "account/login?..." are appended directly, so they
     * must not begin with a slash.
     */
    private static final String HOST = "https://app.appota.com/v1.1/";

    /**
     * Set from preferences once, in initialize, and read by most endpoint builders; a token saved
     * after that is not seen here unless initialize runs again.
     */
    private static String accessToken;
    /**
     * Game id read at initialize and inserted into every games/<id>/... path; if it was never
     * stored, those paths carry whatever the preference returns.
     */
    private static String gameId;
    /**
     * Always set to "en" by initialize and sent as the lang query value; nothing in this class
     * changes it afterwards.
     */
    private static String language;

    /**
     * Context given to initialize; used to read device id, app name, version and API keys while
     * building request fields.
     */
    private Context context;

    /**
     * Single shared instance created lazily by getInstance.
     */
    private static TordeRioWS defaultInstance;

    /**
     * Preference store bound to the context in initialize; some methods read the token from here
     * on every call instead of using the cached field.
     */
    private TordeRioPreferences pref;

    /**
     * Queue that runs every request built here; it stays null until initialize, so any request
     * method called before then fails when it tries to add to it.
     */
    private static RequestQueue requestQueue;

    /**
     * Creates the instance on first use with a double null check, taking a lock only while the
     * instance is still missing; it does not call initialize, so callers still have to do that.
     */
    public static TordeRioWS getInstance() {
        if (defaultInstance == null) {
            synchronized (TordeRioSDK.class) {
                if (defaultInstance == null) {
                    defaultInstance = new TordeRioWS();
                }
            }
        }

        return defaultInstance;
    }

    /**
     * Must be called before any request: it fills the static token, game id and language, starts
     * the Volley wrapper and caches its queue. Calling it again overwrites all of these, which is
     * how a newly saved token would reach the methods that use the cached field. Returns this so
     * it can be chained after getInstance.
     */
    public TordeRioWS initialize(Context context) {
        this.context = context;

        pref = TordeRioPreferences.getInstance().init(context);

        language = "en";
        accessToken = pref.getAccessToken();
        gameId = pref.getGameId();

        // The queue is requested only after the Volley wrapper is initialised with this context,
        // so this order must be kept.
        TordeRioVolley.init(context);

        requestQueue = TordeRioVolley.getRequestQueue();

        return this;
    }

    /**
     * Shared GET path: logs the URL, wraps it in a GET request with no body fields under the given
     * tag, and queues it; the tag is what cancelRequests matches later.
     */
    private static void get(String tag, String url, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        TordeRioLog.d(url);

        TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);

        requestQueue.add(req);
    }

    /**
     * Shared POST path: same as get, but the name/value list becomes the request body; the call
     * returns at once and the listeners fire when the response arrives.
     */
    private static void post(String tag, String url, List<BasicNameValuePair> postParams, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        TordeRioLog.d(url);

        TordeRioPostRequest req = new TordeRioPostRequest(tag, url, postParams, success, error);

        requestQueue.add(req);
    }

    /**
     * Cancels every queued or running request added with this tag; it does nothing if initialize
     * has not run yet.
     */
    public void cancelRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Cancels every request in the queue regardless of tag, because the filter accepts each
     * request it is shown.
     */
    public void cancelAll() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Reports the SDK, app and device details to the tracking endpoint; the token in the URL is
     * the appKey argument, not the stored access token.
     */
    public void track(String tag, String appKey, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("sdkVersion", "1.0"));
        postParams.add(new BasicNameValuePair("sdkBuild", "1"));
        postParams.add(new BasicNameValuePair("appVersion", Util.getAppVersion(context)));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));

        // Values go in through String.format with no escaping, so appKey and language are placed
        // in the query exactly as given.
        String url = HOST + String.format("client/track?access_token=%1$s&lang=%2$s", appKey, language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Reads the current user's subscriptions with the token cached at initialize.
     */
    public void getSubscriptions(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = HOST + String.format("users/me/subscriptions?access_token=%1$s&lang=%2$s&version=1.0", accessToken, language);

        get(tag, url, success, error);
    }

    /**
     * Exchanges an app key for an access token on a separate host; it uses an empty tag and a
     * fixed "en" language rather than the language field.
     */
    public void convertAccessToken(String appKey, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = "https://api.appota.com/game/get_torderio_access_token?access_token=" + appKey + "&lang=en";

        get("", url, success, error);
    }

    /**
     * Username and password login sent as form fields; the app's API key, not a user token, goes
     * in the URL, since no user token exists yet.
     */
    public void login(String tag, String username, String password, Response.Listener<JSONObject> success, Response.ErrorListener error)
            throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("username", username));
        postParams.add(new BasicNameValuePair("password", password));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        // Util.getApiKey takes the context, which the declared NameNotFoundException suggests
        // reads package metadata; the exception reaches the caller.
        String url = HOST + String.format("account/login?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Logs in with a fresh random UUID as the device id and stores that id first, so later calls
     * to updateInfo and updateUserInfoGameSDK send the same id.
     */
    public void quickLogin(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) throws PackageManager.NameNotFoundException {
        String deviceId = UUID.randomUUID().toString();
        if (deviceId.length() >= 50) {
            deviceId = UUID.randomUUID().toString().substring(0, 48);
        }

        // Saved before the request is sent, so the id is kept even if the login then fails.
        pref.saveQuickDeviceId(deviceId);

        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("device_id", deviceId));

        // Built by plain concatenation on a separate host, so the key and language are not
        // escaped.
        String url = "https://api.appota.com/game/quickLogin?access_token=" + Util.getApiKey(context) + "&lang=" + language;

        post(tag, url, postParams, success, error);
    }

    /**
     * Exchanges an existing service token for a session, sending the same device and client fields
     * as the password login.
     */
    public void loginTordeRio(String tag, String tordeRioAccessToken, Response.Listener<JSONObject> success, Response.ErrorListener error)
            throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("torderio_access_token", tordeRioAccessToken));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        String url = HOST + String.format("account/login_torderio?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Login with a Facebook access token; the token travels in the POST body while the app API key
     * goes in the URL.
     */
    public void loginFaceBook(String tag, String fbAccessToken, Response.Listener<JSONObject> success, Response.ErrorListener error)
            throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("facebook_access_token", fbAccessToken));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        String url = HOST + String.format("account/login_facebook?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Login with a Google access token; the body layout matches the other social logins except for
     * the token field name.
     */
    public void loginGoogle(String tag, String ggAccessToken, Response.Listener<JSONObject> success, Response.ErrorListener error)
            throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("google_access_token", ggAccessToken));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        String url = HOST + String.format("account/login_google?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Calls the Google user-info endpoint directly with the caller's token, so the response is
     * Google's JSON, not this service's.
     */
    public void requestGoogleAPI(String tag, String ggAccessToken, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = String.format("https://www.googleapis.com/oauth2/v1/userinfo?access_token=%1$s", ggAccessToken);

        get(tag, url, success, error);
    }

    /**
     * Twitter login sends the user's OAuth token and secret together with the app's consumer key
     * and secret read from the context.
     */
    public void loginTwitter(String tag, String oauthToken, String oauthTokenSecret, Response.Listener<JSONObject> success,
            Response.ErrorListener error) throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("oauth_token", oauthToken));
        postParams.add(new BasicNameValuePair("oauth_token_secret", oauthTokenSecret));
        postParams.add(new BasicNameValuePair("consumer_key", Util.getTwitterConsumerKey(context)));
        postParams.add(new BasicNameValuePair("consumer_secret", Util.getTwitterAPIConsumerSecret(context)));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        String url = HOST + String.format("account/login_twitter?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Creates an account; body fields are username, password, email and fullname, plus the usual
     * device and client details.
     */
    public void register(String tag, String username, String password, String email, String fullName, Response.Listener<JSONObject> success,
            Response.ErrorListener error) throws PackageManager.NameNotFoundException {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("username", username));
        postParams.add(new BasicNameValuePair("password", password));
        postParams.add(new BasicNameValuePair("email", email));
        postParams.add(new BasicNameValuePair("fullname", fullName));
        postParams.add(new BasicNameValuePair("deviceId", Util.getDeviceId(context)));
        postParams.add(new BasicNameValuePair("client", "android"));
        postParams.add(new BasicNameValuePair("os", DeviceUtil.getOS()));
        postParams.add(new BasicNameValuePair("osVersion", DeviceUtil.getVersionRelease()));
        postParams.add(new BasicNameValuePair("clientBuild", "1"));
        postParams.add(new BasicNameValuePair("clientVersion", "1.0"));

        String url = HOST + String.format("account/register?access_token=%1$s&lang=%2$s", Util.getApiKey(context), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Posts profile data tied to the quick-login device id saved by quickLogin, using the cached
     * user token.
     */
    public void updateInfo(String tag, String data, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        // If quickLogin never ran on this install, this sends whatever the preference store
        // returns for a missing id.
        postParams.add(new BasicNameValuePair("device_id", pref.getQuickDeviceId()));
        postParams.add(new BasicNameValuePair("data", data));

        String url = "https://api.appota.com/game/update_profile?access_token=" + accessToken + "&lang=" + language;

        post(tag, url, postParams, success, error);
    }

    /**
     * Same profile update as updateInfo, but the token is the supplied appKey, the tag is empty
     * and the language is fixed to "en".
     */
    public void updateUserInfoGameSDK(String appKey, String data, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = "https://api.appota.com/game/update_profile?access_token=" + appKey + "&lang=en";

        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("device_id", pref.getQuickDeviceId()));
        postParams.add(new BasicNameValuePair("data", data));

        post("", url, postParams, success, error);
    }

    /**
     * allDevice is sent as its decimal text, for example 1 becomes "1"; the value's meaning is
     * left to the server.
     */
    public void logout(String tag, int allDevice, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("allDevice", String.valueOf(allDevice)));

        String url = HOST + String.format("account/logout?access_token=%1$s&lang=%2$s", accessToken, language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Ends a quick-login session by GET on a separate host; the allDevice argument is not sent.
     */
    public void quickLogout(String tag, int allDevice, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = "https://api.appota.com/game/logout?access_token=" + accessToken + "&lang=" + language;

        get(tag, url, success, error);
    }

    /**
     * Fetches the signed-in user's profile with the cached token.
     */
    public void getUserInfo(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = HOST + String.format("users/me?access_token=%1$s&lang=%2$s", accessToken, language);

        get(tag, url, success, error);
    }

    /**
     * Game details use gameId as a path segment, for example
     * games/<gameId>?access_token=...&lang=en.
     */
    public void getGameInfo(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = HOST + String.format("games/%1$s?access_token=%2$s&lang=%3$s", gameId, accessToken, language);

        get(tag, url, success, error);
    }

    /**
     * Pages through the game's players; Uri.Builder percent-encodes each query value, so a cursor
     * such as "a b" is sent escaped.
     */
    public void getGamePlayers(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        // The whole base URL is treated as an encoded path, so the string is kept as is and the
        // query is appended after it with '?'.
        builder.encodedPath(String.format(HOST + "games/%1$s/players", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        // For limit 10 and cursor "c1" this gives
        // games/<gameId>/players?access_token=<token>&lang=en&limit=10&cursor=c1 after the base.
        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Pages through the game's clans, built the same way as getGamePlayers.
     */
    public void getGameClans(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/clans", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Lists the game's leaderboards; no paging values are sent.
     */
    public void getListBoards(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String url = HOST + String.format("games/%1$s/leaderboards?access_token=%2$s&lang=%3$s", gameId, accessToken, language);

        get(tag, url, success, error);
    }

    /**
     * Reads one leaderboard across all players; filter and order go out as given, and limit plus
     * cursor page the result.
     */
    public void getBoardOfPlayers(String tag, String boardId, String filter, String order, int limit, String cursor, Response.Listener<JSONObject> success,
            Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/leaderboards/%2$s/players", gameId, boardId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("filter", filter);
        builder.appendQueryParameter("order", order);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Same as getBoardOfPlayers but on the friends path, so only entries for the user's friends
     * are requested.
     */
    public void getBoardOfFriends(String tag, String boardId, String filter, String order, int limit, String cursor, Response.Listener<JSONObject> success,
            Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/leaderboards/%2$s/friends", gameId, boardId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("filter", filter);
        builder.appendQueryParameter("order", order);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Submits a score; the body carries the point, its formatted timestamp and a hash that binds
     * the two so they are checked as a pair.
     */
    public void submitScore(String tag, String boardId, float point, long time, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("point", String.valueOf(point)));
        postParams.add(new BasicNameValuePair("timestamp", Util.parseFullTime(time)));

        // The hash input joins the float's text and the formatted time, for example 12.5 and "T"
        // make "12.5T", so both must be formatted exactly as in the two fields above.
        String pointAndTime = String.valueOf(point) + Util.parseFullTime(time);

        // MD5 over the joined string plus a fixed suffix; any change to the point or time text
        // changes the hash.
        postParams.add(new BasicNameValuePair("hash", Util.md5(pointAndTime + "YOUR_SCORE_HASH_SALT")));

        TordeRioLog.d("submitScore");

        // This URL reads the token from preferences at call time rather than the cached field.
        String url = HOST + String.format("games/%1$s/leaderboards/%2$s?access_token=%3$s&lang=%4$s", gameId, boardId, pref.getAccessToken(), language);

        post(tag, url, postParams, success, error);
    }

    /**
     * Lists the game's media with type=photo; getVideo hits the same path and differs only in the
     * type value.
     */
    public void getPhoto(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/photos", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("type", "photo");
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Same media path as getPhoto with type=video.
     */
    public void getVideo(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/photos", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("type", "video");
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Builds the same players request as getGamePlayers; kept separate so chat screens have their
     * own entry point.
     */
    public void getChatPlayers(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/players", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Builds the same clans request as getGameClans for chat screens.
     */
    public void getChatClans(String tag, int limit, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/clans", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("cursor", cursor);

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Searches the game's players by keyword using offset and limit paging, for example offset 20
     * and limit 10 for the third page of ten.
     */
    public void searchPlayerOfGame(String tag, String keyWords, int offset, int limit, Response.Listener<JSONObject> success,
            Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(String.format(HOST + "games/%1$s/search_players", gameId));
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("keyword", keyWords);
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("limit", String.valueOf(limit));

        String url = builder.build().toString();

        get(tag, url, success, error);
    }

    /**
     * Searches clans on a separate fixed path; the URL comes from the builder's own toString
     * rather than from build().
     */
    public void searchClanOfUser(String tag, String keyWords, int offset, int limit, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath("https://app.appota.com/search/clans");
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("keyword", keyWords);
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("limit", String.valueOf(limit));

        String url = builder.toString();

        get(tag, url, success, error);
    }

    /**
     * <pre>
     * Lấy danh sách cuộc trò chuyện gần đây
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param cursor
     *            - con trỏ phân trang
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getRecentChat(String tag, String cursor, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // The token is read fresh from preferences; limit is fixed at 20, and cursor is added only
        // when non-empty so the first page omits it.
        String url = String.format("https://app.appota.com/chat/recents?access_token=%1$s&lang=%2$s&version=1.0", pref.getAccessToken(), language);
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            uriBuilder.addParameter("limit", String.valueOf(20));
            // TextUtils.isEmpty treats both null and "" as empty, so either one requests the first
            // page.
            if (!TextUtils.isEmpty(cursor)) {
                uriBuilder.addParameter("cursor", cursor);
            }

            url = uriBuilder.build().toString();

            TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
            requestQueue.add(req);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * Lấy danh sách stickers
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param stickerId
     *            - id của nhóm sticker muốn lấy
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getAllStickers(String tag, String stickerId, Response.Listener<JSONObject> success, Response.ErrorListener error) {

        // Requests the stickers of one group; the emoji id is appended and encoded by URIBuilder,
        // and a malformed URL is only logged, with no request queued.
        String url = String.format("https://app.appota.com/chat/stickers?access_token=%1$s&lang=%2$s&version=1.0", pref.getAccessToken(), language);
        try {
            URIBuilder ub = new URIBuilder(url);
            ub.addParameter("emojiId", stickerId);

            url = ub.build().toString();

            TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
            requestQueue.add(req);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * Lấy lịch sử cuộc trò chuyện
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param topicId
     *            - id cuộc chat
     * @param cursor
     *            - paging cursor
     * @param before
     *            - $before gets message history up to this id
     * @param after
     *            - $after gets message history after this id
     * @param read
     *            - read flag
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getChatHistory(String tag, String topicId, String cursor, String before, String after, int read,
            Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // topicId is placed into the path by String.format without escaping, so it must already be
        // path-safe.
        String url = String.format("https://app.appota.com/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0", topicId, pref.getAccessToken(), language);

        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            uriBuilder.addParameter("limit", String.valueOf(20));
            if (!TextUtils.isEmpty(cursor)) {
                uriBuilder.addParameter("cursor", cursor);
            }
            if (!TextUtils.isEmpty(after)) {
                uriBuilder.addParameter("after", after);
            }
            if (!TextUtils.isEmpty(before)) {
                uriBuilder.addParameter("before", before);
            }

            // read is always sent, even as 0; for cursor "", before "42", after null and read 1
            // the query ends limit=20&before=42&read=1.
            uriBuilder.addParameter("read", String.valueOf(read));

            url = uriBuilder.build().toString();

            TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
            requestQueue.add(req);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * Lấy thông tin cuộc hội thoại
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param topicId
     *            - id cuộc hội thoại
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getTopicInfo(String tag, String topicId, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // Fetches one conversation's details; the URL is used as formatted, with no URIBuilder
        // step.
        String url = String.format("https://app.appota.com/chat/%1$s?access_token=%2$s&lang=%3$s&version=1.0", topicId, pref.getAccessToken(), language);

        TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
        requestQueue.add(req);
    }

    /**
     * <pre>
     * Tạo cuộc hội thoại với 1 user
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param userId
     *            - user muốn chat
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getUserChat(String tag, String userId, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // Opens or fetches the conversation with a given user id; the id sits in the path
        // unescaped.
        String url = String.format("https://app.appota.com/users/%1$s/chat?access_token=%2$s&lang=%3$s&version=1.0", userId, pref.getAccessToken(), language);

        TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
        requestQueue.add(req);
    }

    /**
     * <pre>
     * Tạo cuộc hội thoại với 1 alias
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param aliasId
     *            - id của alias muốn chat
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getAliasChat(String tag, String aliasId, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // Same as getUserChat but keyed by an alias id.
        String url = String.format("https://app.appota.com/alias/%1$s/chat?access_token=%2$s&lang=%3$s&version=1.0", aliasId, pref.getAccessToken(), language);

        TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
        requestQueue.add(req);
    }

    /**
     * <pre>
     * Get danh sách user trong cuộc hội thoại
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param topicId
     *            - id của cuộc chat
     * @param cursor
     *            - con trỏ phân trang
     * @param limit
     *            - số user tối đa trả về
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getListUserInChat(String tag, String topicId, String cursor, int limit, Response.Listener<JSONObject> success,
            Response.ErrorListener error) {
        // Members of a chat are paged with the caller's limit, unlike the history and recents
        // calls, which fix it at 20; cursor is skipped when empty.
        String url = String.format("https://app.appota.com/chat/%1$s/users?access_token=%2$s&lang=%3$s&version=1.0", topicId, pref.getAccessToken(), language);

        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            uriBuilder.addParameter("limit", String.valueOf(limit));
            if (!TextUtils.isEmpty(cursor)) {
                uriBuilder.addParameter("cursor", cursor);
            }

            url = uriBuilder.build().toString();

            TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
            requestQueue.add(req);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * Download image
     * </pre>
     * 
     * @param url
     *            - url ảnh
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void downloadImage(String url, Response.Listener<Bitmap> success, Response.ErrorListener error) {
        // Zero width and height ask Volley to keep the image's own size; a null config lets Volley
        // choose the bitmap format, and no tag is set, so only cancelAll can cancel it.
        ImageRequest request = new ImageRequest(url, success, 0, 0, null, error);

        requestQueue.add(request);
    }

    /**
     * <pre>
     * Get danh sách nhóm sticker của tôi
     * </pre>
     * 
     * @param tag
     *            - tag
     * @param success
     *            - success listener
     * @param error
     *            - error listener
     */
    public void getMyStickers(String tag, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // Lists the sticker groups owned by the current user, reading the token at call time.
        String url = String.format("https://app.appota.com/users/me/stickers?access_token=%1$s&lang=%2$s&version=1.0", pref.getAccessToken(), language);
        
        TordeRioGetRequest request = new TordeRioGetRequest(tag, url, null, success, error);
        requestQueue.add(request);
    }
    
    /**
     * Sends text to the Google Translate v2 endpoint, asking for the device's current language as
     * the target.
     */
    public void translate(String tag, String text, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String apiKey = "YOUR_GOOGLE_API_KEY";
        
        String url = "https://www.googleapis.com/language/translate/v2";
        try {
            URIBuilder ub = new URIBuilder(url);
            ub.addParameter("key", apiKey);
            // Locale.getDefault() gives the two- or three-letter code, for example "vi" on a
            // Vietnamese device, so the target follows system settings, not the language field.
            ub.addParameter("target", Locale.getDefault().getLanguage());
            ub.addParameter("q", text);
            
            url = ub.build().toString();
            
            TordeRioGetRequest req = new TordeRioGetRequest(tag, url, null, success, error);
            requestQueue.add(req);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the translate detect endpoint which language the text is in; it is queued with an empty
     * tag.
     */
    public void detectLanguage(String text, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        String apiKey = "YOUR_GOOGLE_API_KEY";
        String url = "https://www.googleapis.com/language/translate/v2/detect?";
        try {
            URIBuilder ub = new URIBuilder(url);
            ub.addParameter("key", apiKey);
            ub.addParameter("q", text);
            
            url = ub.build().toString();
            
            TordeRioGetRequest req = new TordeRioGetRequest("", url, null, success, error);
            requestQueue.add(req);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Records a translation on the service; the four values are built by getTranslateLogParams and
     * sent as the POST body under an empty tag.
     */
    public void logTranslate(String fromLang, String toLang, String fromText, String toText, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        
        String url = HOST + String.format("client/translate_log?access_token=%1$s&lang=%2$s", pref.getAccessToken(), language);
        TordeRioPostRequest req = new TordeRioPostRequest("", url, getTranslateLogParams(fromLang, toLang, fromText, toText), success, error);
        requestQueue.add(req);
    }
    
    /**
     * Packs the source and target language codes and texts into form fields in a fixed order.
     */
    private List<BasicNameValuePair> getTranslateLogParams(String fromLang, String toLang, String fromText, String toText) {
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        postParams.add(new BasicNameValuePair("from_lang", fromLang));
        postParams.add(new BasicNameValuePair("to_lang", toLang));
        postParams.add(new BasicNameValuePair("from_text", fromText));
        postParams.add(new BasicNameValuePair("to_text", toText));
        return postParams;
    }

    /**
     * <pre>
     * HTTP request
     * </pre>
     * 
     * @param url
     *            - url
     * @return - response dạng string
     * @throws IOException
     */
    public static String httpRequest(String url) throws IOException {
        // Returned unchanged when a protocol or encoding error is caught, so callers get "" rather
        // than an exception in those cases.
        String returnValue = "";

        HttpParams httpParameters = new BasicHttpParams();
        // Both limits are in milliseconds, so connecting and each read wait up to ten seconds.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Runs synchronously on the calling thread with an HTTP client built from these
        // parameters, so it must not be called on the main thread.
        HttpClient client = MySSLSocketFactory.getNewHttpClient(httpParameters);
        HttpGet request = new HttpGet(url);

        try {
            HttpResponse httpResponse = client.execute(request);

            InputStream inputStream = httpResponse.getEntity().getContent();

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder stringBuilder = new StringBuilder();

            String bufferedStrChunk = null;

            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                stringBuilder.append(bufferedStrChunk);
            }

            returnValue = stringBuilder.toString();
            bufferedReader.close();

        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Sends one analytics event hit; nothing is sent if no tracking id is stored, and the category
     * is "Login" for login events and "tordeRio" otherwise.
     */
    private void sendGaEvent(final String eventAction, boolean loginEvent) {
        String url = "http://www.google-analytics.com/collect";
        try {
            URIBuilder ub = new URIBuilder(url);
            ub.addParameter("v", "1");

            // Returning here happens before any request is built, so an app without a stored
            // tracking id sends no analytics at all.
            if (TextUtils.isEmpty(pref.getGaId())) return;

            // required
            ub.addParameter("tid", pref.getGaId());

            // required, anonymous ID
            ub.addParameter("cid", Util.getDeviceId(context));

            // required, event
            ub.addParameter("t", "event");

            // using the appName/bundle as the application name
            ub.addParameter("an", Util.getAppName(context));

            // event category
            if (loginEvent) {
                ub.addParameter("ec", "Login");
            } else {
                ub.addParameter("ec", "tordeRio");
            }

            // event action
            ub.addParameter("ea", eventAction);

            // For sendGaEventLogin("facebook") the query carries t=event, ec=Login and ea=facebook
            // along with tid, cid and an.
            url = ub.build().toString();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // The response and error listeners only log, so callers get no feedback on whether the hit
        // arrived.
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                TordeRioLog.i("track event \"" + eventAction + "\" sucess");
                TordeRioLog.d(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TordeRioLog.i("track event \"" + eventAction + "\" error");
                TordeRioLog.d("Error: " + error.getMessage());
            }
        });

        // Volley's policy here means a ten-second timeout, one retry and a backoff multiplier of
        // 1, so the retry waits the same ten seconds.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));

        requestQueue.add(req);
    }

    /**
     * <pre>
     * Google Analytic
     * 
     * tracking login event
     * </pre>
     * 
     * @param eventAction
     *            - event Action.
     */
    public void sendGaEventLogin(String eventAction) {
        // Entry point for login events; passes true so the category becomes "Login".
        sendGaEvent(eventAction, true);
    }

    /**
     * <pre>
     * Google Analytic
     * 
     * tracking normal event
     * </pre>
     * 
     * @param eventAction
     *            - event Action.
     */
    public void sendGaEventNomal(String eventAction) {
        // Entry point for all other events; passes false so the category becomes "tordeRio".
        sendGaEvent(eventAction, false);
    }

    /**
     * <pre>
     * Google Analytic
     * 
     * tracking Screen View
     * </pre>
     * 
     * @param screenName
     *            - screen name will be custom dimension.
     */
    public void sendGaScreenView(final String screenName) {
        // Sends a screen-view hit with the screen name as the cd value; it follows the same steps
        // as sendGaEvent but adds the app version.
        String url = "http://www.google-analytics.com/collect";
        try {
            URIBuilder ub = new URIBuilder(url);
            ub.addParameter("v", "1");

            // As with events, an empty tracking id stops the call before any request is built.
            if (TextUtils.isEmpty(pref.getGaId())) return;

            // required
            ub.addParameter("tid", pref.getGaId());

            // required, anonymous ID
            ub.addParameter("cid", Util.getDeviceId(context));

            // required, hit type
            ub.addParameter("t", "appview");

            // using the appName/bundle as the application name
            ub.addParameter("an", Util.getAppName(context));

            // app version
            ub.addParameter("av", Util.getAppVersion(context));

            // screen name
            ub.addParameter("cd", screenName);

            // For screenName "Home" the query carries t=appview and cd=Home along with tid, cid,
            // an and av.
            url = ub.build().toString();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                TordeRioLog.i("track screen view \"" + screenName + "\" sucess");
                TordeRioLog.d(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TordeRioLog.i("track screen view \"" + screenName + "\" error");
                TordeRioLog.d("Error: " + error.getMessage());
            }
        });

        // Same retry policy as event hits: one retry after a ten-second timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));

        requestQueue.add(req);
    }

}
