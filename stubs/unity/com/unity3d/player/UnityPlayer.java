// Stand-in for Unity's UnityPlayer, the engine that loads the plug-in: not rebuilt, and left out of the jar
// (Unity brings its own). It holds the game's activity and keeps each message sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	/**
	 * Only prints and records; Unity instead calls the GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("to Unity: " + gameObject + "." + method + "(\"" + message + "\")");
		messages.add(message);
	}
}
