/*
 * Each test builds a fresh, resumed MainActivity and checks what it did through Robolectric's
 * records: the last log line under "Unity" or "MobclickAgent" (the stubs log there), broadcasts,
 * started or stopped services and activities, dialogs and notifications. The download tests run a
 * local HttpServer that serves DATA; since downloads report from their own thread, they wait
 * through awaitUnity. The Xiaomi tests steer the MiCommplatform stub with signIn and setPayResult.
 */
package com.QUAMERO.PetLove.mi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.QUAMERO.PetLove.mi.Util.Umen;
import com.QUAMERO.PetLove.mi.service.*;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * There are 30000 bytes, with the first third set to 7 and the rest 0, so a chunk written at
	 * the wrong offset changes the content. /cut stops at 15000, and the resume then asks for
	 * "bytes=15000-".
	 */
	private static final byte[] DATA = new byte[30000];
	static {
		Arrays.fill(DATA, 0, DATA.length / 3, (byte) 7);
	}
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Application app;
	private HttpServer server;

	/** the last message the app sent to Unity, as "gameObject.method: message" */
	private static String unity() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private static String analytics() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
		// There must be at least one such log line, or get(-1) throws.
		return logs.get(logs.size() - 1).msg;
	}

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		// setup runs create, start and resume, so the shortcut broadcast and onResume analytics
		// have already happened.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() {
		// Frees the port and the server thread after each download test.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void appStartInitialisesXiaomiSdkWithTheAppInfo() {
		assertTrue(app instanceof HykcApplication);
		// The stub keeps the very MiAppInfo object passed to Init.
		assertSame(HykcApplication.appInfo, MiCommplatform.getInstance().getAppInfo());
	}

	@Test
	public void launchAddsTheShortcutOnce() {
		// The shortcut must be the first broadcast of the first launch.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Pets", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.QUAMERO.PetLove.mi:drawable/ic_launcher", icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		// A second launch in the same application must not broadcast again.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void analyticsFollowTheActivity() {
		assertEquals("onResume MainActivity", analytics());
		controller.pause();
		assertEquals("onPause MainActivity", analytics());
		// Events are logged with MainActivity as the context, even while paused.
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
		assertTrue(Robolectric.buildActivity(StartActivity.class).setup().get().isFinishing());
		// The message after the colon is empty.
		assertEquals("Main Camera.messgae: ", unity());
	}

	@Test
	public void playerScreenOpens() {
		assertFalse(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().isFinishing());
	}

	@Test
	public void logPrintsToStandardOutput() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush puts each print into the buffer; System.out is restored before asserting.
		System.setOut(new PrintStream(buffer, true));
		activity.OnLog("fed");
		System.setOut(out);
		// trim drops the line end that println adds.
		assertEquals("petshop log:fed", buffer.toString().trim());
	}

	@Test
	public void tipsCountDownAndShowTheDueTip() {
		// An empty tip list must start no service.
		activity.StartPetShopService("");
		assertNull(shadowOf(app).getNextStartedService());
		activity.StartPetShopService("15#Feed|40#Walk");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ServicePetShop.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		// The service is started twice, yet the counts below still fall by 10 per 10 s, so a
		// second start adds no second countdown.
		Robolectric.buildService(ServicePetShop.class, start).create().startCommand(0, 1).startCommand(0, 2);
		SharedPreferences tips = app.getSharedPreferences("PetShop", 0);
		assertEquals("15#Feed|40#Walk", tips.getString("tipInfo", null));
		// As these values expect, the first tick takes 10 from each delay (15 to 5, 40 to 30). The
		// second tick finds Feed due, drops and shows it, and leaves Walk at 30.
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertEquals("5#Feed|30#Walk", tips.getString("tipInfo", null));
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertEquals("30#Walk", tips.getString("tipInfo", null));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.string.pet_shop);
		assertEquals("Pet Shop: Feed", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Feed", shadowOf(dialog).getMessage());
		// The positive button must open MainActivity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tipTicksDropEntriesWithoutDelayAndEndWithTheList() {
		// As expected here, the first tick drops "x" (it has no delay), shows the due "0#A" and
		// stops there. The second tick drops "bad" and shows B.
		Robolectric.buildService(ServicePetShop.class, new Intent().putExtra("tipInfo", "x|0#A|bad|0#B")).create()
				.startCommand(0, 1);
		SharedPreferences tips = app.getSharedPreferences("PetShop", 0);
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertEquals("bad|0#B", tips.getString("tipInfo", null));
		assertEquals("A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertEquals("B", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Once the list is empty the ticking has ended, so a value written later stays unchanged
		// 30 s on.
		tips.edit().putString("tipInfo", "5#C").commit();
		shadowMainLooper().idleFor(Duration.ofSeconds(30));
		assertEquals("5#C", tips.getString("tipInfo", null));
	}

	@Test
	public void stopTipsStopsTheServiceAndClearsNotifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// An arbitrary id: StopPetShopService must cancel all notifications.
		nm.notify(1, new Notification());
		activity.StopPetShopService();
		assertEquals(ServicePetShop.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void bringToFrontRaisesTheFirstTaskOfThisApp() {
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("other.app", "other.app.Main");
		ActivityManager.RunningTaskInfo ours = new ActivityManager.RunningTaskInfo();
		ours.topActivity = new ComponentName(app, StartActivity.class);
		// The other app's task comes first and must be skipped; only the first task of this
		// package is raised.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other, ours));
		app.sendBroadcast(new Intent(BringToFrontReceiver.ACTION_BRING_TO_FRONT));
		shadowMainLooper().idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		// Exactly one activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private String serve() throws IOException {
		// Port 0 takes a free port on loopback.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// "/cut/..." breaks off a whole reply halfway; a range request gets the rest
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Strips non-digits, so "bytes=15000-" gives 15000; only that open-ended form parses.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			String path = exchange.getRequestURI().getPath();
			if (!path.endsWith(".apk")) {
				// Length -1 means a reply with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The header always promises the full rest, so a cut reply closes short of its
				// length and the client's read fails.
				exchange.sendResponseHeaders(from == 0 ? 200 : 206, DATA.length - from);
				// Only a fresh request is cut; a resume gets the rest with 206.
				boolean cut = from == 0 && path.startsWith("/cut");
				exchange.getResponseBody().write(DATA, from, cut ? DATA.length / 2 : DATA.length - from);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void awaitUnity(String message) throws InterruptedException {
		// Polls for up to about 10 s (100 × 100 ms); on a timeout the assert shows the last
		// message actually sent.
		for (int i = 0; i < 100 && !message.equals(unity()); i++)
			Thread.sleep(100);
		assertEquals(message, unity());
	}

	private File downloaded(String name) {
		// This is the same folder as getDownloadDir.
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
	}

	@Test
	public void downloadFetchesTheFileAndTellsUnity() throws Exception {
		String url = serve() + "/files/game.apk";
		activity.OnDownloadStart(url);
		// The finish message is the url, "+", then the file name.
		awaitUnity("Client.onDownloadFinish: " + url + "+game.apk");
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		assertEquals("Client.onDownloadStart: " + url, sent.get(0).msg);
		// The last progress update, 100, comes just before the finish.
		assertEquals("Client.onDownloadProgressUpdate: " + url + "+100", sent.get(sent.size() - 2).msg);
		assertArrayEquals(DATA, Files.readAllBytes(downloaded("game.apk").toPath()));
	}

	@Test
	public void downloadPausesResumesAndReportsErrors() throws Exception {
		String base = serve();
		activity.OnDownloadStart(base + "/cut/game.apk");
		awaitUnity("Client.onDownloadPause: " + base + "/cut/game.apk");
		// The pause keeps the 15000 bytes received.
		assertEquals(DATA.length / 2, downloaded("game.apk.part").length());
		// The relaunch is allowed because the paused worker removed its entry, and it resumes from
		// the part.
		activity.OnDownloadStart(base + "/cut/game.apk");
		awaitUnity("Client.onDownloadFinish: " + base + "/cut/game.apk+game.apk");
		assertArrayEquals(DATA, Files.readAllBytes(downloaded("game.apk").toPath()));
		activity.OnDownloadStart(base + "/game.txt");
		awaitUnity("Client.onDownloadError: " + base + "/game.txt+404");
		// Nothing listens on port 1, so the failed connection counts as a pause, not an error.
		activity.OnDownloadStart("http://127.0.0.1:1/game.apk");
		awaitUnity("Client.onDownloadPause: http://127.0.0.1:1/game.apk");
	}

	@Test
	public void deleteDownloadRemovesItsFileOrPart() throws IOException {
		File part = downloaded("a.apk.part");
		part.createNewFile();
		// Only the part file exists; deleting the missing a.apk must not stop it from being
		// removed.
		activity.OnDeleteDownload("http://127.0.0.1/files/a.apk");
		assertFalse(part.exists());
	}

	@Test
	public void deleteExistApkKeepsOtherFiles() throws IOException {
		File apk = downloaded("b.apk"), other = downloaded("b.txt");
		apk.createNewFile();
		other.createNewFile();
		activity.DeleteExistApk();
		assertFalse(apk.exists());
		assertTrue(other.exists());
	}

	@Test
	public void installOpensTheInstallerForTheDownloadedFile() {
		// Only a name is passed; the assertion below shows it is resolved inside the download
		// folder.
		activity.OnInstallApk("game.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(downloaded("game.apk")), install.getData());
	}

	@Test
	public void photoFolderAndMissingPhoto() {
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath(), activity.GetPhotoDir());
		// Even a missing photo must send the media-scan broadcast.
		activity.InsertPhotoTo("none.png");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void deviceIdFallsBackToWifiMac() {
		// With no telephony id set, a non-empty fallback is still returned.
		assertFalse(activity.GetDeviceId().isEmpty());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		assertEquals("860000000000001", activity.GetDeviceId());
	}

	@Test
	public void networkTypes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, activity.GetNetworkType());
		// Each row is {connection type, mobile subtype, expected code}; NR has no mapping and
		// gives 0, like no network.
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
	}

	@Test
	public void xiaomiLogin() {
		activity.XiaomiLogin();
		// The stub has nobody signed in and answers -102, so the failure text is sent.
		assertEquals("Client.OnMessage: 小米帐号登陆失败", unity());
		MiCommplatform.getInstance().signIn(new MiAccountInfo(42, "session"));
		activity.XiaomiLogin();
		// The account is sent as uid|session.
		assertEquals("Client.OnXiaomiLoginCallback: 42|session", unity());
	}

	@Test
	public void xiaomiPayReportsEachResult() {
		activity.XiaomiPay("gem100|order7");
		// The stub's default result, -18003, maps to 2.
		assertEquals("Client.OnXiaomiPayCallback: 2", unity());
		// Each pair is {SDK code, expected callback}; -1 stands for the order id, so code 0 sends
		// "order7".
		int[][] cases = { { 0, -1 }, { -12, 1 }, { -18004, 1 }, { -18005, 3 }, { -18006, 4 }, { -102, 5 }, { 7, 6 } };
		for (int[] c : cases) {
			MiCommplatform.getInstance().setPayResult(c[0]);
			activity.XiaomiPay("gem100|order7");
			assertEquals("Client.OnXiaomiPayCallback: " + (c[1] < 0 ? "order7" : c[1]), unity());
		}
		// Clearing the logs lets a null below prove nothing was sent.
		ShadowLog.clear();
		// Without "|" and an order id, nothing reaches Unity at all.
		activity.XiaomiPay("gem100");
		assertNull(unity());
	}
}
