/*
 * Runs a subclass's doInBackground on an AsyncTask and stores its result or thrown error in fields
 * instead of returning them. Completion is reported through the no-argument onPostExecute. Callers
 * then read isCompleted, isFaulted, getResult and getThrowable. cancel only raises a flag, which
 * doInBackground must poll through isCancelRequested.
 */
package lct.vdispatch.appBase.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundWorker<Params, Progress, Result> {
    private volatile Result mResult;
    private boolean mIsCompleted;
    private boolean mIsExecuted;
    private MyAsyncTask mAsyncTask;
    private volatile Throwable mThrowable;
    private volatile AtomicBoolean mIsCancelRequested = new AtomicBoolean(false);

    protected abstract Result doInBackground(Params... params) throws Throwable;
    protected void onPreExecute() {}
    protected void onPostExecute() {}
    protected void onCancelRequested() {}
    protected void onProgressUpdate(Progress... values) {}

    public boolean isCancelRequested() {
        return mIsCancelRequested.get();
    }

    /**
     * Starts a fresh MyAsyncTask on AsyncTask's default executor unless mIsExecuted is set, and
     * returns this for chaining.
     */
    public final BackgroundWorker<Params, Progress, Result> execute(Params... params) {
        if (!mIsExecuted) {
            mAsyncTask = new MyAsyncTask();
            mAsyncTask.execute(params);
        }
        return this;
    }

    public final BackgroundWorker<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                          Params... params) {
        mAsyncTask = new MyAsyncTask();
        mAsyncTask.executeOnExecutor(exec, params);
        return this;
    }

    public void cancel() {
        // getAndSet makes onCancelRequested run only for the first cancel call; the running task
        // itself is not cancelled here.
        if(!mIsCancelRequested.getAndSet(true)) {
            onCancelRequested();
        }
    }

    public boolean isFaulted() {
        return mIsCompleted && mThrowable != null;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public Throwable getThrowable() {
        return mIsCompleted ? mThrowable : null;
    }

    /**
     * Returns null before completion; after completion it rethrows the captured error, so a
     * faulted worker never yields a result.
     */
    public Result getResult() throws Throwable {
        Result result = null;
        if (mIsCompleted) {
            if (mThrowable != null)
                throw mThrowable;
            result = mResult;
        }
        return result;
    }

    protected final void publishProgress(Progress... values) {
        // Copied to a local because the task field is cleared on completion; after that, progress
        // calls are dropped.
        MyAsyncTask asyncTask = mAsyncTask;
        if (asyncTask != null) {
            asyncTask.publishProgressFromBackgroundWorker(values);
        }
    }

    private class MyAsyncTask extends AsyncTask<Params, Progress, Result> {

        @Override
        protected Result doInBackground(Params... params) {
            try {
                // The value is kept in mResult and the task returns null, so the Result argument
                // of onPostExecute goes unused.
                mResult = BackgroundWorker.this.doInBackground(params);
            } catch (Throwable ex) {
                mThrowable = ex;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            mIsCompleted = true;
            // Clears the field only if it still points at this task, so a newer task started by
            // executeOnExecutor keeps its reference.
            if (mAsyncTask == this)
                mAsyncTask = null;
            BackgroundWorker.this.onPostExecute();
        }

        @Override
        protected void onPostExecute(Result result) {
            mIsCompleted = true;
            if (mAsyncTask == this)
                mAsyncTask = null;
            BackgroundWorker.this.onPostExecute();
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            super.onProgressUpdate(values);
            BackgroundWorker.this.onProgressUpdate(values);
        }

        private void publishProgressFromBackgroundWorker(Progress... values) {
            publishProgress(values);
        }
    }
}
