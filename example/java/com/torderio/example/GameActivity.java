/*
 * Stands in for the game side of the SDK calls. onCreate shows a single label, and init, signIn,
 * switchAccount and submitScore forward to the TordeRioSDK singleton with this activity as
 * context. The features passed to init are kept so that signIn passes the same list. signIn before
 * init passes an empty array.
 */
package com.torderio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.torderio.android.core.TordeRioSDK;

/**
 * The example game: the activity a Unity game runs in, making the calls that the game's scripts
 * make on the SDK.
 */
public class GameActivity extends Activity {

	private String[] features = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView game = new TextView(this);
		game.setText("Example game");
		setContentView(game);
	}

	public void init(String[] features) {
		this.features = features;
		TordeRioSDK.getInstance().initialize(this, features);
	}

	public void signIn(String userJson) {
		TordeRioSDK.getInstance().initTordeRioSDK(this, features, userJson);
	}

	public void switchAccount(String userJson) {
		TordeRioSDK.getInstance().switchAccount(userJson);
	}

	public void submitScore(String boardId, float score) {
		TordeRioSDK.getInstance().submitScore(boardId, score);
	}
}
