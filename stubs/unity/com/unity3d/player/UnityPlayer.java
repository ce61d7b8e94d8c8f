package com.unity3d.player;

/**
 * Stand-in for the Unity engine that hosts the SDK in a game: only the one call the SDK makes,
 * printing the message it would hand to the game's scripts. Compiled with the build, left out of
 * the SDK's jar.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only prints the call; Unity itself invokes the method on the named GameObject.
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
