package com.torderio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in of the game platform's web service and MQTT broker, for the tests and the example;
 * it is not the real service. HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 share one handler that
 * routes by path whatever the host; an embedded Moquette broker listens on 127.0.0.1:1883. The state
 * lives in memory, seeded from stubs/seed.json (or the file named by -Dstub.seed), and the calls change
 * it: sessions, profiles, scores, user and alias chats, uploads, and chat messages published on the
 * broker. The HTTPS key is the PKCS12 file named by javax.net.ssl.trustStore (alias "stub").
 * -Dstub.verbose prints each request line.
 */
public class StubServer implements HttpHandler {

	private static final String BASE = "https://app.appota.com/";
	private static final String JSON = "application/json; charset=utf-8";

	private static boolean started;
	private static Server broker;

	private final JSONObject game;
	private final JSONArray packs;
	private final JSONArray languages;
	private final JSONArray media;
	private final List<JSONObject> players = new ArrayList<JSONObject>();
	private final List<JSONObject> clans = new ArrayList<JSONObject>();
	private final List<JSONObject> boards = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> topics = new LinkedHashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> history = new HashMap<String, List<JSONObject>>();
	private final Map<String, Long> activity = new HashMap<String, Long>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileTypes = new HashMap<String, String>();
	private Map<String, byte[]> images;
	private long seq;
	private int lastUser;

	/** Starts the stand-in once per JVM; returns at once when another stand-in already holds the ports. */
	public static synchronized void startOnce() {
		if (started) {
			return;
		}
		started = true;
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in did not start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		if (start()) {
			System.out.println("stand-in up: https://127.0.0.1:443, http://127.0.0.1:80, tcp://127.0.0.1:1883");
			Thread.currentThread().join();
		}
	}

