package es.zenravia.calvira.user.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.MapActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

/**
 * Signs the user in from LoginActivity. It locks the form and shows a progress dialog, then checks
 * the credentials and loads the active service in the background. Finally it either opens
 * MapActivity or shows the error dialog that matches the result code.
 */
public class LoginTask extends FewlapsAsyncTask<Void, Void, Integer> {

	// Constants used to identify the response is ok or error.
	private static final int OK = 0;
	private static final int ERROR = -1;

	// A reference to the activity
	FragmentActivity activity = null;

	// login stuff
	String userName = null;
	String password = null;

	// This exception is for error handling
	Exception exception = null;

	/**
	 * Constructor which initialize the task. User name and password are passed to check out with the server that the user is entitled to sign into the server.
	 * 
	 * @param activity
	 * @param userName
	 * @param password
	 */
	public LoginTask(FragmentActivity activity, String userName, String password) {

		this.activity = activity;
		this.userName = userName;
		this.password = password;

	}

	/**
	 * This method runs on main thread before start on background thread. This peace of code runs on main thread.
	 */
	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// login button have to be disabled, and forms must be read only. This preserve the user clicks on components.
		EditText edtPass = (EditText) activity.findViewById(R.id.edit_pass);
		// The view may be missing from the current layout, so the keyboard is only hidden when it
		// is found.
		if (edtPass != null) {
			edtPass.setEnabled(false);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
		}

		// show progress indicator
		if (activity instanceof LoginActivity) {
			LoginActivity login = (LoginActivity) activity;
			// These lookups are not null-checked, so the button and both edit fields must exist in
			// LoginActivity's layout.
			login.findViewById(R.id.layout_btn_login).setEnabled(false);
			((EditText) activity.findViewById(R.id.edit_user)).setEnabled(false);
			((EditText) activity.findViewById(R.id.edit_pass)).setEnabled(false);

			// create progress dialog with his layout
			login.progressDialog = STDialog.createProgressDialog(login, login.getResources().getString(R.string.dialog_login));

			// stop before start, for restart loading animation
			LoadingIconUtil.stopLoading(login.progressDialog);
			// Stopping first makes the animation start over even if it was already running.
			LoadingIconUtil.startLoading(login.progressDialog);
			login.progressDialog.show();
		}

	}

	/**
	 * Background stuff goes here. Remember that this peace of code runs on another thread apart from main thread.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		try {

			// get a telephony manager object and device identifier. We will send this identifier to the server.
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception from here on, the telephony lookup included, ends as NO_CONNECTION.
			String imei = telephonyManager.getDeviceId();

			// check out user credentials, and execute login process
			int result = STRestManager.login((STApplication) activity.getApplication(), userName, password, imei);
			// The active service is only loaded after a non-negative login result. If that second
			// request throws, the whole task still reports NO_CONNECTION.
			if (result >= OK) {
				// if result is a positive value, then user has logged it correctly. Will obtain his active service.
				STServiceInfo service = STRestManager.getActualService((STApplication) activity.getApplication(), ((STApplication) activity.getApplication()).getSessionUser().getId());
				// save it in memory
				((STApplication) activity.getApplication()).setServiceInfo(service);
			}
			return result;

		} catch (Exception e) {
			// task has failed. Save exception for error handling, and ends up with error status.
			exception = e;
			// NO_CONNECTION (-99) is the code onPostExecute turns into the connection error message.
			// It is kept apart from the server's login codes -1, -2, -3, -9 and -10.
			return STRestManager.NO_CONNECTION;
		}
	}

	/**
	 * Post execution stuff. Executes after do in background This peace of code runs on main thread.
	 */
	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);

		// With any other activity nothing is shown or started, because the views and the progress
		// dialog belong to LoginActivity.
		if (activity instanceof LoginActivity) {
			LoginActivity login = (LoginActivity) activity;

			// check out if result is registered user or an error
			if (result >= OK) {
				// task executed properly, continue with postExecute process of login
				activity.startActivity(new Intent(activity, MapActivity.class));
				((STApplication) activity.getApplicationContext()).setLogoutBanned(false);
				// After finish() the dismiss at the end of this method is skipped, so the dialog
				// has to be closed here.
				login.progressDialog.dismiss();
				activity.finish();
			} else {
				// user couldn't sign into the server, show message like answer and re-enable the button and edits
				login.findViewById(R.id.layout_btn_login).setEnabled(true);
				login.findViewById(R.id.edit_pass).setEnabled(true);
				login.findViewById(R.id.edit_user).setEnabled(true);

				// check out error and throw message depending upon error
				switch (result) {

				// User has entered an invalid user name or password
				case -1:
				// -1, -2 and -3 all show the same invalid-credentials message.
				case -2:
				case -3:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_login));
				break;

				// User is banned
				case -9:

					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_banned));
				break;

				// User is not validated
				case -10:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					// messages won't be covered by progress bar
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_validated));
				break;

				// This server error could happen because there is a network problem or server is down, or network is down,
				// any reason may cause a server error. Anyway inform to the user correctly.
				case STRestManager.NO_CONNECTION:
					if (login.progressDialog.isShowing()) {
						login.progressDialog.cancel();
					}
					login.showDialog(login.getResources().getString(R.string.ttl_error), login.getResources().getString(R.string.error_connection));
				break;
				}
			}

			// if activity is not finishing, then dismiss progress dialog
			if (!login.isFinishing()) {
				// This also covers negative codes with no case above. Those re-enable the form but
				// show no message.
				login.progressDialog.dismiss();
			}
		}
	}
}
