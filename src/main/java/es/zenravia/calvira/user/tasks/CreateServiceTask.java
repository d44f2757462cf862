package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Creates a service on the server in the background. On success the launcher is told, and the new
 * id can be read through getServiceId.
 */
public class CreateServiceTask extends FewlapsAsyncTask<Void, Void, Integer> {

	// Constants used to identify the response is ok or error.
	private static final int OK = 0;
	private static final int ERROR = -1;

	// A reference to the activity
	FragmentActivity activity = null;

	private FewlapsASyncTaskLauncher launcher = null;

	// service stuff
	private int serviceId;

	STServiceInfo mService = null;

	/**
	 * Constructor creates task
	 * 
	 * @param activity
	 */
	public CreateServiceTask(FragmentActivity activity, FewlapsASyncTaskLauncher launcher, STServiceInfo service) {

		this.activity = activity;

		// Stays -1 until createService returns, so a request that throws leaves getServiceId at
		// -1.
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

		// Any result of 0 or more, e.g. service id 15, counts as success. ERROR (-1) and the other
		// negative codes go to executeAsyncError.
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

		// Only meaningful after doInBackground has finished; before that it returns -1.
		return this.serviceId;
	}
}
