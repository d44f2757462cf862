/*
 * Tests the register page of LoginActivity, the second page of its ViewPager, through its six
 * input fields. Field checks mark every failing field at once and start no request. A valid form
 * goes to the backend; once its success dialog is accepted, the form is cleared, the mail is
 * copied to the login page's user field and the pager returns to page 0, where the new account can
 * log in. A taken phone, a taken mail or a stopped backend shows an error dialog through
 * LoginFragmentTest.answer and leaves the form on page 1 with its values.
 */
package es.zenravia.calvira.user.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.MapActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

	/**
	 * The order in which fill expects its values: name, surname, mail, password, repeated
	 * password, mobile.
	 */
	private static final int[] FIELDS = {R.id.edtName, R.id.edtSurname, R.id.edtMail, R.id.edtPwd, R.id.edtPwd2, R.id.edtMobile};

	@Rule
	public StandIns standIns = new StandIns();

	private LoginActivity openRegisterPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((ViewPager) login.findViewById(R.id.pager)).setCurrentItem(1);
		return login;
	}

	/**
	 * values needs at least as many entries as FIELDS, or indexing it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void fill(LoginActivity login, String... values) {
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) login.findViewById(FIELDS[i])).setText(values[i]);
		}
	}

	private static String error(LoginActivity login, int field) {
		// String.valueOf turns a null error into "null", which is how the tests assert that a
		// field has no error.
		return String.valueOf(((EditText) login.findViewById(field)).getError());
	}

	@Test
	public void fieldChecksMarkEveryFailingFieldAndSendNothing() throws Exception {
		LoginActivity login = openRegisterPage();

		login.findViewById(R.id.layout_btn_register).performClick();
		for (int field : FIELDS) {
			assertEquals(login.getString(R.string.error_field_required), error(login, field));
		}

		// Name and surname pass, while each of the other four fields fails with its own error;
		// "abcd" and "abce" also differ from each other.
		fill(login, "Dani", "Mora", "dani.example.com", "abcd", "abce", "61100000");
		login.findViewById(R.id.layout_btn_register).performClick();
		assertEquals("null", error(login, R.id.edtName));
		assertEquals("null", error(login, R.id.edtSurname));
		assertEquals(login.getString(R.string.error_invalid_mail), error(login, R.id.edtMail));
		assertEquals(login.getString(R.string.error_invalid_code), error(login, R.id.edtPwd));
		assertEquals(login.getString(R.string.error_invalid_code2), error(login, R.id.edtPwd2));
		assertEquals(login.getString(R.string.error_invalid_phone), error(login, R.id.edtMobile));

		// Neither click created a progress dialog, so no request was sent.
		assertNull(login.progressDialog);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registeredMailMovesToTheLoginPage() throws Exception {
		LoginActivity login = openRegisterPage();
		// A mobile number with the "+34" prefix is accepted, since this registration succeeds.
		fill(login, "Dani", "Mora Puig", "dani@example.com", "secret4", "secret4", "+34611000004");
		login.findViewById(R.id.layout_btn_register).performClick();
		// The message dialog is the first shown dialog that is not the progress dialog of this
		// click.
		final Dialog progress = login.progressDialog;
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.msg_user_registered),
				((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());

		// Accepting the success message is what clears the form, fills the login user field and
		// turns the pager to page 0.
		dialog.findViewById(R.id.lLayoutAccept).performClick();
		assertEquals("dani@example.com", ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
		for (int field : FIELDS) {
			assertEquals("", ((EditText) login.findViewById(field)).getText().toString());
		}
		assertEquals(0, ((ViewPager) login.findViewById(R.id.pager)).getCurrentItem());

		// the server keeps the new account: it logs in from the prefilled login page
		((EditText) login.findViewById(R.id.edit_pass)).setText("secret4");
		login.findViewById(R.id.layout_btn_login).performClick();
		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void takenPhoneOrMailAndNoConnectionShowTheirMessage() throws Exception {
		LoginActivity login = openRegisterPage();
		String error = login.getString(R.string.ttl_error) + " / ";

		fill(login, "Dani", "Mora", "dani@example.com", "secret4", "secret4", "611000001");
		assertEquals(error + login.getString(R.string.error_phone_register), LoginFragmentTest.answer(login, R.id.layout_btn_register));
		// A free phone but the seeded account's mail gives the taken-mail error.
		fill(login, "Dani", "Mora", "ana@example.com", "secret4", "secret4", "611000004");
		assertEquals(error + login.getString(R.string.error_mail_register), LoginFragmentTest.answer(login, R.id.layout_btn_register));
		// The backend stays stopped for the rest of this test, so the last case reaches no server.
		standIns.backend.stop();
		fill(login, "Dani", "Mora", "dani@example.com", "secret4", "secret4", "611000004");
		assertEquals(error + login.getString(R.string.error_connection), LoginFragmentTest.answer(login, R.id.layout_btn_register));
		// A failed registration keeps the entered values and stays on the register page.
		assertEquals("dani@example.com", ((EditText) login.findViewById(R.id.edtMail)).getText().toString());
		assertEquals(1, ((ViewPager) login.findViewById(R.id.pager)).getCurrentItem());
	}
}
