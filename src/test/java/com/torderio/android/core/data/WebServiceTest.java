/*
 * Calls TordeRioWS methods directly and checks what reaches their listeners. answer passes one
 * reference to both the success and the error listener and waits until either sets it; data also
 * requires status true and returns the data object. session takes the torderio object that holds
 * the user session. The tests cover account calls, game and chat data, uploads, outside services,
 * analytics hits and request cancellation.
 */
package com.torderio.android.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.core.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The web service calls that no screen makes (job 10), through TordeRioWS as the SDK initializes it. */
public class WebServiceTest extends SdkTest {

	@SuppressWarnings("rawtypes")
	interface Call {
		/**
		 * Matches any ws method whose last two parameters are a success listener and an error
		 * listener, so a lambda can pass in answer's own listeners.
		 */
		void make(Response.Listener answer, Response.ErrorListener error) throws Exception;
	}

	private TordeRioWS ws;

	/** The game's player signs in; then TordeRioWS is initialized as the SDK does, holding the session. */
	private void signedIn(String username) throws Exception {
		signIn(username);
		ws = TordeRioWS.getInstance().initialize(host.game);
	}

	/** What reaches the call's listeners: its answer, or the VolleyError. */
	@SuppressWarnings("unchecked")
	private Object answer(Call call) throws Exception {
		AtomicReference<Object> got = new AtomicReference<>();
		// Both listeners write into the same reference, so the result is either the answer or the
		// VolleyError, whichever comes first.
		call.make((Response.Listener<Object>) got::set, got::set);
		host.until(() -> got.get() != null);
		return got.get();
	}

	/** The data of an answer that the service accepted. */
	private JSONObject data(Call call) throws Exception {
		Object answer = answer(call);
		// The assertion message is the whole answer, so a refused call shows its error body.
		assertTrue(String.valueOf(answer), answer instanceof JSONObject && ((JSONObject) answer).getBoolean("status"));
		return ((JSONObject) answer).getJSONObject("data");
	}

	private static JSONObject session(JSONObject data) throws Exception {
		return data.getJSONObject("torderio");
	}

	@Test
	public void accountCallsMakeAndUseSessions() throws Exception {
		signedIn("quinn");
		String me = pref().getUserId();

		// The full name comes back exactly as it was registered, including its non-ASCII letters.
		JSONObject made = session(data((ok, err) -> ws.register("", "rita", "rita-pw", "rita@example.com", "Rita Đặng", ok, err)));
		assertEquals("Rita Đặng", made.getString("fullname"));
		JSONObject in = session(data((ok, err) -> ws.login("", "rita", "rita-pw", ok, err)));
		assertEquals(made.getString("userId"), in.getString("userId"));
		assertFalse(in.getString("access_token").isEmpty());
		// A wrong password reaches the success listener as a JSONObject with status false and
		// errorCode 401, not as a VolleyError.
		JSONObject refused = (JSONObject) answer((ok, err) -> ws.login("", "rita", "wrong", ok, err));
		assertFalse(refused.getBoolean("status"));
		assertEquals(401, refused.getInt("errorCode"));

		// Quick login makes a guest user distinct from the signed-in player and stores a device id
		// for it.
		JSONObject guest = session(data((ok, err) -> ws.quickLogin("", ok, err)));
		assertFalse(me.equals(guest.getString("userId")));
		assertFalse(pref().getQuickDeviceId().isEmpty());
		assertEquals("Guest Gus", data((ok, err) -> ws.updateUserInfoGameSDK(guest.getString("access_token"),
				"{\"fullname\":\"Guest Gus\"}", ok, err)).getString("fullname"));

		// Each social token maps to a known player: the TordeRio, Google and Twitter tokens map to
		// quinn, and the Facebook token maps to Sam.
		assertEquals(me, session(data((ok, err) -> ws.loginTordeRio("", "tr-quinn", ok, err))).getString("userId"));
		assertEquals(me, session(data((ok, err) -> ws.loginGoogle("", "gg-quinn", ok, err))).getString("userId"));
		assertEquals(me, ((JSONObject) answer((ok, err) -> ws.requestGoogleAPI("", "gg-quinn", ok, err))).getString("id"));
		assertEquals("Sam", session(data((ok, err) -> ws.loginFaceBook("", "fb-sam", ok, err))).getString("fullname"));
		// The example gives no Twitter keys: they go out empty, and the token still signs its player in.
		assertNull(Util.getTwitterConsumerKey(host.game));
		assertEquals(me, session(data((ok, err) -> ws.loginTwitter("", "tw-quinn", "secret", ok, err))).getString("userId"));

		data((ok, err) -> ws.updateInfo("", "{\"fullname\":\"Quinn Ngô\"}", ok, err));
		assertEquals("Quinn Ngô", data((ok, err) -> ws.getUserInfo("", ok, err)).getString("fullname"));
		data((ok, err) -> ws.quickLogout("", 0, ok, err));
		// After quickLogout the old session is refused at the HTTP level, so this 401 arrives as a
		// VolleyError, unlike the login refusal above.
		assertEquals(401, ((VolleyError) answer((ok, err) -> ws.getUserInfo("", ok, err))).networkResponse.statusCode);
	}

