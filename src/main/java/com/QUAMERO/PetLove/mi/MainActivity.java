/*
 * A Unity game activity whose public methods, which take plain strings, are entry points for the
 * game side: desktop shortcut, background service, resumable APK download and install, gallery
 * export, device and network queries, and Xiaomi login and payment. Results go back asynchronously
 * through UnityPlayer.UnitySendMessage to the "Client" object, with several values joined by "+"
 * or "|". onCreate stores the instance in the static mActivity, which later methods read, so it
 * must run before any bridge call. Download state belongs to the ResumableDownloadManager
 * singleton, and account and payment flow through the MiCommplatform singleton.
 */
package com.QUAMERO.PetLove.mi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.QUAMERO.PetLove.mi.Download.ResumableDownloadManager;
import com.QUAMERO.PetLove.mi.Update.ApkInstall;
import com.QUAMERO.PetLove.mi.Util.Umen;
import com.QUAMERO.PetLove.mi.service.ServicePetShop;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.File;
import java.io.FileNotFoundException;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {
	/**
	 * Holds the most recently created instance and is set only in onCreate; addShortcut,
	 * StopPetShopService, GetDeviceId, XiaomiLogin and XiaomiPay read it, so it is null until
	 * onCreate has run.
	 */
	public static MainActivity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before addShortcut, because addShortcut reads resources and the package name
		// through mActivity.
		mActivity = this;

		Umen.init(mActivity);

		addShortcut();
	}

	// 添加桌面图标
	private void addShortcut() {
		// A private flag file records that the shortcut broadcast was already sent, so the
		// broadcast happens once per app data rather than on every launch.
		SharedPreferences settings = getSharedPreferences("InstallShortcut", 0);
		boolean isInstallShortcut = settings.getBoolean("InstallShortcut", false);
		if (isInstallShortcut)
			return;
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Resources mRes = mActivity.getResources();
		// The icon is looked up by name at runtime; if no "ic_launcher" drawable exists,
		// getIdentifier returns 0.
		int iconId = mRes.getIdentifier("ic_launcher", "drawable", mActivity.getPackageName());
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, iconId);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The launch target is the runtime class name, so a subclass would point the shortcut at
		// itself.
		intent.setClassName(this, this.getClass().getName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 点击快捷方式要打开的intent
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcut);

		// The flag is written once the broadcast is sent, whatever the launcher does with it;
		// commit writes synchronously.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("InstallShortcut", true);
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		Umen.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Umen.pause();
	}

	/**
	 * Writes to standard output with a fixed prefix so game-side log lines can be picked out.
	 */
	public void OnLog(String logstr) {
		System.out.println("petshop log:" + logstr);
	}

	public void StartPetShopService(String tipInfo) {
		// A null or empty tip starts nothing.
		if (tipInfo != null && tipInfo.length() > 0) {
			Intent intent = new Intent();
			intent.setAction("com.QUAMERO.PetLove.mi.service");
			// Limiting the implicit action to this package means only this app's service can
			// receive the intent.
			intent.setPackage(getPackageName());
			intent.putExtra("tipInfo", tipInfo);
			startService(intent);
		}
	}

	/**
	 * Stops by explicit class ServicePetShop, while StartPetShopService starts by action name, and
	 * then clears every notification this app has posted.
	 */
	public void StopPetShopService() {
		Intent intent = new Intent();
		intent.setClass(this, ServicePetShop.class);
		mActivity.stopService(intent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void OnDownloadStart(String apkUrl) {
		// Each download event is forwarded to the Unity "Client" object; two-value events are
		// joined with "+", so progress 42 for url U arrives as "U+42".
		ResumableDownloadManager.DownloadEventListener listener = new ResumableDownloadManager.DownloadEventListener() {
			@Override
			public void onStart(String url) {
				Log.i("ServicePetShop", "onStart url = " + url);
				UnityPlayer.UnitySendMessage("Client", "onDownloadStart", url);
			}

			@Override
			public void onProgressUpdate(String url, int progress) {
				Log.i("ServicePetShop", "onProgressUpdate url = " + url + ", +  progress =" + progress);
				UnityPlayer.UnitySendMessage("Client", "onDownloadProgressUpdate", url + "+" + progress);
			}

			@Override
			public void onPause(String url) {
				UnityPlayer.UnitySendMessage("Client", "onDownloadPause", url);
			}

			@Override
			public void onFinish(String url, String fileName) {
				Log.i("ServicePetShop", "onFinish url = " + url + ", +  fileName =" + fileName);
				UnityPlayer.UnitySendMessage("Client", "onDownloadFinish", url + "+" + fileName);
				// Unity is told first; then the manager is asked to finish the task for this url.
				ResumableDownloadManager.getInstance().finishDownloadTask(url);
			}

			@Override
			public void onError(String url, int errorCode) {
				Log.i("ServicePetShop", "onError url = " + url);
				UnityPlayer.UnitySendMessage("Client", "onDownloadError", url + "+" + errorCode);
			}
		};

		ResumableDownloadManager.getInstance().launchNewDownloadTask(apkUrl, listener);
	}

	public void OnDeleteDownload(String apkUrl) {
		ResumableDownloadManager.getInstance().deleteDownloadTask(apkUrl);
	}

	public void DeleteExistApk() {
		ResumableDownloadManager.getInstance().DeleteExistApk();
	}

	public void OnInstallApk(String fileName) {
		// The file name is appended to the directory string with no separator added, so "/d/" plus
		// "a.apk" gives "/d/a.apk".
		String apkPath = ResumableDownloadManager.getInstance().getDownloadDir() + fileName;
		ApkInstall apkutils = new ApkInstall();
		apkutils.startInstall(apkPath);
	}

	/*
	 * 输入：错误信息
	 */
	public void ReportError(String error) {
		Umen.error(error);
	}

	public String GetPhotoDir() {
		// The app-specific external DCIM directory, the same one InsertPhotoTo reads from.
		return getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
	}

	public void InsertPhotoTo(String name) {
		Log.i("ServicePetShop", "name : " + name);
		String imagePath = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/" + name;

		String url = null;
		try {
			// Copies the image into the MediaStore gallery and returns its URI string; if the file
			// is missing, the exception is caught and url stays null.
			url = MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, name, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("ServicePetShop", "url = " + url);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + url)));

		File file = new File(imagePath);
		// The source file is deleted only when the insert returned a URI and the file still
		// exists, so a failed insert keeps the original.
		if (url != null && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Tries the telephony device ID first, then the Wi-Fi MAC address, and finally an empty
	 * string, so it never returns null.
	 */
	public String GetDeviceId() {

		String deviceid = null;

		TelephonyManager tm = (TelephonyManager) mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			deviceid = tm.getDeviceId();

		if (deviceid == null) {
			WifiManager wifimanager = (WifiManager) mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
			if (wifimanager != null) {
				WifiInfo wifiinfo = wifimanager.getConnectionInfo();
				if (wifiinfo != null)
					deviceid = wifiinfo.getMacAddress();
			}
		}

		if (deviceid == null)
			deviceid = "";

		return deviceid;
	}

	/**
	 * Returns 0 when there is no active connection or the type or subtype is not listed, 1 for
	 * Wi-Fi, and 2, 3 or 4 for 2G, 3G or LTE mobile; a mobile HSPA link, for example, gives 3.
	 */
	public int GetNetworkType() {
		int netType = 0; // 0:未知

		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null && info.isConnectedOrConnecting()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = 1; // 1:wifi
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					netType = 2; // 2:2g
					break;

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					netType = 3; // 3:3g
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:
					netType = 4; // 4:4g
					break;

				}
			}
		}
		return netType;
	}

	// / 小米登录
	public void XiaomiLogin() {

		// On success Unity receives uid and session joined by "|", for example uid 123 with
		// session "abc" gives "123|abc"; cancel and failure send a text message, and any other
		// code is ignored.
		MiCommplatform.getInstance().miLogin(mActivity, new OnLoginProcessListener() {
			public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
				switch (code) {
				case 0:// 登陆成功
					long uid = accountInfo.getUid();
					String session = accountInfo.getSessionId();
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiLoginCallback", uid + "|" + session);
					break;
				case -12:// 取消登陆
					UnityPlayer.UnitySendMessage("Client", "OnMessage", "小米帐号取消登录");
					break;
				case -102: // 登陆失败
					UnityPlayer.UnitySendMessage("Client", "OnMessage", "小米帐号登陆失败");
					break;
				default:
					break;
				}
			}
		});

	}

	// / 小米支付
	public void XiaomiPay(String payStr) {
		// Expects "productCode|orderId", with the pipe escaped because split takes a regex;
		// "gem10|A1" gives code "gem10" and order "A1", input without a second field returns
		// without paying, and further fields are ignored.
		String[] params = payStr.split("\\|");
		if (params == null || params.length <= 1) {
			return;
		}

		MiBuyInfo miBuyInfo = new MiBuyInfo();
		final String code = params[0]; // code
		// Final so the pay listener can capture it and report it on success.
		final String orderId = params[1]; // orderId
		miBuyInfo.setCpOrderId(orderId);
		miBuyInfo.setProductCode(code);
		miBuyInfo.setCount(1);
		MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
			// This code parameter shadows the outer product code, so inside the listener code
			// means the SDK result.
			public void finishPayProcess(int code) {
				// Success sends the order ID; any other result sends a status digit: -12 or -18004
				// give "1", -18003 "2", -18005 "3", -18006 "4", -102 "5", and anything else "6".
				switch (code) {
				case 0: // 支付成功
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", orderId);
					break;

				case -12:
				case -18004: // 取消支付
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "1");
					break;

				case -18003:
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "2");
					break;

				case -18005:
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "3");
					break;

				case -18006:
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "4");
					break;

				case -102:
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "5");
					break;

				default:
					UnityPlayer.UnitySendMessage("Client", "OnXiaomiPayCallback", "6");
					break;
				}
			}
		});
	}
}
