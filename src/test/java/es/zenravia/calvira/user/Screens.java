package es.zenravia.calvira.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.zenravia.calvira.user.constants.STConstants;
import es.zenravia.calvira.user.database.DBManager;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Shared steps of the screen tests: the real login against the backend stand-in, what the backend
 * and the local database hold, the shown dialog, the stand-in map of a screen, list rows.
 */
public class Screens {

	private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

	public static STApplication loginAna() {
		STApplication app = (STApplication) RuntimeEnvironment.getApplication();
		assertEquals(0, STRestManager.login(app, "ana@example.com", "secret1", "356938035643809"));
		return app;
	}

	/** Starts the screen (created, started, resumed); closeAll ends it. */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		OPENED.add(controller);
		return controller;
	}

	/** Pauses (the map's radar timer stops), stops and destroys every screen opened. */
	public static void closeAll() {
		for (ActivityController<?> controller : OPENED) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// ended by the test already
			}
		}
		OPENED.clear();
	}

	/** Ana's account as the backend holds it now (its login answer). */
	public static JSONObject serverAna() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(STConstants.REST_URL + "user/login").openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(new JSONObject().put("mail", "ana@example.com").put("password", "secret1").toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject answer = new JSONObject(in.next());
		in.close();
		return answer.getJSONObject("user");
	}

	/** The session user as the local database holds it. */
	public static STUser storedUser(STApplication app) {
		DBManager db = new DBManager(app);
		try {
			return db.readUser();
		} finally {
			db.close();
		}
	}

	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Waits for the shown dialog with that message and returns it. */
	public static Dialog dialogSaying(final String message) throws Exception {
		StandIns.waitFor(() -> shownDialog() != null && text(shownDialog(), R.id.txtMessage).equals(message));
		return shownDialog();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static GoogleMap mapOf(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
	}

	/** The row the list's own adapter makes for that position (its click listeners set). */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
