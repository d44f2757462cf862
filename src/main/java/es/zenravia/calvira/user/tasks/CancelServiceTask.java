package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Sends the service request to the server in the background and reports to the launcher. A result
 * of 0 or more counts as success and is kept as the service id.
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

		// -1 means no id has been received yet. It stays -1 if the request throws, because the
		// field is only assigned when createService returns.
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

			// create a next service request
			this.serviceId = STRestManager.createService((STApplication) activity.getApplicationContext(), mService);

			return serviceId;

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

		// check out if result is a persisted service or an error
		if (result >= OK) {

			// task executed properly, continue with postExecute process to service request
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

		// Returns -1 until a request has returned, and still -1 after a request that threw.
		return this.serviceId;
	}
}
