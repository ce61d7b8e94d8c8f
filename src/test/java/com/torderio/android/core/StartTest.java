package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;

import org.junit.Test;

public class StartTest extends SdkTest {

	@Test
	public void initializeLoadsArtAndStringsAndShowsTheButton() throws Exception {
		host.game.init(new String[] { "CHAT", "LEADERBOARD" });
		host.until(() -> host.find("TordeRio") != null);
		DaoManager store = DaoManager.getInstance(host.game);
		assertTrue(store.getImageByName("ic_trash.png").length() > 100);
		host.until(() -> store.getStringByKey("clans", "en").equals("clans"));
		host.tap("TordeRio");
		host.pass(200);
		assertNotNull(host.find("HOME"));
		assertNotNull(host.find("CHAT"));
		assertNotNull(host.find("LEADERBOARD"));
		assertEquals("game1", pref().getGameId());
	}
}
