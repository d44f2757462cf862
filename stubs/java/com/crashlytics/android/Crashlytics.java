// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics): every
// call does nothing. Not the real library.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}

	public static void log(String message) {
	}
}
