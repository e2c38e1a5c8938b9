/*
 * Opens the system installer for an APK path through a VIEW intent with a file Uri, started from
 * MainActivity.mActivity in a new task.
 */
package com.QUAMERO.PetLove.mi.Update;

import android.content.Intent;
import android.net.Uri;

import com.QUAMERO.PetLove.mi.MainActivity;

import java.io.File;

public class ApkInstall {
	// 启动系统安装程序
	public void startInstall(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainActivity.mActivity.startActivity(intent);
	}
}
