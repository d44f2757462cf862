package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.utils.PreferenceUtil;

/**
 * Sends the edited user profile to the server in the background, together with the password stored
 * in preferences, and reports the outcome to the launcher.
 */
public class ProfileTask extends FewlapsAsyncTask<Void, Void, Integer> {

	private static final int OK = 0;
	private static final int ERROR = -1;

	FragmentActivity activity = null;

	private FewlapsASyncTaskLauncher launcher = null;

	STUser mUser = null;

	/**
	 * Constructor creates task
	 * 
	 * @param activity
	 */
	public ProfileTask(FragmentActivity activity, FewlapsASyncTaskLauncher launcher, STUser user) {
		this.activity = activity;
		this.mUser = user;
		this.launcher = launcher;
	}

	/**
	 * Pre-execute.
	 */
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	/**
	 * Background stuff goes here. Calls to the server and so on. Or asynchronous stuff. Remember that this peace of code runs on another thread apart from main thread.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		// Any exception becomes ERROR (-1), so the launcher always gets exactly one callback.
		try {

			// update user profile
			return STRestManager.updateUser((STApplication) activity.getApplicationContext(), mUser, PreferenceUtil.getUserPwd(activity.getApplicationContext()));

		} catch (Exception e) {

			// request failed, report error status
			return ERROR;
		}
	}

	/**
	 * Post execution stuff. Executes after do in background This peace of code runs on main thread.
	 */
	@Override
	protected void onPostExecute(Integer result) {

		// Only exactly OK (0) counts as success. A positive result goes to executeAsyncError just
		// like a failure.
		super.onPostExecute(result);

		// if result of update is OK, then everything is fine
		if (result == OK) {
			launcher.executeAsyncOk();
		} else {
			// throw error and will handle the exception in caller class
			launcher.executeAsyncError(result);
		}
	}
}
