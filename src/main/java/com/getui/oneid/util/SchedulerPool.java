/*
 * Supplies one process-wide scheduled executor, created with the class, whose threads are named
 * and log uncaught errors.
 */
package com.getui.oneid.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SchedulerPool {

    private static final SchedulerPool instance = new SchedulerPool();

    private final ScheduledThreadPoolExecutor executor;

    private SchedulerPool() {
        // Core size 1, so tasks run one at a time and a long task delays every later one.
        executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            // Thread 的原子计数，用于生成线程名
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // The counter grows only when a new worker is created, such as after one dies,
                // giving OneID-Schedule-2 and so on.
                final Thread thread = new Thread(r);
                // 线程名称的格式： OneID-Schedule-x
                thread.setName("OneID-Schedule-" + threadCounter.getAndIncrement());
                // 设置 UncaughtExceptionHandler，处理 子线程中的未捕获异常
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    // Exceptions from tasks given to schedule or submit are kept in the returned
                    // future, so this handler sees only throwables that escape the worker thread.
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // 捕获信息，打印 log
                        OneIdLog.error("caught an exception from " + t.getName(), e);
                    }
                });
                OneIdLog.LogHolder.getInstance().logger.d(thread.getName() + " created");
                return thread;
            }
        });
    }

    public static ScheduledThreadPoolExecutor getExecutor() {
        // Every caller shares this one executor.
        return instance.executor;
    }
}
