package es.zenravia.calvira.user.tasks;

import android.support.v4.app.FragmentActivity;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * Runs one address request (create, update or remove) off the main thread and reports the outcome
 * to the launcher. A result of 0 or more means success and a negative one means failure.
 */
public class AddressTask extends FewlapsAsyncTask<Void, Void, Integer> {

	public static final int ACTION_CREATE = 0;
	public static final int ACTION_UPDATE = 1;
	public static final int ACTION_REMOVE = 2;

	private static final int OK = 0;
	private static final int ERROR = -1;

	FragmentActivity activity = null;

	private FewlapsASyncTaskLauncher launcher = null;

	/**
	 * Holds ACTION_CREATE, ACTION_UPDATE or ACTION_REMOVE. Any other value matches no case, so
	 * doInBackground returns ERROR.
	 */
	private int action;
	private STUser user;
	private STAddress address;

	/**
	 * Constructor creates task
	 * 
	 * @param activity
	 */
	public AddressTask(FragmentActivity activity, FewlapsASyncTaskLauncher launcher, Integer action, STUser user, STAddress address) {

		this.activity = activity;
		this.user = user;
		this.address = address;
		// The Integer argument is unboxed here, so passing null throws NullPointerException.
		this.action = action;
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
	 * Background stuff goes here.
	 */
	@Override
	protected Integer doInBackground(Void... params) {

		try {

			// depending upon task action, we will call rest manager and request
			// (create, edit or delete user address)
			switch (action) {
			case ACTION_CREATE:
				return STRestManager.createAddress((STApplication) activity.getApplicationContext(), user, address);
			case ACTION_UPDATE:
				return STRestManager.updateAddress((STApplication) activity.getApplicationContext(), user, address);
			case ACTION_REMOVE:
				return STRestManager.removeAddress((STApplication) activity.getApplicationContext(), user, address);
			}
		} catch (Exception e) {
			// request failed, report error status
			return ERROR;
		}

		// unknown action, report error status
		return ERROR;
	}

	/**
	 * Post execution
	 */
	@Override
	protected void onPostExecute(Integer result) {

		super.onPostExecute(result);

		// if result of task is a positive number, it means everything is OK.
		// in other case it will be negative number, and will check out for error handling
		if (result >= OK) {
			// Only a create returns a new identifier worth keeping, e.g. result 42 becomes the
			// address id 42. For update and remove the non-negative result is not stored.
			if (action == ACTION_CREATE) {
				// if action is create a new address, then result holds the new address identifier.
				// we will get address object, and will save the new address identifier.
				address.setId(result);
			}
			// everything is OK, execute post execute method in caller class
			launcher.executeAsyncOk();

		} else {
			// throw error and will handle the exception in caller class
			launcher.executeAsyncError(result);
		}
	}

	/**
	 * return the task action
	 * 
	 * @return
	 */
	public int getAction() {
		return this.action;
	}
}
