package com.zyt.common.content;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the parallel thread pool and reports a result that was not cancelled
 * through onSuccess.
 */
public abstract class TrackAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Runs a plain job on the parallel thread pool.
     */
    public static void executeParallel(Runnable runnable) {
        // Shares the pool with tasks started by executeParallel; jobs may run at once and in any
        // order.
        THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Starts the task on the parallel thread pool instead of the serial one that execute uses.
     */
    @SafeVarargs
    public final TrackAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        // Returns this so the caller can keep the task, for example to cancel it.
        return this;
    }

    @Override
    protected void onPostExecute(Result result) {
        // A result that comes back after cancel is dropped, never passed to onSuccess.
        if (!isCancelled()) {
            onSuccess(result);
        }
    }

    /**
     * Called on the UI thread with the result of doInBackground, unless the task was cancelled.
     */
    protected void onSuccess(Result result) {
    }
}
