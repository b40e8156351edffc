/*
 * Runs tasks on a shared cached thread pool, which reuses idle threads and adds new ones as
 * needed.
 */
package com.galrodex.raldevel.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在主线程之外执行耗时任务（如支付宝支付）
 */
public class RaldeVelEngine {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	public static void post(Runnable runnable) {
		sExecutor.execute(runnable);
	}
}
