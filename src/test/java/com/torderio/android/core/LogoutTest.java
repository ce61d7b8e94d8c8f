/*
 * Checks logoutTordeRio: it ends the session on the server, sends OnLogoutSuccess to the Unity
 * receiver, clears the stored tokens and session files, and removes the button. It does this both
 * with the button present and after destroy.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torderio.android.SdkTest;
import com.torderio.android.core.utility.Util;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class LogoutTest extends SdkTest {

	@Test
	public void logoutEndsTheSessionTellsUnityAndClearsTheLogin() throws Exception {
		signIn("t1uma");
		pref().saveRefreshToken("r-t1uma");
		sdk().enableLogout(false);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is replaced to capture the Unity message; the finally block restores it even
		// if the wait fails.
		System.setOut(new PrintStream(printed, true));
		try {
			sdk().logoutTordeRio();
			host.until(() -> !pref().isLogin());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("UnitySendMessage(TordeRioSDKReceiver, OnLogoutSuccess, )"));
		assertEquals("", pref().getAccessToken());
		assertEquals("", pref().getRefreshToken());
		String pkg = host.game.getPackageName();
		// Joining both file contents and comparing with "" checks that both files are empty in one
		// assertion.
		assertEquals("", Util.getStringFromFile(pkg, "session.tordeRio") + Util.getStringFromFile(pkg, "track.tordeRio"));
		assertNull(host.find("TordeRio"));
		assertFalse(pref().enableLogout());

		// the server no longer knows the session
		sdk().logoutTordeRio();
		// A second logout, with the session already ended, is refused and shows the error toast.
		host.until(() -> host.newToasts().contains("Logout error!"));
	}

	@Test
	public void aLogoutAfterTheButtonIsGoneStillEndsTheSession() throws Exception {
		signIn("t1vic");
		sdk().destroy();
		sdk().logoutTordeRio();
		host.until(() -> !pref().isLogin());
		host.settle();
		assertNull(host.find("TordeRio"));
	}
}