	private static boolean start() throws Exception {
		final StubServer stub = new StubServer(new File(System.getProperty("stub.seed", "stubs/seed.json")));
		HttpsServer https;
		try {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		} catch (BindException e) {
			System.out.println("stand-in: port 443 is taken, another stand-in is taken to be running");
			return false;
		}
		SSLContext ssl = sslContext();
		// Sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the
		// security providers: the JDK's TLS cannot set itself up over Conscrypt later.
		ssl.createSSLEngine();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		ThreadFactory daemons = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}
		};
		for (HttpServer s : Arrays.asList(https, http)) {
			s.createContext("/", stub);
			s.setExecutor(Executors.newCachedThreadPool(daemons));
			s.start();
		}

		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", "1883");
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		InterceptHandler capture = new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "stub-history";
			}

			@Override
			public void onSessionLoopError(Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onPublish(InterceptPublishMessage msg) {
				if (msg.getTopicName().startsWith("chat/")) {
					stub.capture(msg.getTopicName().substring(5), msg.getPayload().toString(StandardCharsets.UTF_8));
				}
				super.onPublish(msg);
			}
		};
		broker = new Server();
		broker.startServer(new MemoryConfig(props), Collections.singletonList(capture));
		return true;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private StubServer(File seedFile) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		game = seed.getJSONObject("game");
		packs = seed.getJSONArray("stickerPacks");
		languages = seed.getJSONArray("languages");
		media = seed.has("photos") ? seed.getJSONArray("photos") : new JSONArray();
		addAll(players, seed.getJSONArray("players"));
		addAll(clans, seed.getJSONArray("clans"));
		addAll(boards, seed.getJSONArray("leaderboards"));
		lastUser = players.size();
		for (JSONObject c : clans) {
			JSONObject t = newTopic(c.getString("clanId"), "clan", null);
			t.put("name", c.getString("name"));
			t.put("image", c.getString("image"));
			t.put("members", members(c.getJSONArray("members")));
		}
		JSONArray groups = seed.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			JSONObject t = newTopic(g.getString("topicId"), "group", null);
			t.put("name", g.getString("name"));
			t.put("image", g.getString("image"));
			t.put("creatorId", g.getString("creatorId"));
			t.put("members", members(g.getJSONArray("members")));
		}
		JSONObject seeded = seed.getJSONObject("history");
		Iterator<String> keys = seeded.keys();
		while (keys.hasNext()) {
			String topicId = keys.next();
			JSONArray lines = seeded.getJSONArray(topicId);
			long time = System.currentTimeMillis() - (lines.length() + 1) * 60000L;
			for (int i = 0; i < lines.length(); i++) {
				JSONObject from = player(lines.getJSONArray(i).getString(0));
				JSONObject m = new JSONObject();
				m.put("messageId", newId(time + i * 60000L));
				m.put("topicId", topicId);
				m.put("type", "text");
				m.put("timestamp", iso(time + i * 60000L));
				m.put("from", new JSONObject().put("userId", from.getString("userId")).put("fullname", from.getString("fullname")));
				m.put("text", lines.getJSONArray(i).getString(1));
				m.put("textColor", "000000");
				addMessage(topicId, m);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (System.getProperty("stub.verbose") != null) {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		}
		Reply reply;
		try {
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
					? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
			List<String> path = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getPath().replaceAll("^/+", "").split("/")));
			if (path.get(0).equals("v1.1")) {
				path.remove(0);
			}
			synchronized (this) {
				reply = route(path, parse(ex.getRequestURI().getRawQuery()), form, body, type);
			}
			if (reply == null) {
				reply = refused(404, 404, "Not found");
			}
		} catch (Refused r) {
			reply = refused(r.http, r.code, r.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = refused(500, 500, String.valueOf(e));
		}
		byte[] body = reply.body();
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Reply route(List<String> p, Map<String, String> q, Map<String, String> f, byte[] body, String type) throws Exception {
		String a = seg(p, 0), b = seg(p, 1), c = seg(p, 2), d = seg(p, 3), e = seg(p, 4);
		String token = q.get("access_token");
		if (a.equals("client") && b.equals("track")) {
			return track(token);
		} else if (a.equals("client") && b.equals("translate_log")) {
			return ok(new JSONObject());
		} else if (a.equals("collect")) {
			// An analytics collect endpoint answers with a one-pixel GIF. This stub records
			// nothing and gives the GIF type with an empty body, which handle sends with no body
			// length.
			return new Reply(200, "image/gif", new byte[0]);
		} else if (a.equals("lang")) {
			return language(b.replace(".xml", ""));
		} else if (a.equals("img")) {
			return image(b);
		} else if (a.equals("attachments")) {
			return files.containsKey(b) ? new Reply(200, fileTypes.get(b), files.get(b)) : null;
		} else if (a.equals("language") && b.equals("translate")) {
			return d.equals("detect") ? detect(q.get("q")) : translate(q.get("q"));
		} else if (a.equals("oauth2")) {
			return googleUser(token);
		} else if (a.equals("account") || a.equals("game")) {
			return account(b, token, f);
		} else if (a.equals("games")) {
			if (!b.equals(game.getString("gameId"))) {
				throw new Refused(200, 404, "Game not found");
			}
			return games(c, d, e, token, q, f);
		} else if (a.equals("search") && b.equals("clans")) {
			return search(clans, "clans", q, viewer(token));
		} else if (a.equals("users") && b.equals("me")) {
			JSONObject user = user(token);
			if (c.equals("subscriptions")) {
				return subscriptions(user, token);
			}
			return c.equals("stickers") ? stickers("") : ok(userInfo(user));
		} else if (a.equals("users") && c.equals("chat")) {
			return directChat(user(token), b, false);
		} else if (a.equals("alias") && c.equals("chat")) {
			return directChat(user(token), b, true);
		} else if (a.equals("chat")) {
			if (b.equals("stickers")) {
				return stickers(q.containsKey("emojiId") ? q.get("emojiId") : "");
			}
			JSONObject user = user(token);
			if (b.equals("recents")) {
				return recents(user, q);
			}
			JSONObject topic = topics.get(b);
			if (topic == null) {
				throw new Refused(200, 404, "Topic not found");
			}
			if (c.equals("users")) {
				return topicUsers(topic, q);
			} else if (c.equals("history")) {
				return history(b, q);
			} else if (c.equals("attachments")) {
				return upload(body, type);
			}
			return ok(topicJson(topic, user.getString("userId")));
		}
		return null;
	}

	private Reply track(String token) throws Exception {
		if (!game.getString("apiKey").equals(token) && viewer(token) == null) {
			throw new Refused(401, 401, "Unknown access token");
		}
		JSONArray langs = new JSONArray();
		for (int i = 0; i < languages.length(); i++) {
			String code = languages.getJSONObject(i).getString("code");
			langs.put(new JSONObject().put("code", code).put("name", languages.getJSONObject(i).getString("name"))
					.put("downloadUrl", BASE + "lang/" + code + ".xml"));
		}
		return ok(new JSONObject().put("gameId", game.getString("gameId")).put("gaId", game.getString("gaId")).put("languages", langs));
	}

	private Reply account(String call, String token, Map<String, String> f) throws Exception {
		JSONObject p;
		if (call.equals("get_torderio_access_token")) {
			if (token == null || !token.startsWith("game-")) {
				throw new Refused(200, 401, "Unknown game token");
			}
			p = named(token, true);
		} else if (call.equals("login")) {
			p = playerBy("username", f.get("username"));
			if (p == null || !p.optString("password").equals(f.get("password")) || p.optString("password").isEmpty()) {
				throw new Refused(200, 401, "Wrong username or password");
			}
		} else if (call.equals("register")) {
			String name = f.get("username");
			if (name == null || name.isEmpty() || playerBy("username", name) != null) {
				throw new Refused(200, 409, "Username is taken");
			}
			p = newPlayer(name, f.get("fullname"));
			p.put("password", f.get("password"));
			p.put("email", f.get("email"));
		} else if (call.equals("quickLogin")) {
			p = playerBy("deviceId", f.get("device_id"));
			if (p == null) {
				p = newPlayer("guest" + (lastUser + 1), null);
				p.put("deviceId", f.get("device_id"));
			}
		} else if (call.startsWith("login_")) {
			String t = f.get(call.equals("login_twitter") ? "oauth_token" : call.substring(6) + "_access_token");
			if (t == null || t.indexOf('-') < 0) {
				throw new Refused(200, 401, "Unknown token");
			}
			p = named(t, true);
		} else if (call.equals("update_profile")) {
			p = viewer(token) != null ? viewer(token) : token != null && token.startsWith("game-") ? named(token, false) : null;
			if (p == null) {
				throw new Refused(401, 401, "Not signed in");
			}
			JSONObject data = new JSONObject(f.get("data"));
			for (String key : new String[] { "fullname", "avatar", "email" }) {
				if (data.has(key)) {
					p.put(key, data.getString(key));
				}
			}
			return ok(userInfo(p));
		} else if (call.equals("logout")) {
			String userId = user(token).getString("userId");
			if ("1".equals(f.get("allDevice"))) {
				sessions.values().removeAll(Collections.singleton(userId));
			}
			sessions.remove(token);
			return ok(new JSONObject());
		} else {
			return null;
		}
		String session = "tk-" + UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, p.getString("userId"));
		JSONObject sub = new JSONObject().put("host", "127.0.0.1").put("port", 1883).put("encrypt", "tcp")
				.put("clientId", p.getString("userId") + "-" + (++seq)).put("publicKey", "");
		JSONObject t = new JSONObject().put("access_token", session).put("userId", p.getString("userId")).put("expires_in", "2592000")
				.put("fullname", p.getString("fullname")).put("avatar", p.getString("avatar")).put("subscription", sub);
		return ok(new JSONObject().put("torderio", t));
	}

	/** The player a plain token ("game-alice", "fb-alice") names, made when unknown and {@code make}. */
	private JSONObject named(String token, boolean make) throws JSONException {
		String name = token.substring(token.indexOf('-') + 1);
		JSONObject p = playerBy("username", name);
		return p == null && make && !name.isEmpty() ? newPlayer(name, null) : p;
	}

	private JSONObject newPlayer(String username, String fullname) throws JSONException {
		JSONObject p = new JSONObject();
		p.put("userId", "u" + (++lastUser));
		p.put("username", username);
		p.put("fullname", fullname == null || fullname.isEmpty() ? username.substring(0, 1).toUpperCase(Locale.US) + username.substring(1) : fullname);
		p.put("avatar", game.getString("defaultAvatar"));
		p.put("follows", new JSONArray());
		players.add(p);
		return p;
	}

	private JSONObject userInfo(JSONObject p) throws JSONException {
		JSONObject o = new JSONObject().put("userId", p.getString("userId")).put("username", p.getString("username"))
				.put("fullname", p.getString("fullname")).put("avatar", p.getString("avatar"))
				.put("email", p.optString("email", p.getString("username") + "@example.com"))
				.put("totalFollowers", followers(p.getString("userId")));
		return p.has("aliasId") ? o.put("aliasId", p.getString("aliasId")) : o;
	}

	private Reply subscriptions(JSONObject p, String token) throws JSONException {
		String userId = p.getString("userId");
		JSONArray list = new JSONArray().put(new JSONObject().put("topicName", "users/" + userId).put("qos", 1));
		for (JSONObject t : topics.values()) {
			if (member(t, userId) != null) {
				list.put(new JSONObject().put("topicName", t.getString("pathSub")).put("qos", 1));
			}
		}
		JSONObject will = new JSONObject().put("topic", "presence/" + userId)
				.put("payload", new JSONObject().put("userId", userId).put("status", "offline").toString()).put("qos", 1);
		return ok(new JSONObject().put("host", "127.0.0.1").put("port", 1883).put("encrypt", "tcp")
				.put("clientId", userId + "-" + (++seq)).put("username", p.getString("username"))
				.put("password", token).put("will", will).put("topics", list));
	}

	private Reply games(String c, String d, String e, String token, Map<String, String> q, Map<String, String> f) throws Exception {
		JSONObject viewer = viewer(token);
		if (c.isEmpty()) {
			return ok(new JSONObject().put("gameId", game.getString("gameId")).put("name", game.getString("name"))
					.put("icon", game.getString("icon")).put("packageName", game.getString("packageName")));
		} else if (c.equals("players")) {
			JSONArray all = new JSONArray();
			for (JSONObject p : players) {
				all.put(playerJson(p, viewer));
			}
			return page(all, "players", q);
		} else if (c.equals("clans")) {
			JSONArray all = new JSONArray();
			for (JSONObject clan : clans) {
				all.put(clanJson(clan, viewer));
			}
			return page(all, "clans", q);
		} else if (c.equals("search_players")) {
			return search(players, "players", q, viewer);
		} else if (c.equals("photos")) {
			JSONArray all = new JSONArray();
			for (int i = 0; i < media.length(); i++) {
				if (media.getJSONObject(i).optString("type").equals(q.get("type"))) {
					all.put(media.getJSONObject(i));
				}
			}
			return page(all, "photos", q);
		} else if (c.equals("leaderboards") && d.isEmpty()) {
			JSONArray list = new JSONArray();
			for (JSONObject board : boards) {
				list.put(new JSONObject().put("boardId", board.getString("boardId")).put("name", board.getString("name"))
						.put("image", board.getString("image")).put("pointUnit", board.getString("pointUnit")));
			}
			return ok(new JSONObject().put("total", list.length()).put("boards", list));
		} else if (c.equals("leaderboards")) {
			JSONObject board = null;
			for (JSONObject b : boards) {
				board = b.getString("boardId").equals(d) ? b : board;
			}
			if (board == null) {
				throw new Refused(200, 404, "Board not found");
			}
			if (e.isEmpty()) {
				return submit(board, user(token), f);
			}
			return ranking(board, e.equals("friends") ? user(token) : null, q);
		}
		return null;
	}

	private Reply submit(JSONObject board, JSONObject p, Map<String, String> f) throws Exception {
		String point = f.get("point"), time = f.get("timestamp");
		if (point == null || time == null || !md5(point + time + "YOUR_SCORE_HASH_SALT").equalsIgnoreCase(f.get("hash"))) {
			throw new Refused(200, 403, "Wrong score hash");
		}
		long value = Math.round(Double.parseDouble(point));
		JSONObject points = board.getJSONObject("points");
		String userId = p.getString("userId");
		if (!points.has(userId) || points.getLong(userId) < value) {
			points.put(userId, value);
		}
		return ok(new JSONObject().put("boardId", board.getString("boardId")).put("point", points.getLong(userId)));
	}

	/** Players of a board by rank; with {@code friends}, only the players that user follows and the user. */
	private Reply ranking(JSONObject board, JSONObject friends, Map<String, String> q) throws JSONException {
		final JSONObject points = board.getJSONObject("points");
		List<String> ids = new ArrayList<String>();
		Iterator<String> keys = points.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			if (friends == null || id.equals(friends.getString("userId")) || contains(friends.getJSONArray("follows"), id)) {
				ids.add(id);
			}
		}
		Collections.sort(ids, new Comparator<String>() {
			@Override
			public int compare(String x, String y) {
				return Long.compare(points.optLong(y), points.optLong(x));
			}
		});
		JSONArray all = new JSONArray();
		int rank = 0;
		for (int i = 0; i < ids.size(); i++) {
			long point = points.getLong(ids.get(i));
			rank = i > 0 && point == points.getLong(ids.get(i - 1)) ? rank : i + 1;
			JSONObject p = player(ids.get(i));
			all.put(new JSONObject().put("rank", rank).put("userId", ids.get(i)).put("fullname", p.getString("fullname"))
					.put("avatar", p.getString("avatar")).put("point", point));
		}
		Reply reply = page(all, "players", q);
		reply.data.put("pointUnit", board.getString("pointUnit"));
		return reply;
	}

	/** The user's chat with a player (by userId) or with an alias; made the first time. */
	private Reply directChat(JSONObject me, String otherId, boolean alias) throws Exception {
		JSONObject other = playerBy(alias ? "aliasId" : "userId", otherId);
		if (other == null) {
			throw new Refused(200, 404, alias ? "Alias not found" : "User not found");
		}
		String myId = me.getString("userId");
		String topicId = alias ? "ua-" + myId + "-" + otherId
				: "uu-" + (myId.compareTo(otherId) < 0 ? myId + "-" + otherId : otherId + "-" + myId);
		JSONObject topic = topics.get(topicId);
		if (topic == null) {
			topic = newTopic(topicId, "user", alias ? "user_alias" : "user_user");
			JSONObject them = new JSONObject().put("userId", other.getString("userId"));
			topic.put("members", new JSONArray().put(new JSONObject().put("userId", myId)).put(alias ? them.put("aliasId", otherId) : them));
			// Each member hears on its own topic that it was added, so that its chat service subscribes.
			JSONObject from = new JSONObject().put("userId", myId).put("fullname", me.getString("fullname"));
			for (String userId : new String[] { myId, other.getString("userId") }) {
				JSONObject added = new JSONObject().put("type", "add_user").put("topicId", topicId).put("userId", userId)
						.put("from", from).put("text", me.getString("fullname") + " started the chat")
						.put("messageId", newId(System.currentTimeMillis())).put("timestamp", iso(System.currentTimeMillis()));
				byte[] payload = new JSONObject().put("type", "MESSAGE").put("data", added).toString().getBytes(StandardCharsets.UTF_8);
				broker.internalPublish(MqttMessageBuilders.publish().topicName("users/" + userId).qos(MqttQoS.AT_LEAST_ONCE)
						.retained(false).payload(Unpooled.copiedBuffer(payload)).build(), "stand-in");
			}
		}
		return ok(topicJson(topic, myId));
	}

	private JSONObject newTopic(String topicId, String type, String subType) throws JSONException {
		JSONObject t = new JSONObject().put("topicId", topicId).put("type", type).put("pathPub", "chat/" + topicId).put("pathSub", "chat/" + topicId);
		if (subType != null) {
			t.put("subType", subType);
		}
		topics.put(topicId, t);
		activity.put(topicId, ++seq);
		return t;
	}

	/** The topic as {@code viewerId} sees it: a user chat is named after the other side. */
	private JSONObject topicJson(JSONObject t, String viewerId) throws JSONException {
		JSONObject o = new JSONObject().put("topicId", t.getString("topicId")).put("type", t.getString("type"))
				.put("notification", true).put("pathPub", t.getString("pathPub")).put("pathSub", t.getString("pathSub"))
				.put("gameId", game.getString("gameId")).put("gamePackageName", game.getString("packageName"))
				.put("gameIcon", game.getString("icon"));
		if (t.has("subType")) {
			o.put("subType", t.getString("subType"));
		}
		if (t.getString("type").equals("user")) {
			JSONObject mine = member(t, viewerId), other = null;
			JSONArray members = t.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				other = members.getJSONObject(i) != mine ? members.getJSONObject(i) : other;
			}
			other = other == null ? mine : other;
			o.put("name", shownName(other)).put("image", shownAvatar(other));
			if (mine != null && mine.has("aliasId")) {
				o.put("aliasId", mine.getString("aliasId")).put("aliasName", shownName(mine)).put("aliasAvatar", shownAvatar(mine));
			}
		} else {
			o.put("name", t.getString("name")).put("image", t.getString("image"));
		}
		if (t.has("creatorId")) {
			JSONObject creator = player(t.getString("creatorId"));
			o.put("creatorId", creator.getString("userId")).put("creatorName", creator.getString("fullname")).put("creatorAvatar", creator.getString("avatar"));
		}
		List<JSONObject> messages = history.get(t.getString("topicId"));
		if (messages != null && !messages.isEmpty()) {
			JSONObject last = messages.get(messages.size() - 1);
			o.put("lastMessage", last.has("text") ? last.getString("text") : last.getString("type"));
		}
		return o;
	}

	private Reply topicUsers(JSONObject t, Map<String, String> q) throws JSONException {
		JSONArray all = new JSONArray(), members = t.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			JSONObject u = new JSONObject().put("userId", m.getString("userId")).put("fullname", shownName(m)).put("avatar", shownAvatar(m));
			all.put(m.has("aliasId") ? u.put("aliasId", m.getString("aliasId")) : u);
		}
		Reply reply = page(all, "users", q);
		reply.data.remove("total");
		return reply;
	}

	private Reply recents(JSONObject me, Map<String, String> q) throws JSONException {
		final String userId = me.getString("userId");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject t : topics.values()) {
			if (member(t, userId) != null) {
				mine.add(t);
			}
		}
		Collections.sort(mine, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject x, JSONObject y) {
				return Long.compare(activity.get(y.optString("topicId")), activity.get(x.optString("topicId")));
			}
		});
		JSONArray all = new JSONArray();
		for (JSONObject t : mine) {
			all.put(topicJson(t, userId));
		}
		Reply reply = page(all, "topics", q);
		reply.data.remove("total");
		return reply;
	}

	/** Oldest first: before an id, the newest {@code limit} older ones; after an id, the oldest newer ones; else the newest. */
	private Reply history(String topicId, Map<String, String> q) throws JSONException {
		List<JSONObject> all = history.containsKey(topicId) ? history.get(topicId) : new ArrayList<JSONObject>();
		int limit = number(q.get("limit"), 20);
		int before = indexOf(all, q.containsKey("before") ? q.get("before") : q.get("cursor"));
		int after = indexOf(all, q.get("after"));
		int from, to;
		if (before >= 0) {
			to = before;
			from = Math.max(0, to - limit);
		} else if (after >= 0) {
			from = after + 1;
			to = Math.min(all.size(), from + limit);
		} else {
			to = all.size();
			from = Math.max(0, to - limit);
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < to; i++) {
			list.put(all.get(i));
		}
		return ok(new JSONObject().put("count", list.length()).put("cursor", from > 0 && to > from ? all.get(from).getString("messageId") : "")
				.put("messages", list));
	}

	/** A chat message published on the broker enters its topic's history, once per messageId. */
	private synchronized void capture(String topicId, String payload) {
		try {
			JSONObject o = new JSONObject(payload);
			JSONObject m = o.optJSONObject("data");
			if (!"MESSAGE".equalsIgnoreCase(o.optString("type")) || m == null || m.optString("type").equals("read")) {
				return;
			}
			if (!m.has("messageId")) {
				m.put("messageId", newId(System.currentTimeMillis()));
			}
			if (indexOf(history.containsKey(topicId) ? history.get(topicId) : new ArrayList<JSONObject>(), m.getString("messageId")) >= 0) {
				return;
			}
			if (!m.has("topicId")) {
				m.put("topicId", topicId);
			}
			if (!m.has("timestamp")) {
				m.put("timestamp", iso(System.currentTimeMillis()));
			}
			addMessage(topicId, m);
		} catch (JSONException e) {
			System.out.println("stand-in: not a chat payload on chat/" + topicId + ": " + payload);
		}
	}

	private void addMessage(String topicId, JSONObject m) {
		if (!history.containsKey(topicId)) {
			history.put(topicId, new ArrayList<JSONObject>());
		}
		history.get(topicId).add(m);
		activity.put(topicId, ++seq);
	}

	private Reply upload(byte[] body, String type) throws Exception {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] split = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = find(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
		while (at >= 0) {
			int head = at + boundary.length() + 2, end = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int next = end < 0 ? -1 : find(body, split, end + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(body, head, end - head, StandardCharsets.ISO_8859_1);
			if (headers.matches("(?is).*name=\"file\".*")) {
				byte[] data = Arrays.copyOfRange(body, end + 4, next);
				String id = UUID.randomUUID().toString().replace("-", "");
				String partType = headers.matches("(?is).*content-type:.*") ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim()
						: "application/octet-stream";
				files.put(id, data);
				fileTypes.put(id, partType);
				BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
				String url = BASE + "attachments/" + id;
				return ok(new JSONObject().put("url", url).put("attachmentId", id).put("thumb", url)
						.put("width", picture == null ? 0 : picture.getWidth()).put("height", picture == null ? 0 : picture.getHeight()));
			}
			at = next + 2;
		}
		throw new Refused(200, 400, "No file part");
	}

	private Reply stickers(String packId) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < packs.length(); i++) {
			if (packId.isEmpty() || packs.getJSONObject(i).getString("stickerPackId").equals(packId)) {
				list.put(packs.getJSONObject(i));
			}
		}
		return ok(new JSONObject().put("packs", list));
	}

	private JSONObject playerJson(JSONObject p, JSONObject viewer) throws JSONException {
		String userId = p.getString("userId");
		JSONObject o = new JSONObject().put("userId", userId).put("name", p.getString("fullname")).put("avatar", p.getString("avatar"))
				.put("totalFollowers", followers(userId)).put("isFollowed", viewer != null && contains(viewer.getJSONArray("follows"), userId));
		return p.has("aliasId") ? o.put("aliasId", p.getString("aliasId")) : o;
	}

	private JSONObject clanJson(JSONObject c, JSONObject viewer) throws JSONException {
		String clanId = c.getString("clanId");
		JSONObject topic = topics.get(clanId);
		JSONObject me = viewer == null ? null : member(topic, viewer.getString("userId"));
		boolean owner = me != null && topic.getJSONArray("members").getJSONObject(0) == me;
		return new JSONObject().put("clanId", clanId).put("name", c.getString("name")).put("image", c.getString("image"))
				.put("cover", c.getString("image")).put("level", c.getInt("level")).put("totalMember", topic.getJSONArray("members").length())
				.put("totalPost", history.containsKey(clanId) ? history.get(clanId).size() : 0).put("totalComment", 0).put("totalTip", 0)
				.put("status", "active").put("memberStatus", me != null ? "joined" : "none").put("role", owner ? "owner" : me != null ? "member" : "")
				.put("timestamp", c.getString("created"));
	}

	/** Case-insensitive substring of the name, paged by offset and limit. */
	private Reply search(List<JSONObject> from, String key, Map<String, String> q, JSONObject viewer) throws JSONException {
		String word = q.containsKey("keyword") ? q.get("keyword").toLowerCase(Locale.US) : "";
		int offset = number(q.get("offset"), 0), limit = number(q.get("limit"), 20), total = 0;
		JSONArray list = new JSONArray();
		for (JSONObject o : from) {
			boolean player = o.has("userId");
			if ((player ? o.getString("fullname") : o.getString("name")).toLowerCase(Locale.US).contains(word)) {
				if (total >= offset && list.length() < limit) {
					list.put(player ? playerJson(o, viewer) : clanJson(o, viewer));
				}
				total++;
			}
		}
		return ok(new JSONObject().put("total", total).put("count", list.length()).put(key, list));
	}

	/** A page of {@code all}: the cursor is the index of the next item, "" at the start and at the end. */
	private Reply page(JSONArray all, String key, Map<String, String> q) throws JSONException {
		int start = number(q.get("cursor"), 0), limit = number(q.get("limit"), 20);
		JSONArray list = new JSONArray();
		for (int i = start; i < all.length() && i < start + limit; i++) {
			list.put(all.get(i));
		}
		int next = start + list.length();
		return ok(new JSONObject().put("total", all.length()).put("count", list.length())
				.put("cursor", next < all.length() && list.length() > 0 ? String.valueOf(next) : "").put(key, list));
	}

	private Reply language(String code) throws JSONException {
		for (int i = 0; i < languages.length(); i++) {
			if (languages.getJSONObject(i).getString("code").equals(code)) {
				JSONObject strings = languages.getJSONObject(i).getJSONObject("strings");
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
				Iterator<String> keys = strings.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					xml.append("\t<string name=\"").append(escape(key)).append("\">").append(escape(strings.getString(key))).append("</string>\n");
				}
				return new Reply(200, "text/xml; charset=utf-8", xml.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return null;
	}

	/** The PNG of that name from the SDK's asset file "images" ({@code name|base64|||name|base64...}). */
	private Reply image(String name) throws IOException {
		File asset = new File("src/main/assets/images");
		if (images == null && asset.exists()) {
			images = new HashMap<String, byte[]>();
			for (String item : new String(Files.readAllBytes(asset.toPath()), StandardCharsets.UTF_8).split("\\|\\|\\|")) {
				String[] pair = item.trim().split("\\|");
				if (pair.length == 2) {
					images.put(pair[0], Base64.getMimeDecoder().decode(pair[1]));
				}
			}
		}
		return images != null && images.containsKey(name) ? new Reply(200, "image/png", images.get(name)) : null;
	}

	/**
	 * A translation service returns the text in the requested target language. This stub ignores
	 * the target and echoes the text unchanged, or "" when there is none. It gives the source as
	 * en only for all-ASCII text.
	 */
	private Reply translate(String text) throws JSONException {
		JSONObject t = new JSONObject().put("translatedText", text == null ? "" : text).put("detectedSourceLanguage", languageOf(text));
		return new Reply(200, new JSONObject().put("data", new JSONObject().put("translations", new JSONArray().put(t))));
	}

	private Reply detect(String text) throws JSONException {
		String lang = languageOf(text);
		// A detection service reports its real confidence. Here confidence is fixed at 1.0 for
		// all-ASCII text called en and 0.0 for und, and isReliable is always false.
		JSONObject d = new JSONObject().put("language", lang).put("confidence", lang.equals("en") ? 1.0 : 0.0).put("isReliable", false);
		return new Reply(200, new JSONObject().put("data", new JSONObject().put("detections", new JSONArray().put(new JSONArray().put(d)))));
	}

	/** Plain: text of ASCII letters is taken as English, anything else as undetermined. */
	private static String languageOf(String text) {
		return text != null && text.matches("\\p{ASCII}*") ? "en" : "und";
	}

	private Reply googleUser(String token) throws JSONException {
		// An OAuth user-info endpoint accepts only tokens its provider issued. This stub also
		// accepts any token with a hyphen after its first character and looks up the player named
		// after the hyphen, without creating one.
		JSONObject p = viewer(token) != null ? viewer(token) : token != null && token.indexOf('-') > 0 ? named(token, false) : null;
		if (p == null) {
			return new Reply(401, new JSONObject().put("error", "invalid_token"));
		}
		return new Reply(200, new JSONObject().put("id", p.getString("userId")).put("name", p.getString("fullname"))
				.put("email", p.optString("email", p.getString("username") + "@example.com")));
	}

	private JSONObject viewer(String token) throws JSONException {
		return token == null || !sessions.containsKey(token) ? null : player(sessions.get(token));
	}

	private JSONObject user(String token) throws Exception {
		JSONObject p = viewer(token);
		if (p == null) {
			throw new Refused(401, 401, "Not signed in");
		}
		return p;
	}

	private JSONObject player(String userId) throws JSONException {
		return playerBy("userId", userId);
	}

	private JSONObject playerBy(String key, String value) throws JSONException {
		for (JSONObject p : players) {
			if (value != null && value.equals(p.optString(key, null))) {
				return p;
			}
		}
		return null;
	}

	private int followers(String userId) throws JSONException {
		int n = 0;
		for (JSONObject p : players) {
			n += contains(p.getJSONArray("follows"), userId) ? 1 : 0;
		}
		return n;
	}

	/** The member entry of {@code userId} in a topic, or null. */
	private static JSONObject member(JSONObject topic, String userId) throws JSONException {
		JSONArray members = topic.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("userId").equals(userId)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	private String shownName(JSONObject member) throws JSONException {
		JSONObject p = player(member.getString("userId"));
		return member.has("aliasId") ? p.getString("aliasName") : p.getString("fullname");
	}

	private String shownAvatar(JSONObject member) throws JSONException {
		JSONObject p = player(member.getString("userId"));
		return member.has("aliasId") ? p.getString("aliasAvatar") : p.getString("avatar");
	}

	private static JSONArray members(JSONArray userIds) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < userIds.length(); i++) {
			list.put(new JSONObject().put("userId", userIds.getString(i)));
		}
		return list;
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static int indexOf(List<JSONObject> messages, String messageId) {
		for (int i = 0; messageId != null && i < messages.size(); i++) {
			if (messageId.equals(messages.get(i).optString("messageId"))) {
				return i;
			}
		}
		return -1;
	}

	private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
		for (int i = 0; i < from.length(); i++) {
			to.add(from.getJSONObject(i));
		}
	}

	/** An id shaped like the SDK's message ids: 24 hex digits, seconds first. */
	private String newId(long millis) {
		return String.format("%08x%016x", millis / 1000, ++seq);
	}

	private static String seg(List<String> path, int i) {
		return i < path.size() ? path.get(i) : "";
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (!key.isEmpty() && !map.containsKey(key)) {
					map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int find(byte[] data, byte[] what, int from) {
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			int j = 0;
			while (j < what.length && data[i + j] == what[j]) {
				j++;
			}
			if (j == what.length) {
				return i;
			}
		}
		return -1;
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply ok(JSONObject data) throws JSONException {
		Reply reply = new Reply(200, new JSONObject().put("status", true).put("errorCode", 0).put("message", "").put("data", data));
		reply.data = data;
		return reply;
	}

	private static Reply refused(int http, int code, String message) {
		try {
			return new Reply(http, new JSONObject().put("status", false).put("errorCode", code).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An answer: HTTP status, content type and body; a JSON answer keeps its object (and its data, still open to additions). */
	private static class Reply {
		final int code;
		final String type;
		final byte[] bytes;
		final JSONObject json;
		JSONObject data;

		Reply(int code, String type, byte[] bytes) {
			this.code = code;
			this.type = type;
			this.bytes = bytes;
			this.json = null;
		}

		Reply(int code, JSONObject json) {
			this.code = code;
			this.type = JSON;
			this.bytes = null;
			this.json = json;
		}

		byte[] body() {
			return json != null ? json.toString().getBytes(StandardCharsets.UTF_8) : bytes;
		}
	}

	/** A refused call: HTTP status (401 for a missing session, else 200) and errorCode. */
	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int http;
		final int code;

		Refused(int http, int code, String message) {
			super(message);
			this.http = http;
			this.code = code;
		}
	}
}
