/*
 * Task-engine entry point for the analyze schedule: it takes the shared AnalyticsTask lock,
 * blocking while a training or earlier analyze run holds it, then runs executeTask(false), which
 * releases the lock when done.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

public class AnomalyDetectionMLScheduleTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        try {

            LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection ML schedule called");


            AnalyticsTask analyticstask = AnalyticsTask.getInstance();
            if (analyticstask.lockCheck()) {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection ML schedule started");
                analyticstask.executeTask(false);

            }
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detection ML schedule ended");

        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in AnomalyDetectionMLSchedule Task, StackTrace : " + LogWriter.getStackTrace(e));
            // The caught exception is only logged; the thrown TaskExecutionException carries no
            // cause.
            throw new TaskExecutionException();
        }
    }

    /**
     * Does nothing, so a pass that is running can't be stopped through this call.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
