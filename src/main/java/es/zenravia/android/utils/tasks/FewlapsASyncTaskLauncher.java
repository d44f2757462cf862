package es.zenravia.android.utils.tasks;

/**
 * Implemented by the screen (or service) that starts a task and wants its outcome. The task calls
 * back on the main thread from onPostExecute.
 */
public interface FewlapsASyncTaskLauncher {

	/**
	 * Reports the outcome in the launcher itself.
	 */
	public void executeSync();

	/**
	 * The task ended successfully.
	 */
	public void executeAsyncOk();

	/**
	 * The task failed; errorCode is the task's result code.
	 */
	public void executeAsyncError(Integer errorCode);
}
