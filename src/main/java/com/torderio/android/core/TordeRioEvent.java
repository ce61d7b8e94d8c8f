/*
 * Subscribers choose events by their parameter type, so the empty classes carry meaning through
 * their type alone.
 */
package com.torderio.android.core;

/**
 * EventBus events of the SDK.
 */
public class TordeRioEvent {

	public static class ShowSDKButton {
	}

	public static class HideSDKButton {
	}

	/**
	 * Greets the signed-in player.
	 */
	public static class Welcome {
		private final String name;
		private final String avatar;

		public Welcome(String name, String avatar) {
			this.name = name;
			this.avatar = avatar;
		}

		public String getName() {
			return name;
		}

		public String getAvatar() {
			return avatar;
		}
	}

	public static class FinishTordeRioActivity {
	}

	public static class CreateNewClan {
	}
}
