// Stand-in for the Umeng analytics SDK (not served by Maven Central): each call is logged under the
// tag "MobclickAgent" as "call ContextClass[ argument]" instead of being reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static void log(String call, Context context, String argument) {
		Log.i("MobclickAgent", call + " " + context.getClass().getSimpleName() + (argument == null ? "" : " " + argument));
	}

	public static void onResume(Context context) {
		log("onResume", context, null);
	}

	public static void onPause(Context context) {
		log("onPause", context, null);
	}

	public static void onEvent(Context context, String eventId) {
		log("onEvent", context, eventId);
	}

	public static void onEventBegin(Context context, String eventId) {
		log("onEventBegin", context, eventId);
	}

	public static void onEventEnd(Context context, String eventId) {
		log("onEventEnd", context, eventId);
	}

	public static void reportError(Context context, String error) {
		log("reportError", context, error);
	}
}
