package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Sends the cancellation of the given service to the server in the background and reports to the
 * launcher. A result of 0 counts as success.
 */
public class CancelServiceTask extends FewlapsAsyncTask<Void, Void, Integer> {

	private static final int OK = 0;
	private static final int ERROR = -1;

	FragmentActivity activity = null;

	private FewlapsASyncTaskLauncher launcher = null;

	private int serviceId;

	STServiceInfo mService = null;

	/**
	 * Constructor creates task
	 * 
	 * @param activity
	 */
	public CancelServiceTask(FragmentActivity activity, FewlapsASyncTaskLauncher launcher, STServiceInfo service) {

		this.activity = activity;

		// -1 means no cancellation has been sent yet; it is the given service's id once it has.
		this.serviceId = -1;
		this.mService = service;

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

		try {

			// cancel the service
			this.serviceId = mService.getId();

			return STRestManager.cancelService((STApplication) activity.getApplicationContext(), serviceId);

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

		super.onPostExecute(result);

		// check out if the cancellation succeeded or failed
		if (result >= OK) {

			// task executed properly, continue with postExecute process to service cancellation
			this.launcher.executeAsyncOk();

		} else {

			// throw error and will handle the exception in caller class
			this.launcher.executeAsyncError(result);
		}
	}

	/*
	 * Returns service id
	 */
	public int getServiceId() {

		// Returns -1 until the cancellation has been sent.
		return this.serviceId;
	}
}
