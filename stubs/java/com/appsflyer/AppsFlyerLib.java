// Stand-in for the AppsFlyer install-tracking SDK (com.appsflyer.AppsFlyerLib): every call does
// nothing. Not the real library.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {

	private AppsFlyerLib() {
	}

	public static void setAppsFlyerKey(String key) {
	}

	public static void sendTracking(Context context) {
	}
}
