/*
 * Drives the home screen through the SdkTest host: each test signs a player in, opens the home,
 * waits for a text to appear, then reads list rows or the activity that a tap started. The clan
 * test checks the paging of the list, how a clan opens with and without the TordeRio app, and the
 * bus event of the create row. The error test sends HTTPS through a proxy that never answers. The
 * player test reads follower counts and follow icons by child index in a row: icon at 1, count at
 * 3.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.utility.ResourceUtil;


import org.junit.Test;

import java.time.Duration;

public class HomeTest extends SdkTest {

	/**
	 * Counts the CreateNewClan events it receives once it is registered on the bus, so the test
	 * can check that the create row posts exactly one.
	 */
	public static class NewClanTaps {
		public int taps;

		public void onEventMainThread(TordeRioEvent.CreateNewClan e) {
			taps++;
		}
	}

	@Test
	public void clansComeTenAPageUntilAShortPageUnderTheTotalAndOpenOnTheWeb() throws Exception {
		signIn("alice");
		sdk().showHome();
		// The total in "25 clans" comes with the first answer; settle lets that page lay out
		// before the rows are counted.
		host.until(() -> host.find("25 clans") != null);
		host.settle();
		ListView list = host.firstOf(host.topWindow(), ListView.class);
		// The "create new clan" header and the first page.
		assertEquals(1 + 10, list.getCount());
		// Each drag scrolls one list height. With pages of 10 the count goes 11, 21, then 26 after
		// the last page of 5, and the loop ends there. The 30-try cap stops it if paging stalls.
		for (int i = 0; i < 30 && list.getCount() < 1 + 25; i++) {
			host.drag(list, 0, -list.getHeight());
			host.pass(300);
		}
		// The last page was short: no more pages are asked for.
		for (int i = 0; i < 3; i++) {
			host.drag(list, 0, -list.getHeight());
			host.pass(300);
		}
		assertEquals(1 + 25, list.getCount());

		// No TordeRio app is installed here: a clan opens on the web.
		Intent web = tapAndCatchStart("Last Stand");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://app.appota.com/", web.getDataString());

		NewClanTaps newClan = new NewClanTaps();
		bus().register(newClan);
		host.scrollToTop();
		// The create row starts no activity and only posts the event, so the catch gives null.
		assertNull(tapAndCatchStart("Create new clan"));
		assertEquals(1, newClan.taps);

		// With the TordeRio app, a clan opens in that app alone, each value encoded.
		PackageInfo torderio = new PackageInfo();
		torderio.packageName = "com.appota.torderio";
		// Installs a package of that name on the shadow package manager, which is what turns the
		// later clan tap from web to app.
		shadowOf(host.game.getPackageManager()).installPackage(torderio);
		Intent app = tapAndCatchStart("Red Dragons");
		assertEquals("com.appota.torderio", app.getPackage());
		// The space in the clan name comes out as %20, not +, and the token is only checked as a
		// prefix because it changes with each session.
		assertTrue(app.getDataString().startsWith("torderio://clan?clanId=c01&clanName=Red%20Dragons&accessToken="));
	}

	@Test
	public void homeListsShowRequestErrorWhenTheServiceCannotBeReached() throws Exception {
		signIn("carol");
		// The device's traffic goes through a proxy that nothing answers.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		// The proxy settings are JVM-wide, so they are cleared even on failure; otherwise later
		// tests would also lose the service.
		try {
			sdk().showHome();
			host.until(() -> host.find("Request error") != null);
			// The players tab makes its own request and must show the same error.
			host.tap("players");
			host.settle();
			assertNotNull(host.find("Request error"));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void playersShowFollowersMeAndTheFollowState() throws Exception {
		signIn("alice");
		sdk().showHome();
		host.until(() -> host.find("clans") != null);
		host.tap("players");
		host.until(() -> host.find("Erin Ho") != null);
		// The signed-in player's own row shows "me" in place of a count and hides its follow icon.
		assertEquals("me", followers("Alice Tran"));
		assertEquals(View.INVISIBLE, follow("Alice Tran").getVisibility());
		assertEquals("3 followers", followers("Bob Le"));
		assertTrue(shows(follow("Bob Le"), "btn_followed.png"));
		assertTrue(shows(follow("Erin Ho"), "btn_follow.png"));
		assertFalse(shows(follow("Erin Ho"), "btn_followed.png"));
		// An aliased player is not followed from here.
		assertEquals(View.INVISIBLE, follow("Dave Vu").getVisibility());
	}

	/**
	 * Idles the main looper 300 ms so the tap's handlers run, then takes the next activity that
	 * was started; null when the tap started none.
	 */
	private Intent tapAndCatchStart(String text) {
		host.tap(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return shadowOf(host.game.getApplication()).getNextStartedActivity();
	}

	private String followers(String name) {
		return ((TextView) ((ViewGroup) host.find(name).getParent()).getChildAt(3)).getText().toString();
	}

	private ImageView follow(String name) {
		return (ImageView) ((ViewGroup) host.find(name).getParent()).getChildAt(1);
	}

	/**
	 * Compares pixels with the named image from the DaoManager store; the cast fails if the icon
	 * is not a BitmapDrawable.
	 */
	private boolean shows(ImageView view, String image) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(ResourceUtil.decodeBitmapFromBase64(DaoManager.getInstance(host.game).getImageByName(image)));
	}
}
