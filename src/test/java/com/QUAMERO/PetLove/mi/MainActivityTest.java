package com.QUAMERO.PetLove.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.QUAMERO.PetLove.mi.Util.Umen;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Application app;

	/** the last message the app sent to Unity, as "gameObject.method: message" */
	static String unity() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	static String analytics() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
		return logs.get(logs.size() - 1).msg;
	}

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void appStartInitialisesXiaomiSdkWithTheAppInfo() {
		assertTrue(app instanceof HykcApplication);
		assertSame(HykcApplication.appInfo, MiCommplatform.getInstance().getAppInfo());
	}

	@Test
	public void launchAddsTheShortcutOnce() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Pet Love", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.QUAMERO.PetLove.mi:drawable/ic_launcher", icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void analyticsFollowTheActivity() {
		assertEquals("onResume MainActivity", analytics());
		controller.pause();
		assertEquals("onPause MainActivity", analytics());
		Umen.event("feed");
		assertEquals("onEvent MainActivity feed", analytics());
		Umen.eventBegin("walk");
		assertEquals("onEventBegin MainActivity walk", analytics());
		Umen.eventEnd("walk");
		assertEquals("onEventEnd MainActivity walk", analytics());
		activity.ReportError("boom");
		assertEquals("reportError MainActivity boom", analytics());
	}

	@Test
	public void startActivityMessagesUnityAndFinishes() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("Main Camera.messgae: ", unity());
		assertTrue(start.isFinishing());
	}

	@Test
	public void playerScreenOpens() {
		UnityPlayerActivity player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		assertTrue(player instanceof com.unity3d.player.UnityPlayerActivity);
		assertFalse(player.isFinishing());
	}

	@Test
	public void logPrintsToStandardOutput() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			activity.OnLog("fed");
		} finally {
			System.setOut(out);
		}
		assertEquals("petshop log:fed", buffer.toString().trim());
	}

	@Test
	public void installOpensTheInstallerForTheDownloadedFile() {
		activity.OnInstallApk("game.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk");
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void photoFolderAndMissingPhoto() {
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath(), activity.GetPhotoDir());
		activity.InsertPhotoTo("none.png");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void deviceIdFallsBackToWifiMac() {
		String mac = activity.GetDeviceId();
		assertFalse(mac.isEmpty());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		assertEquals("860000000000001", activity.GetDeviceId());
	}

	@Test
	public void networkTypes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, activity.GetNetworkType());
		int[][] cases = { { ConnectivityManager.TYPE_WIFI, 0, 1 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, 3 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 0 } };
		for (int[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					c[0], c[1], true, NetworkInfo.State.CONNECTED));
			assertEquals(c[2], activity.GetNetworkType());
		}
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, activity.GetNetworkType());
	}

	@Test
	public void xiaomiLogin() {
		activity.XiaomiLogin();
		assertEquals("Client.OnMessage: 小米帐号登陆失败", unity());
		MiCommplatform.getInstance().signIn(new MiAccountInfo(42, "session"));
		activity.XiaomiLogin();
		assertEquals("Client.OnXiaomiLoginCallback: 42|session", unity());
	}

	@Test
	public void xiaomiPayReportsEachResult() {
		activity.XiaomiPay("gem100|order7");
		assertEquals("Client.OnXiaomiPayCallback: 2", unity());
		int[][] cases = { { 0, -1 }, { -12, 1 }, { -18004, 1 }, { -18005, 3 }, { -18006, 4 }, { -102, 5 }, { 7, 6 } };
		for (int[] c : cases) {
			MiCommplatform.getInstance().setPayResult(c[0]);
			activity.XiaomiPay("gem100|order7");
			assertEquals("Client.OnXiaomiPayCallback: " + (c[1] < 0 ? "order7" : c[1]), unity());
		}
		ShadowLog.clear();
		activity.XiaomiPay("gem100");
		assertEquals(null, unity());
	}
}
