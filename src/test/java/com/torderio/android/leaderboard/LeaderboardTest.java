/*
 * Drives the leaderboard screens through the SdkTest host: the list of boards, a board's ranking
 * with rank numbers, medals and point unit, the friends filter, a score sent from the game, and
 * the error shown when the session is refused. Rows are read by child index: 0 medal image, 1 rank
 * text, 4 points text. A rank is read back as an integer after its trailing dot is dropped, since
 * ranks from the fourth on are shown as "4.".
 */
package com.torderio.android.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.SdkTest;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.ResourceUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardTest extends SdkTest {

	@Test
	public void boardsShowTheirPlayersByRankWithMedalsAndUnitAndTheFriendsBoard() throws Exception {
		signIn("alice");
		sdk().showLeaderBoard();
		host.until(() -> host.find("Gold Rush") != null);
		host.tap("High Score");
		host.until(() -> host.find("Bob Le") != null);
		assertEquals("1500 points", text(row("Bob Le"), 4));
		// The first three rows show a bare rank number and the matching medal image, ic_top1 to
		// ic_top3.
		for (int rank = 1; rank <= 3; rank++) {
			ViewGroup row = (ViewGroup) list().getChildAt(rank - 1);
			assertEquals(String.valueOf(rank), text(row, 1));
			assertTrue(shows((ImageView) row.getChildAt(0), "ic_top" + rank + ".png"));
		}
		// Shows that shows() does tell medals apart: the first row's medal is not the second's.
		assertFalse(shows((ImageView) ((ViewGroup) list().getChildAt(0)).getChildAt(0), "ic_top2.png"));
		ViewGroup fourth = (ViewGroup) list().getChildAt(3);
		assertEquals("4.", text(fourth, 1));
		assertEquals(View.INVISIBLE, fourth.getChildAt(0).getVisibility());

		// Alice follows Bob, Carol and Dave.
		host.tap("Friends");
		// Waits for both conditions, so the full ranking has been replaced and is not just still
		// on screen: a player Alice does not follow has gone, one she follows is there.
		host.until(() -> host.find("Grace Ngo") == null && host.find("Dave Vu") != null);
		// Among herself and the players she follows, Alice ranks second.
		assertEquals("2", text(row("Alice Tran"), 1));

		host.back();
		host.until(() -> host.find("Gold Rush") != null);
		host.tap("Gold Rush");
		// Each board has its own unit, so this one's points read as coins.
		host.until(() -> host.find("120 coins") != null);
	}

	@Test
	public void aScoreIsSentOnlyFromASignedInGameAndTakesItsRankOnTheBoard() throws Exception {
		// The game starts with no player signed in; every finished Volley request adds its URL to
		// sent.
		host.game.init(new String[] { "LEADERBOARD" });
		host.until(() -> host.find("TordeRio") != null);
		List<String> sent = new ArrayList<String>();
		TordeRioVolley.getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
		host.game.submitScore("b1", 1250);
		host.pass(1000);
		// A score sent before sign-in must make no leaderboard call; the message lists the URLs
		// that were sent.
		assertFalse(sent.toString(), sent.toString().contains("leaderboards"));

		host.game.signIn(gameUser("newscorer"));
		// Waits for the user id to be stored, which is when the signed-in game can send scores.
		host.until(() -> pref().getUserId().length() > 0 && host.find("TordeRio") != null);
		int aliceRank = rankOnHighScore("Alice Tran");
		host.tap("close");
		host.until(() -> host.find("TordeRio") != null);

		host.game.submitScore("b1", 1250);
		host.until(() -> sent.toString().contains("leaderboards/b1?"));
		// 1250 must put Newscorer above Alice: Newscorer takes her old rank and she moves down
		// one, for example 3 to 4.
		assertEquals(aliceRank + 1, rankOnHighScore("Alice Tran"));
		assertEquals(aliceRank, Integer.parseInt(text(row("Newscorer"), 1).replace(".", "")));
		assertEquals("1250 points", text(row("Newscorer"), 4));
	}

	@Test
	public void theFriendsBoardShowsRequestErrorWhenTheServerRefusesTheSession() throws Exception {
		signIn("heidi");
		// The server has dropped the session that the game still holds.
		pref().saveAccessToken("tk-dropped");
		sdk().showLeaderBoard();
		host.until(() -> host.find("High Score") != null);
		host.tap("High Score");
		// The public board still loads with the dropped token; only the friends board needs the
		// session.
		host.until(() -> host.find("Bob Le") != null);
		host.tap("Friends");
		host.until(() -> host.find("Request error") != null);
	}

	/**
	 * Opens the board afresh each time and leaves it open; the caller closes it.
	 */
	private int rankOnHighScore(String name) throws Exception {
		sdk().showLeaderBoard();
		host.until(() -> host.find("High Score") != null);
		host.tap("High Score");
		host.until(() -> host.find(name) != null);
		return Integer.parseInt(text(row(name), 1).replace(".", ""));
	}

	private ListView list() {
		return host.firstOf(host.topWindow(), ListView.class);
	}

	private ViewGroup row(String name) {
		return (ViewGroup) host.find(name).getParent();
	}

	private static String text(ViewGroup row, int child) {
		return ((TextView) row.getChildAt(child)).getText().toString();
	}

	private boolean shows(ImageView view, String image) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(ResourceUtil.decodeBitmapFromBase64(DaoManager.getInstance(host.game).getImageByName(image)));
	}
}
