package com.valbedor.facekey.other;

/**
 * Told by an AbstractTask when it starts, fails or completes.
 */
public interface TaskListener {
	void onTaskStart(AbstractTask task);

	void onTaskError(AbstractTask task, boolean runDirect, boolean completed, Throwable e);

	void onTaskComplete(AbstractTask task, Object result);
}
