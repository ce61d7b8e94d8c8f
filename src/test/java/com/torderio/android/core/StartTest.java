/*
 * Checks SDK start-up. init stores the art and strings in DaoManager and takes the game and
 * analytics ids from the track answer. When track is refused, it falls back to the answer saved in
 * track.tordeRio, or shows a toast when there is none, and in both cases goes on to show the
 * button.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class StartTest extends SdkTest {

	@Test
	public void initializeLoadsArtAndStringsAndShowsTheButton() throws Exception {
		host.game.init(new String[] { "CHAT", "LEADERBOARD" });
		host.until(() -> host.find("TordeRio") != null);
		DaoManager store = DaoManager.getInstance(host.game);
		assertTrue(store.getImageByName("ic_trash.png").length() > 100);
		// The strings arrive after the button does, so the test waits for the lookup instead of
		// asserting it at once.
		host.until(() -> store.getStringByKey("request_error", "en").equals("Request error"));
		assertEquals("UA-STUB-1", pref().getGaId());
		// No dialog is left showing over the game once start-up is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.tap("TordeRio");
		host.pass(200);
		assertNotNull(host.find("HOME"));
		assertNotNull(host.find("CHAT"));
		assertNotNull(host.find("LEADERBOARD"));
		assertEquals("game1", pref().getGameId());
	}

	/** Track refused (a token the server does not know): the saved track answer, else a toast; the SDK goes on. */
	@Test
	public void refusedTrackFallsBackToTheSavedAnswerOrAToast() throws Exception {
		// A stale saved token makes the track call fail.
		pref().saveAccessToken("tk-stale");
		host.game.init(new String[0]);
		host.until(() -> host.find("TordeRio") != null);
		// With no saved answer, the toast shows the key request_error itself rather than its
		// looked-up text.
		assertEquals(Arrays.asList("request_error"), host.newToasts());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("game1", pref().getGameId());

		Util.writeToFile(host.game.getPackageName(), "{\"data\":{\"gameId\":\"game1\",\"gaId\":\"UA-SAVED\",\"languages\":[]}}",
				"track.tordeRio");
		host.game.init(new String[0]);
		// The second init takes its gaId from the saved answer and shows no toast.
		host.until(() -> "UA-SAVED".equals(pref().getGaId()) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Collections.emptyList(), host.newToasts());
	}
}
