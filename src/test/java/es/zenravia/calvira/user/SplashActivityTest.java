/*
 * Checks the three startup paths of the splash screen under Robolectric, against the backend and
 * central servers that the StandIns rule starts for each test. With no stored password, the splash
 * shows the year and version, starts STService and then moves to LoginActivity. With stored
 * credentials, it logs in, loads the user's current service and opens MapActivity. If the server
 * refuses those credentials, it opens LoginActivity with no session user. Credentials and the
 * device id go into the application context before the activity is built, so they are already
 * there when the splash starts.
 */
package es.zenravia.calvira.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.zenravia.calvira.user.constants.STConstants;
import es.zenravia.calvira.user.service.STService;
import es.zenravia.calvira.user.utils.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Gives each test newly started servers seeded from stubs/seed.json, so a service created in
	 * one test is not seen by another.
	 */
	@Rule
	public StandIns standIns = new StandIns();

	@Test
	public void withoutStoredPasswordShowsVersionAndOpensLoginAfterTwoSeconds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// The expected label is built from the current calendar year, so the check holds whenever
		// it runs.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(year + " / 1.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
		// The splash starts STService during setup, so the first queued started service must be
		// that one.
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(STService.class.getName(), service.getComponent().getClassName());

		Intent next = null;
		// Polls every 100 ms for up to five seconds; the five-second limit leaves room beyond the
		// two-second delay named in the test.
		long end = System.currentTimeMillis() + 5000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// After handing over to the login screen, the splash finishes itself.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storedCredentialsLogInLoadTheCurrentServiceAndOpenTheMap() throws Exception {
		// Creates a service for user 1 on the backend first, so the splash's login finds a current
		// service; the reply's "object" field holds the new service id, which is compared on the
		// session's service below.
		JSONObject created = post("service/create", "{\"service\":{\"userId\":1,\"places\":4,\"comments\":\"\","
				+ "\"origin\":{\"street\":\"Carrer de Mallorca\",\"number\":\"401\",\"city\":\"Barcelona\","
				+ "\"latitude\":41.4036,\"longitude\":2.1744}}}");
		Context context = RuntimeEnvironment.getApplication();
		PreferenceUtil.setUserName(context, "ana@example.com");
		PreferenceUtil.setUserPwd(context, "secret1");
		// Gives the shadowed TelephonyManager a device id before the splash starts; LocalStoreTest
		// passes the same id to STRestManager.login.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		STApplication app = (STApplication) splash.getApplication();
		assertEquals(1, app.getSessionUser().getId());
		assertEquals("Ana", app.getSessionUser().getName());
		// The loaded service is the one created above, down to its origin street.
		assertEquals(created.getInt("object"), app.getServiceInfo().getId());
		assertEquals("Carrer de Mallorca", app.getServiceInfo().getOrigin().getStreet());
	}

	@Test
	public void storedCredentialsTheServerRefusesOpenTheLoginScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceUtil.setUserName(context, "ana@example.com");
		// "changed1" is not the "secret1" that the other tests log in with, so the server refuses
		// this pair.
		PreferenceUtil.setUserPwd(context, "changed1");

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// A refused stored login must leave no session user behind.
		assertNull(((STApplication) splash.getApplication()).getSessionUser());
	}

	/** The splash starts its next screen from its own thread, so this polls for it. */
	private static Intent nextStarted(SplashActivity splash) throws Exception {
		// A one-element array lets the lambda hand out the intent it found, because a lambda can
		// only capture effectively final locals.
		final Intent[] next = new Intent[1];
		// StandIns.waitFor idles the main looper between checks, so work the splash posts to the
		// main thread runs while this waits.
		StandIns.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Sends body to the backend and parses the reply as JSON; setDoOutput(true) makes
	 * HttpURLConnection send a POST.
	 */
	private static JSONObject post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(STConstants.REST_URL + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// response body as one string.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