	@Test
	public void gameAndChatDataCallsAnswerFromTheStore() throws Exception {
		signedIn("judy");
		assertEquals("Example Game", data((ok, err) -> ws.getGameInfo("", ok, err)).getString("name"));
		JSONArray photos = data((ok, err) -> ws.getPhoto("", 10, "", ok, err)).getJSONArray("photos");
		// Count and type are joined into one string so that a failure shows both.
		assertEquals("2 photo", photos.length() + " " + photos.getJSONObject(1).getString("type"));
		JSONArray videos = data((ok, err) -> ws.getVideo("", 10, "", ok, err)).getJSONArray("photos");
		assertEquals("1 video", videos.length() + " " + videos.getJSONObject(0).getString("type"));
		String recents = data((ok, err) -> ws.getRecentChat("", "", ok, err)).getJSONArray("topics").toString();
		for (String clan : new String[] { "c05", "c10", "c17", "c24" }) {
			assertTrue(recents, recents.contains("\"topicId\":\"" + clan + "\""));
		}
		JSONArray packs = data((ok, err) -> ws.getAllStickers("", "p2", ok, err)).getJSONArray("packs");
		assertEquals("1 Colors", packs.length() + " " + packs.getJSONObject(0).getString("name"));
		assertEquals(2, data((ok, err) -> ws.getMyStickers("", ok, err)).getJSONArray("packs").length());

		// An uploaded picture comes back as a Bitmap of its size; a missing file uploads nothing.
		File png = new File(host.game.getCacheDir(), "top.png");
		FileOutputStream out = new FileOutputStream(png);
		// The stored art is decoded from Base64 into a real PNG file in the cache directory.
		out.write(Base64.decode(DaoManager.getInstance(host.game).getImageByName("ic_top1.png"), Base64.DEFAULT));
		out.close();
		// uploadAttachment runs synchronously and returns the answer's JSON text; its data gives
		// the url and size of the stored picture.
		JSONObject upload = new JSONObject(UploadTask.uploadAttachment(png.getPath(), "image", pref().getAccessToken(), "c10")).getJSONObject("data");
		assertTrue(upload.getInt("width") > 0);
		Bitmap picture = (Bitmap) answer((ok, err) -> ws.downloadImage(upload.getString("url"), ok, err));
		assertEquals(upload.getInt("width"), picture.getWidth());
		// A file that does not exist uploads nothing, and the call returns null.
		assertNull(UploadTask.uploadAttachment(new File(host.game.getCacheDir(), "none.png").getPath(), "image", pref().getAccessToken(), "c10"));
	}

	@Test
	public void outsideServicesAnswerAndCancelledCallsStaySilent() throws Exception {
		signedIn("rosa");
		JSONObject translated = ((JSONObject) answer((ok, err) -> ws.translate("", "Chào bạn", ok, err))).getJSONObject("data")
				.getJSONArray("translations").getJSONObject(0);
		// The translation echoes the text, and the detected source language is und.
		assertEquals("Chào bạn und", translated.getString("translatedText") + " " + translated.getString("detectedSourceLanguage"));
		assertEquals("en", ((JSONObject) answer((ok, err) -> ws.detectLanguage("Hello there", ok, err))).getJSONObject("data")
				.getJSONArray("detections").getJSONArray(0).getJSONObject(0).getString("language"));
		data((ok, err) -> ws.logTranslate("vi", "en", "Chào bạn", "Hello", ok, err));

		ws.sendGaEventLogin("login");
		ws.sendGaEventNomal("open");
		ws.sendGaScreenView("home");
		for (String hit : new String[] { "track event \"login\"", "track event \"open\"", "track screen view \"home\"" }) {
			// Each analytics hit is confirmed only by its log line under the TordeRio tag, which
			// ends in " sucess".
			host.until(() -> ShadowLog.getLogsForTag("TordeRio").stream().anyMatch(l -> l.msg.equals(hit + " sucess")));
		}

		AtomicReference<Object> cancelled = new AtomicReference<>();
		// The first argument is the request tag; cancelRequests drops only requests with that tag,
		// and the "kept" call still answers.
		ws.getGameInfo("gone", cancelled::set, cancelled::set);
		ws.cancelRequests("gone");
		data((ok, err) -> ws.getGameInfo("kept", ok, err));
		ws.getUserInfo("any", cancelled::set, cancelled::set);
		// cancelAll drops the remaining request, yet the queue still serves the "after" call.
		ws.cancelAll();
		data((ok, err) -> ws.getGameInfo("after", ok, err));
		host.pass(1000);
		// After 1000 ms, neither cancelled request has reached its listener.
		assertNull(cancelled.get());
	}
}
