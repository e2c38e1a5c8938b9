package com.QUAMERO.PetLove.mi.Util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * static wrapper around MobclickAgent; every call passes the context stored by init, so init must
 * run before any other method.
 */
public class Umen {
	private static Context m_contxt;

	public static void init(Context contxt) {
		m_contxt = contxt;
	}

	public static void resume() {
		MobclickAgent.onResume(m_contxt);
	}

	public static void pause() {
		MobclickAgent.onPause(m_contxt);
	}

	public static void event(String event_name) {
		MobclickAgent.onEvent(m_contxt, event_name);
	}

	public static void eventBegin(String event_name) {
		MobclickAgent.onEventBegin(m_contxt, event_name);
	}

	public static void eventEnd(String event_name) {
		MobclickAgent.onEventEnd(m_contxt, event_name);
	}

	public static void error(String text) {
		MobclickAgent.reportError(m_contxt, text);
	}
}
