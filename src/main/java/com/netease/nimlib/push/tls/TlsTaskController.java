/*
 * Runs probe tasks on a small thread pool and skips tasks that have gone stale. New tasks fill two
 * core threads first, then a queue of two, then extra threads up to four. When all four threads
 * are busy and the queue is full, the oldest queued task is discarded to make room for the
 * incoming one. Each task is wrapped so that, when a worker picks it up, it is skipped if it
 * waited longer than the maximum delay or if the network type differs from the one recorded at
 * scheduling.
 */
package com.netease.nimlib.push.tls;

import android.os.SystemClock;

import com.netease.nimlib.NimCore;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.util.NetworkTypes;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TlsTaskController {

    /**
     * Sixty seconds in milliseconds; a task older than this when a worker picks it up is skipped.
     */
    private static final int MAX_DELAY = 60_000;
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 4;
    private static final int BACKLOG = 2;

    /**
     * 提供任务最大延迟与当前网络类型
     */
    private static class DefaultTaskTiming implements TaskTiming {
        @Override
        public int getNetworkType() {
            return NetworkTypes.getNetworkType(NimCore.getContext());
        }

        @Override
        public long getMaxDelayMillis() {
            return MAX_DELAY;
        }
    }

    /**
     * Package-private seam, paired with the package-private constructor, for supplying another
     * delay limit and network lookup.
     */
    interface TaskTiming {
        long getMaxDelayMillis();

        int getNetworkType();
    }

    /**
     * 设置线程池名称
     */
    private static class TlsThreadFactory implements ThreadFactory {
        /**
         * Starts at 1, so threads are named TlsProbe#1, TlsProbe#2 and so on.
         */
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TlsProbe#" + threadCount.getAndIncrement());
            try {
                thread.setPriority(Thread.NORM_PRIORITY);
            } catch (Throwable e) {
                NimLogger.e("TlsTaskController", "set tls probe thread priority failed", e);
            }
            return thread;
        }
    }

    private final TaskTiming timing;
    private final ExecutorService executor;

    public TlsTaskController() {
        this(createExecutor(), new DefaultTaskTiming());
    }

    TlsTaskController(ExecutorService executor, TaskTiming timing) {
        this.executor = executor;
        this.timing = timing;
    }

    /**
     * A null task is logged and dropped. With the default executor, a task submitted after
     * shutdown goes to the rejection handler, which logs and drops it.
     */
    public void schedule(TlsScheduledTask task) {
        if (task == null) {
            NimLogger.e("TlsTaskController", "skip schedule tls probe as task is null");
            return;
        }
        executor.execute(new ProbeRunnable(task, timing));
    }

    private static ExecutorService createExecutor() {
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                30,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(BACKLOG),
                new TlsThreadFactory(),
                (r, pool) -> {
                    // After shutdown the incoming task is simply dropped. Otherwise one queued
                    // task is polled out, which may be null if the workers drained the queue
                    // meanwhile, and the incoming task is submitted again. If the pool is still
                    // saturated, that second submission lands in this handler again. An exception
                    // from the second submission is logged and not thrown to the scheduling
                    // caller.
                    if (pool.isShutdown()) {
                        NimLogger.e("TlsTaskController", "drop tls probe as scheduler is shutdown: " + r);
                        return;
                    }
                    // The queue is FIFO, so the polled task is the longest-waiting one. With a
                    // queue of [A, B] and incoming C, the queue becomes [B, C].
                    Runnable dropped = pool.getQueue().poll();
                    NimLogger.e("TlsTaskController", "drop oldest queued tls probe: " + dropped + ", incoming=" + r);
                    try {
                        pool.execute(r);
                    } catch (Throwable e) {
                        NimLogger.e("TlsTaskController", "resubmit tls probe failed after dropping oldest", e);
                    }
                });
        // Lets core threads exit after 30 idle seconds as well, so the pool holds no threads when
        // no probes run.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Already queued tasks still run, while later submissions are rejected.
     */
    public void shutdown() {
        try {
            executor.shutdown();
        } catch (Throwable e) {
            NimLogger.e("TlsTaskController", "Exception in shutdown", e);
        }
    }

    private static class ProbeRunnable implements Runnable {

        private final TlsScheduledTask task;
        private final TaskTiming timing;

        private ProbeRunnable(TlsScheduledTask task, TaskTiming timing) {
            this.task = task;
            this.timing = timing;
        }

        @Override
        public void run() {
            try {
                // 任务等待过久或网络类型已变化时跳过
                long now = SystemClock.elapsedRealtime();
                // Time spent waiting in the queue counts toward the delay. A task scheduled at
                // 10000 and started at 75000 has a delay of 65000, which exceeds 60000, so it is
                // skipped.
                long maxDelay = timing.getMaxDelayMillis();
                long delay = now - task.getScheduledTime();
                if (delay > maxDelay) {
                    NimLogger.e("TlsTaskController", "Skipping " + task + " due to excessive delay: " + now + " - " + task.getScheduledTime() + " > " + maxDelay);
                    return;
                }
                int taskNetwork = task.getNetworkType();
                int currentNetwork = timing.getNetworkType();
                // A task recorded on one network type is dropped rather than probed on a different
                // one.
                if (currentNetwork != taskNetwork) {
                    NimLogger.e("TlsTaskController", "Skipping " + task + " due to network type changed: " + taskNetwork + " -> " + currentNetwork);
                    return;
                }
                task.execute();
            } catch (Throwable e) {
                NimLogger.e("TlsTaskController", "Exception in scheduleTask", e);
            }
        }

        @Override
        public String toString() {
            return "ProbeRunnable{" +
                    "task=" + task +
                    '}';
        }
    }

}
