/*
 * Wraps a fixed-size executor so callers can hand off background tasks, read the backlog and stop
 * the pool. Under the instance lock, runTask installs a rejection handler that re-queues refused
 * tasks and refuses them for good only once the pool is shut down. Submission failures are logged
 * and never thrown. After shutDown, isTerminated reports whether the executor has finished.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class MLThreadPool {

    private ExecutorService executorService;

    public MLThreadPool(int threadCount) {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("API called: MLThreadPool.MLThreadPool(" + threadCount + ")");
        // The ThreadPoolExecutor casts in runTask and getQueueSize rely on
        // Executors.newFixedThreadPool returning that type.
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    public synchronized void runTask(Runnable task) {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("API called: MLThreadPool.runTask()");
        try {
            // Rejected tasks are put back into the queue, blocking the caller until there is room
            ((ThreadPoolExecutor) executorService).setRejectedExecutionHandler((r, executor) -> {
                try {
                    // A pool that is shut down runs nothing more, so the task is refused.
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("MLThreadPool is shut down");
                    }
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe(LogWriter.getStackTrace(e));
                }
            });
            // A RejectedExecutionException raised by the handler, as after shutDown, surfaces here
            // and is only logged, so the caller gets no signal that the task was refused.
            executorService.execute(task);
        } catch (Exception ex) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe(LogWriter.getStackTrace(ex));
        }
    }

    public synchronized int getQueueSize() {

        LogWriter.ANOMALY_DETECTION_LOGGER.info("API called: MLThreadPool.getQueueSize()");

        // Counts only tasks still waiting, not those already running on a worker.
        return ((ThreadPoolExecutor) executorService).getQueue().size();
    }

    public void shutDown() {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("API called: MLThreadPool.shutDown()");
        executorService.shutdown();
    }

    public boolean isTerminated() {
        try {
            return executorService.isTerminated();
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe(LogWriter.getStackTrace(e));
        }
        // A failure while reading the state is reported as terminated.
        return true;
    }
}
