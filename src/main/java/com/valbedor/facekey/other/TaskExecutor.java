/*
 * Wraps a thread pool that runs submitted AbstractTask instances as Runnables; the Context is only
 * stored.
 */
package com.valbedor.facekey.other;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	/**
	 * The 5 is the priority queue's initial capacity, not a limit. The queue grows with demand, so
	 * the pool never adds threads beyond its three core ones.
	 */
	private BlockingQueue taskQueue = new PriorityBlockingQueue(5);

	private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 3L,
			TimeUnit.SECONDS, this.taskQueue,
			new ThreadPoolExecutor.DiscardOldestPolicy());
	protected Context context;

	public TaskExecutor(Context context) {
		this.context = context;
	}

	public void submit(AbstractTask task) {
		this.executor.execute(task);
	}
}
