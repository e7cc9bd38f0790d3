/*
 * Base for background jobs: call runs doWork and reports start, error and completion to an
 * optional TaskListener. run wraps call so a thread pool can take the task as a Runnable.
 */
package com.valbedor.facekey.other;

import java.util.concurrent.Callable;

public abstract class AbstractTask implements Runnable, Callable {
	public static boolean runDirect = true;
	public boolean completed;
	protected TaskListener listener;

	public AbstractTask(TaskListener listener) {
		this.listener = listener;
	}

	public abstract Object doWork() throws Exception;

	@Override
	public Object call() throws Exception {
		Object responseObject = null;
		try {
			if (this.listener != null) {
				this.listener.onTaskStart(this);
			}
			// When runDirect is false, doWork is skipped and the listener only gets an error
			// callback with a null throwable.
			if (runDirect) {
				responseObject = doWork();
			} else {
				this.listener.onTaskError(this, runDirect, completed, null);
			}
		} catch (Throwable e) {
			if (this.listener != null) {
				this.listener.onTaskError(this, runDirect, completed, e);
			}
			responseObject = null;
			return null;
		}

		if ((this.listener != null) && (runDirect)) {
			this.listener.onTaskComplete(this, responseObject);
		}
		return responseObject;
	}

	@Override
	public void run() {
		try {
			call();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
