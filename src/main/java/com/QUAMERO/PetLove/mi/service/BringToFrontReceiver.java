/*
 * Receives the broadcast that ServicePetShop's notification and dialog send with
 * ACTION_BRING_TO_FRONT. It does not check the intent's action. It restarts the top activity of
 * the first running task that belongs to this app, or MainActivity if no task matches.
 */
package com.QUAMERO.PetLove.mi.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.QUAMERO.PetLove.mi.MainActivity;

import java.util.List;

public class BringToFrontReceiver extends BroadcastReceiver {
	public static final String ACTION_BRING_TO_FRONT = "com.QUAMERO.PetLove.mi.BringToFront";

	@Override
	public void onReceive(Context context, Intent intent) {
		// bring the app's current top activity back to the front, or start MainActivity
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 tasks are checked, so a match beyond them falls through to
		// MainActivity.
		List<RunningTaskInfo> taskList = am.getRunningTasks(100);
		for (RunningTaskInfo rti : taskList) {
			if (!rti.topActivity.getPackageName().equals(context.getPackageName())) {
				continue;
			}
			try {
				Intent hyIntent = new Intent(context, Class.forName(rti.topActivity.getClassName()));
				// SINGLE_TOP reuses the activity if it is already on top. NEW_TASK is needed
				// because a receiver's context is not an activity.
				hyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(hyIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// Returns after the first match even when the class lookup failed, so MainActivity is
			// not started in that case.
			return;
		}
		Intent hyIntent = new Intent(context, MainActivity.class);
		hyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(hyIntent);
	}
}
