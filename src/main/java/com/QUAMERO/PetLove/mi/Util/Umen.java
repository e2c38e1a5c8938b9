/*
 * Static wrappers that forward session, event and error reports to MobclickAgent. Every call uses
 * the Context saved by init, so init must run first; before that, the calls pass a null context.
 */
package com.QUAMERO.PetLove.mi.Util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class Umen {
	/**
	 * Shared by every method and set only by init.
	 */
	private static Context m_context;

	public static void init(Context context) {
		m_context = context;
	}

	public static void resume() {
		MobclickAgent.onResume(m_context);
	}

	public static void pause() {
		MobclickAgent.onPause(m_context);
	}

	public static void event(String event_name) {
		MobclickAgent.onEvent(m_context, event_name);
	}

	public static void eventBegin(String event_name) {
		MobclickAgent.onEventBegin(m_context, event_name);
	}

	public static void eventEnd(String event_name) {
		MobclickAgent.onEventEnd(m_context, event_name);
	}

	public static void error(String text) {
		MobclickAgent.reportError(m_context, text);
	}
}
