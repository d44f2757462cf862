package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

/**
 * Registers a new account from LoginActivity. It shows a progress dialog and sends the form data
 * to the server. Then it shows either a confirmation dialog or an error message chosen by the
 * result code.
 */
public class RegisterTask extends FewlapsAsyncTask<Void, Void, Integer> {

	// Constants used to identify the response is ok or error.
	private static final int OK = 0;
	private static final int ERROR = -1;

	// A reference to the activity
	FragmentActivity activity = null;

	// register stuff
	String mName = null;
	String mSurname = null;
	String mMail = null;
	String mPassword = null;
	String mPassword2 = null;
	String mMobile = null;

	// This exception is for error handling
	Exception exception = null;

	/**
	 * Constructor creates task
	 * 
	 * @param activity
	 */
	public RegisterTask(FragmentActivity activity, String mName, String mSurname, String mMail, String mPassword, String mPassword2, String mMobile) {
		this.activity = activity;
		this.mName = mName;
		this.mSurname = mSurname;
		this.mMail = mMail;
		this.mPassword = mPassword;
		this.mPassword2 = mPassword2;
		this.mMobile = mMobile;
	}

	/**
	 * Pre-execute. Shows the progress dialog.
	 */
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// show progress indicator
		if (activity instanceof LoginActivity) {
			LoginActivity login = (LoginActivity) activity;
			// create progress dialog with his layout
			login.progressDialog = STDialog.createProgressDialog(login, login.getResources().getString(R.string.msg_registering));

			// stop before start, for restart loading animation
			LoadingIconUtil.stopLoading(login.progressDialog);
			LoadingIconUtil.startLoading(login.progressDialog);
			login.progressDialog.show();
		}
	}

	/**
	 * Background stuff goes here. Calls to the server and so on. Or asynchronous stuff. Remember that this peace of code runs on another thread apart from main thread.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		try {

			// create a STUser with request data
			STUser user = new STUser(mName, mSurname, mMail, mMobile);
			// register user to the server. Will return if user has exists or everything is fine
			return STRestManager.register((STApplication) activity.getApplicationContext(), user, mPassword);

		} catch (Exception e) {

			// task has failed. Save exception for error handling, and ends up with error status.
			exception = e;
			// Any failure, network errors included, reports ERROR (-1), which onPostExecute shows
			// as the general registration error.
			return ERROR;
		}
	}

	/**
	 * Post execution stuff. Executes after do in background This peace of code runs on main thread.
	 */
	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);

		// With any other activity no dialog is shown.
		if (activity instanceof LoginActivity) {
			LoginActivity login = (LoginActivity) activity;

			// Check out if result is registered user or an error
			if (result >= OK) {

				// Show dialog message
				STDialog infoDialog = STDialog.createInformativeDialog(login, null, login.getResources().getString(R.string.msg_user_registered), new STDialog.STDialogListener() {

					@Override
					/**
					 * If user cancel dialog nothing happen
					 */
					public void onCancel() {
						// do nothing, dialog will be closed
					}

					// The mail is copied into the login user field before the register fields are
					// cleared. The copy has to come first, because edtMail is emptied right after
					// it.
					@Override
					public void onAccept() {
						// user has pushed on ok button dialog. We will populate his mail in login form forms and will clear the rest.
						((EditText) login.findViewById(R.id.edit_user)).setText(((EditText) login.findViewById(R.id.edtMail)).getText());
						((EditText) login.findViewById(R.id.edtName)).setText("");
						((EditText) login.findViewById(R.id.edtSurname)).setText("");
						((EditText) login.findViewById(R.id.edtMail)).setText("");
						((EditText) login.findViewById(R.id.edtPwd)).setText("");
						((EditText) login.findViewById(R.id.edtPwd2)).setText("");
						((EditText) login.findViewById(R.id.edtMobile)).setText("");

						// go back
						activity.onBackPressed();
					}
				});
				// The progress dialog is not cancelled on success. It is dismissed by the check at
				// the end of this method.
				infoDialog.show();
			} else {
				// if error, show errors
				switch (result) {
				// Each error code cancels the progress dialog before showing its own message: -1
				// general, -2 phone, -3 mail, -99 connection.
				case -1:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_register));
				break;

				case -2:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_phone_register));
				break;
				case -3:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_mail_register));
				break;
				case STRestManager.NO_CONNECTION:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_connection));
				break;

				}

			}

			// if activity is not finishing, then dismiss progress dialog
			if (!login.isFinishing()) {
				// Negative codes with no case above show no message, but the progress dialog is
				// still closed here.
				login.progressDialog.dismiss();
			}
		}

	}
}
