// Stand-in for the TestFlight beta-testing SDK (com.testflightapp.lib.TestFlight): every call does
// nothing. Not the real library.
package com.testflightapp.lib;

import android.app.Application;

public final class TestFlight {

	private TestFlight() {
	}

	public static void takeOff(Application application, String applicationToken) {
	}
}
