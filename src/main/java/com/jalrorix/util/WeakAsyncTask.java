package com.jalrorix.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its target weakly: the work and its updates reach the target only while
 * it is still there, so a task does not keep a finished screen alive.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, Target> extends AsyncTask<Params, Progress, Result> {
    private final WeakReference<Target> target;

    public WeakAsyncTask(Target target) {
        this.target = new WeakReference<>(target);
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Target target = this.target.get();
        return target == null ? null : doInBackground(target, params);
    }

    protected abstract Result doInBackground(Target target, Params... params);

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values) {
        Target target = this.target.get();
        if (target != null) {
            onProgressUpdate(target, values);
        }
    }

    protected void onProgressUpdate(Target target, Progress... values) {
    }

    @Override
    protected final void onPostExecute(Result result) {
        Target target = this.target.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    protected void onPostExecute(Target target, Result result) {
    }
}
