/*
 * Sends an empty "messgae" message to the Unity object "Main Camera" on creation, then closes at
 * once without showing anything.
 */
package com.QUAMERO.PetLove.mi;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class StartActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StartMyApp();
	}

	public void StartMyApp() {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "");
		finish();
	}
}
