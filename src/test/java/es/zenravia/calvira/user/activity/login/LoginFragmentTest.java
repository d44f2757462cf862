/*
 * Drives LoginActivity's login form through its views under Robolectric, against the servers that
 * the StandIns rule starts. Clicks on the login and remember views run field checks first, and
 * only input that passes them creates progressDialog and reaches the server. A successful login
 * opens MapActivity, stores the password and sets the session user; any other answer shows a
 * message dialog with a title and a text. The answer helper clicks, waits for a dialog other than
 * the progress dialog, reads it and accepts it, so one activity can serve several cases in a row;
 * RegisterFragmentTest reuses it.
 */
package es.zenravia.calvira.user.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.MapActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.utils.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	/**
	 * Newly started servers for each test, so stopping the backend in one test does not affect the
	 * next.
	 */
	@Rule
	public StandIns standIns = new StandIns();

	@Test
	public void loginStoresCredentialsAndOpensMap() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_user)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.edit_pass)).setText("secret1");
		login.findViewById(R.id.layout_btn_login).performClick();

		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
		// A successful login keeps the password in preferences and sets the session user from the
		// server's answer.
		assertEquals("secret1", PreferenceUtil.getUserPwd(RuntimeEnvironment.getApplication()));
		assertEquals("Ana", ((STApplication) login.getApplication()).getSessionUser().getName());
	}

	@Test
	public void fieldChecksStopTheLoginBeforeAnyRequest() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.edit_user);
		EditText pass = (EditText) login.findViewById(R.id.edit_pass);

		// With both fields empty, each one gets the required-field error.
		login.findViewById(R.id.layout_btn_login).performClick();
		assertEquals(login.getString(R.string.error_field_required), String.valueOf(user.getError()));
		assertEquals(login.getString(R.string.error_field_required), String.valueOf(pass.getError()));

		// These values are no longer empty, so each field now fails its format check instead.
		user.setText("ana.example.com");
		pass.setText("1234");
		login.findViewById(R.id.layout_btn_login).performClick();
		assertEquals(login.getString(R.string.error_invalid_name), String.valueOf(user.getError()));
		assertEquals(login.getString(R.string.error_invalid_code), String.valueOf(pass.getError()));

		// No progress dialog was ever created, which shows that the checks stopped the login
		// before any request.
		assertNull(login.progressDialog);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusedLoginsShowTheServerAnswerAndReenableTheForm() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds a user, a password and the expected message: wrong password, unknown
		// user, banned account, account not validated, and finally a valid pair sent while no
		// backend is running.
		String[][] cases = {
				{"ana@example.com", "12345", login.getString(R.string.error_login)},
				{"nobody@example.com", "secret1", login.getString(R.string.error_login)},
				{"banned@example.com", "secret2", login.getString(R.string.error_banned)},
				{"pending@example.com", "secret3", login.getString(R.string.error_validated)},
				{"ana@example.com", "secret1", login.getString(R.string.error_connection)}};
		for (String[] c : cases) {
			// The connection row comes last because stopping the backend lasts for the rest of the
			// test.
			if (c[2].equals(login.getString(R.string.error_connection))) {
				standIns.backend.stop();
			}
			((EditText) login.findViewById(R.id.edit_user)).setText(c[0]);
			((EditText) login.findViewById(R.id.edit_pass)).setText(c[1]);
			// c[0] serves as the assertion message, so a failure names the row it came from.
			assertEquals(c[0], login.getString(R.string.ttl_error) + " / " + c[2], answer(login, R.id.layout_btn_login));
			// After each refusal, the progress dialog is hidden and the button and both fields are
			// enabled again; the next row's click needs them enabled.
			assertFalse(login.progressDialog.isShowing());
			assertTrue(login.findViewById(R.id.layout_btn_login).isEnabled());
			assertTrue(login.findViewById(R.id.edit_user).isEnabled());
			assertTrue(login.findViewById(R.id.edit_pass).isEnabled());
		}
		// No row, not even the valid pair sent without a backend, opened a screen, stored a
		// password or set a session user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", PreferenceUtil.getUserPwd(login));
		assertNull(((STApplication) login.getApplication()).getSessionUser());
	}

	@Test
	public void passwordReminderNeedsAUserAndTellsWhetherItWasSent() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.edit_user);

		// A user made only of spaces counts as no user for the reminder, so the field is marked
		// and no dialog appears.
		user.setText("  ");
		login.findViewById(R.id.layoutRemember).performClick();
		assertEquals(login.getString(R.string.error_remember_password_user), String.valueOf(user.getError()));
		assertNull(ShadowDialog.getLatestDialog());

		// A known mail gets the sent title and message; an unknown one gets the not-sent title
		// with the unknown-user error.
		user.setText("ana@example.com");
		assertEquals(login.getString(R.string.ttl_remember_sent) + " / " + login.getString(R.string.msg_remember_sent),
				answer(login, R.id.layoutRemember));
		user.setText("nobody@example.com");
		assertEquals(login.getString(R.string.ttl_remember_not_sent) + " / " + login.getString(R.string.error_remember_user),
				answer(login, R.id.layoutRemember));
	}

	@Test
	public void reminderAnswerAfterTheScreenIsGoneShowsNothing() throws Exception {
		// The controller is kept so the activity can be taken through pause, stop and destroy
		// while its reminder request is still running.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		((EditText) login.findViewById(R.id.edit_user)).setText("ana@example.com");
		login.findViewById(R.id.layoutRemember).performClick();
		// Keeps the progress dialog of this click to compare with later.
		Dialog progress = login.progressDialog;
		controller.pause().stop().destroy();
		// the reminder task ran on the serial executor: this runs once it is done
		final boolean[] done = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		StandIns.waitFor(() -> done[0]);
		// Runs whatever the finished task posted back to the main thread before checking.
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the progress dialog, so the answer that arrived after the
		// screen was destroyed opened no message dialog.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	/**
	 * Clicks the view, waits for the message dialog that follows the progress dialog, closes it and
	 * returns "title / message".
	 */
	static String answer(LoginActivity login, int clicked) throws Exception {
		login.findViewById(clicked).performClick();
		// Read after the click, so the wait compares against the progress dialog that this click
		// used.
		final Dialog progress = login.progressDialog;
		// The progress dialog stays the latest dialog until the answer's message dialog appears,
		// so both conditions are needed to wait for the answer.
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.txtTitle)).getText() + " / "
				+ ((TextView) dialog.findViewById(R.id.txtMessage)).getText();
		// Accepting the dialog lets the next call wait for a dialog of its own.
		dialog.findViewById(R.id.lLayoutAccept).performClick();
		return text;
	}
}
