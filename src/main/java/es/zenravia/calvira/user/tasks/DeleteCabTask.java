package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Asks the server to remove cab cabId from user userId and reports the outcome to the launcher.
 */
public class DeleteCabTask extends FewlapsAsyncTask<Void, Void, Integer> {

	// Constants used to identify the response is ok or error.
	private static final int OK = 0;
	private static final int ERROR = -1;

	// A reference to the activity
	FragmentActivity activity = null;

	private FewlapsASyncTaskLauncher launcher = null;

	private Integer userId;
	private Integer cabId;

	/**
	 * Constructor which initialize the task. The cab identified by cabId is removed from the user identified by userId.
	 * 
	 * @param activity
	 * @param launcher
	 * @param userId
	 * @param cabId
	 */
	public DeleteCabTask(FragmentActivity activity, FewlapsASyncTaskLauncher launcher, Integer userId, Integer cabId) {
		this.activity = activity;
		this.userId = userId;
		this.cabId = cabId;
		this.launcher = launcher;
	}

	/**
	 * This method runs on main thread before start on background thread. This peace of code runs on main thread.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Background stuff goes here. Remember that this peace of code runs on another thread apart from main thread.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		// Any exception, including a failed cast of the application context, becomes ERROR (-1),
		// so the launcher always gets one callback.
		try {
			// ask the server to remove the cab
			return STRestManager.removeCab((STApplication) activity.getApplicationContext(), userId, cabId);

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
		// Success here means exactly OK (0). Any other value, positive or negative, goes to
		// executeAsyncError.
		super.onPostExecute(result);
		// check out if cab was removed or an error
		if (result == OK) {
			// task executed properly, continue with postExecute process in caller class
			launcher.executeAsyncOk();
		} else {
			// throw error and will handle the exception in caller class
			launcher.executeAsyncError(result);
		}
	}
}
