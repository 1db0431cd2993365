/*
 * Task-engine entry point for the training schedule: it waits for the shared AnalyticsTask lock,
 * then runs executeTask(true), which makes a single pass with no report filter and releases the
 * lock.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

public class TrainingTask implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        try {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection Training schedule called");

            AnalyticsTask analyticstask = AnalyticsTask.getInstance();

            // lockCheck blocks rather than failing, so this branch is always taken once the lock
            // is held.
            if (analyticstask.lockCheck()) {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection Training schedule started");
                analyticstask.executeTask(true);
            }

            LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection Training schedule ended");
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Training Task, StackTrace : " + LogWriter.getStackTrace(e));
            throw new TaskExecutionException();
        }
    }

    /**
     * Empty, so stopping the task doesn't interrupt a pass in progress.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
