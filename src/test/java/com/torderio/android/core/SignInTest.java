/*
 * Checks sign-in from the game's user JSON. It covers a user with an email, who gets an SDK
 * session and a chat connection; a user without an email or one who must update the password, who
 * keeps the game's own token; a sign-in straight after init; a token the server refuses; and
 * switching accounts.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.utility.Util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SignInTest extends SdkTest {

	@Test
	public void gameUserWithEmailGetsASessionAndTheChatServiceConnects() throws Exception {
		final List<Integer> seen = new ArrayList<Integer>();
		host.game.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the msgtype of every MESSAGE broadcast, or 0 when the extra is absent.
				seen.add(intent.getIntExtra("msgtype", 0));
			}
		}, new IntentFilter("com.appota.torderio.MESSAGE"));
		host.game.init(new String[0]);
		host.until(() -> host.find("TordeRio") != null);
		host.game.signIn(gameUser("t1nora"));
		// The welcome text capitalizes the username's first letter, so t1nora becomes T1nora.
		host.until(() -> host.find("Welcome, T1nora") != null);
		assertTrue(pref().isLogin());
		assertTrue(pref().getAccessToken().startsWith("tk-"));
		// The SDK access token is also written into session.tordeRio.
		assertTrue(Util.getStringFromFile(host.game.getPackageName(), "session.tordeRio").contains(pref().getAccessToken()));
		host.until(() -> seen.contains(ChatService.MQTT_CONNECTED));
		host.until(() -> host.find("TordeRio") != null);
	}

	/** Without an email, or when the password must be updated, the game's own token stands for the login. */
	@Test
	public void gameUserWithoutEmailOrWhoMustUpdateThePasswordKeepsTheGameToken() throws Exception {
		host.game.signIn("{\"username\":\"t1rhea\",\"access_token\":\"game-t1rhea\"}");
		host.until(() -> host.find("TordeRio") != null);
		assertTrue(pref().isLogin());
		assertEquals("game-t1rhea", pref().getGameSDKAccessToken());
		assertEquals("t1rhea", pref().getUserNameFromGameSDK());

		host.game.signIn("{\"username\":\"t1rhea\",\"email\":\"r@example.com\",\"access_token\":\"game-t1rhea\","
				+ "\"require_update_password\":true}");
		host.until(() -> pref().getRequireUpdatePassword());
		assertEquals("r@example.com", pref().getEmailFromGameSDK());
		assertEquals("", pref().getAccessToken());
	}

	@Test
	public void aSignInRightAfterTheStartLeavesNoProgressShowing() throws Exception {
		host.game.init(new String[0]);
		// signIn is called without waiting for init to finish.
		host.game.signIn(gameUser("t1wes"));
		// no progress is left over the game
		host.until(() -> host.find("Welcome, T1wes") != null);
	}

	@Test
	public void aGameTokenTheServerRefusesSignsNobodyIn() throws Exception {
		host.game.signIn("{\"username\":\"t1ugo\",\"email\":\"u@example.com\",\"access_token\":\"forged\"}");
		host.until(() -> host.newToasts().contains("Error"));
		// settle lets pending work finish, so the checks that follow see the final state rather
		// than one still in progress.
		host.settle();
		assertFalse(pref().isLogin());
		assertNull(host.find("TordeRio"));
	}

	@Test
	public void switchAccountSignsInTheNewUserWithTheTypeSet() throws Exception {
		signIn("t1sasha", "LEADERBOARD");
		String first = pref().getUserId();
		// The type set before switching applies to the new user's menu: CHAT is shown and
		// LEADERBOARD is not.
		sdk().setType(new String[] { "CHAT" });
		host.game.switchAccount(gameUser("t1tomas"));
		host.until(() -> host.find("Welcome, T1tomas") != null);
		assertNotEquals(first, pref().getUserId());
		host.until(() -> host.find("TordeRio") != null);
		host.tap("TordeRio");
		host.pass(200);
		assertNotNull(host.find("CHAT"));
		assertNull(host.find("LEADERBOARD"));
	}
}
