/*
 * Runs doInBackground inside a FutureTask, so that normal completion, cancellation and failure all
 * reach the FutureTask's done() hook. done() posts the outcome to the main looper, which calls
 * onPostExecute or onCancelled. executeOnExecutor stores the params before submitting the future,
 * and the callable reads them on the worker thread. Whether a task counts as cancelled comes from
 * a separate volatile flag set by cancel, not from the future's state.
 */
package com.privelia.android.utils.imagecache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A small stand-alone version of {@link android.os.AsyncTask} whose executeOnExecutor returns this
 * type. onPreExecute runs on the calling thread, doInBackground on the executor, and
 * onPostExecute or (once cancelled) onCancelled on the main looper.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /** Unbounded, so tasks waiting for a paused ConnectionManager cannot hold up the others. */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper explicitly, so the class works the same no matter which thread
     * first loads it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because cancel writes it on one thread and the posted runnable reads it on the main
     * thread.
     */
    private volatile boolean mCancelled;
    private Params[] mParams;
    /**
     * Built together with the task object, and a FutureTask runs at most once, so each task object
     * does its background work at most once.
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() {
            return doInBackground(mParams);
        }
    }) {
        @Override
        protected void done() {
            Result result = null;
            try {
                // done() runs only after the future has finished, so get() returns or throws
                // without waiting.
                result = get();
            } catch (InterruptedException | CancellationException e) {
                // cancelled: onCancelled gets null
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown on the worker thread, so neither
                // onPostExecute nor onCancelled runs.
                throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
            }
            final Result finalResult = result;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag decides, not the future's state: a cancel that comes after
                    // doInBackground has finished but before this runnable runs still sends the
                    // real result to onCancelled.
                    if (isCancelled()) {
                        onCancelled(finalResult);
                    } else {
                        onPostExecute(finalResult);
                    }
                }
            });
        }
    };

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        onPreExecute();
        // The params are stored before the future is handed to the executor, so the worker thread
        // sees them.
        mParams = params;
        executor.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // The flag is set even when the future has already finished and cancel returns false.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
