// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): each message the app
// sends to a game object is logged under the tag "Unity" as "gameObject.method: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
