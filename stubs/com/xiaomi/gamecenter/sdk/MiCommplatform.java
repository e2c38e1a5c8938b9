// Stand-in for the Xiaomi game-center SDK (sign-in and billing are not rebuilt here). Nobody is
// signed in and nothing is paid: miLogin answers -102 (failed) and miUniPay -18003 (failed), unless
// a test's own call signs an account in or sets another payment result.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
	private static MiCommplatform instance;

	private final MiAppInfo appInfo;
	private MiAccountInfo account;
	private int payResult = -18003;

	private MiCommplatform(MiAppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public static void Init(Context context, MiAppInfo appInfo) {
		instance = new MiCommplatform(appInfo);
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public MiAppInfo getAppInfo() {
		return appInfo;
	}

	/** for tests: the account that the next sign-in returns, or null for a failed one. */
	public void signIn(MiAccountInfo account) {
		this.account = account;
	}

	/** for tests: the code that the next payments report. */
	public void setPayResult(int payResult) {
		this.payResult = payResult;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (account == null) {
			listener.finishLoginProcess(-102, null);
		} else {
			listener.finishLoginProcess(0, account);
		}
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(payResult);
	}
}
