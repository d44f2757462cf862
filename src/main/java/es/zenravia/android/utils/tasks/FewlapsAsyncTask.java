package es.zenravia.android.utils.tasks;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. It is a plain AsyncTask, so subclasses override
 * onPreExecute, doInBackground and onPostExecute, and callers use execute or
 * executeOnExecutor(THREAD_POOL_EXECUTOR, ...).
 */
public abstract class FewlapsAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

}
