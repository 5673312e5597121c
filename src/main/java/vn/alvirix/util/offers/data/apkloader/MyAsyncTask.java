/*
 * Runs a task's work once on a background thread and hands its result back on the main thread.
 * execute moves the status from PENDING to RUNNING, and only the main-thread callback sets
 * FINISHED, so a task object can run only once. cancel only sets a flag: the work still runs to
 * its end, and the flag chooses onCancelled over onPostExecute.
 */
package vn.alvirix.util.offers.data.apkloader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's own AsyncTask: doInBackground runs on a shared pool, so one blocked task does not hold
 * up the others; onPreExecute runs on the calling thread, onPostExecute or onCancelled on the main
 * thread.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * A cached pool makes a new thread when none is free and reuses idle ones.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private volatile Status mStatus = Status.PENDING;

	private volatile boolean mCancelled = false;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
		}
		mStatus = Status.RUNNING;
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				try {
					result = doInBackground(params);
				} finally {
					final Result value = result;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (mCancelled) {
								onCancelled(value);
							} else {
								onPostExecute(value);
							}
							mStatus = Status.FINISHED;
						}
					});
				}
			}
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		return mStatus != Status.FINISHED;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final Status getStatus() {
		return mStatus;
	}
}
