/*
 * Runs tasks off the calling thread, either at once on one shared cached thread pool or after a
 * delay on a single-thread scheduler created for that call.
 */
package com.dortevex.life.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Async {
	private static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
 
	public static void run(Runnable runnable){
		cachedThreadPool.execute(runnable);
	}
	
    public static void run(Runnable runnable ,int delayMillis){
        ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1);
        scheduled.schedule(runnable,delayMillis, TimeUnit.MILLISECONDS);
        // Shutting down here still lets the already scheduled task run. The scheduler's thread
        // then ends, so no caller has to keep or close the executor.
        scheduled.shutdown();
    }
}
