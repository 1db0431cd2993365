/*
 * Runs one scheduled anomaly-detection pass over the rows of FwAnomalyDetectionReports, one
 * MLThread per due report, while holding a ReentrantLock owned by the shared instance. A scheduler
 * thread first calls lockCheck, which blocks until it owns the lock, then executeTask, which
 * releases it in finally. Analyze runs repeat execute until the oldest last-analyze and last-train
 * times are current, while training runs call it once. Each execute call queries the due reports,
 * submits them to an MLThreadPool, then polls until the pool terminates and until AnomalyDumper
 * reports its dump done.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.anomalydetection.db.DBOperations;
import com.calvodex.ads.fw.anomalydetection.dumper.AnomalyDumper;
import com.calvodex.ads.fw.anomalydetection.ml.MLThread;
import com.calvodex.ads.fw.anomalydetection.ml.MLThreadPool;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/*
 * ML run will syncronize by lock of AnalyticsTask class. execute method in AnalyticsTask will perform the following task
 * 1. Execute Modules for each report, MLThread(train/analyze, data fetcher, data parser, feature extraction, model execution)
 * 2. wait till last analyze/train completion based on current time before releasing the lock
 */

public class AnalyticsTask {

    /**
     * Keeps analyze and training runs from overlapping. It is locked in lockCheck and unlocked in
     * executeTask's finally, so both calls must happen on the same thread, or unlock throws
     * IllegalMonitorStateException.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * volatile lets the double-checked getInstance publish a fully built instance to threads that
     * skip the synchronized block, and the second null check stops two threads from creating two
     * instances.
     */
    private static volatile AnalyticsTask instance = null;

    private static int analyzeHours;
    private static int trainFrom;
    private static int trainTo;
    private static int fetchSize;

    /**
     * Reset to false at the start of each execute call and set to true once the ML pool wait ends,
     * before the wait on AnomalyDumper.
     */
    public boolean isMLCompleted = false;

    /**
     * Totals for the current run, zeroed in executeTask, grown through updateanalyzeEventsCount
     * and updatetrainEventsCount, and logged when the run ends.
     */
    private long analyzeEventsCount = 0;
    private long trainEventsCount = 0;


    /**
     * Report ids left out of the last-time queries in executeTask's completion check. execute
     * replaces it with an empty list on every pass, so only ids added during the latest pass
     * count.
     */
    private List<Integer> excludeReports = new ArrayList<Integer>();

    static {
        // Read once at class load. A missing key falls back to 1 analyze hour, 7 for both
        // TRAIN_FROM and TRAIN_UPTO, and a fetch size of 5000, while a present but non-numeric
        // value makes parseInt throw and class initialisation fail.
        Map<String, Object> mlParams = GeneralUtil.getSysParams(new String[]{"ANALYZE_HOURS", "TRAIN_FROM", "TRAIN_UPTO", "MAX_FETCH_SIZE"});
        analyzeHours = Integer.parseInt(mlParams.getOrDefault("ANALYZE_HOURS", 1).toString());
        trainFrom = Integer.parseInt(mlParams.getOrDefault("TRAIN_FROM", 7).toString());
        trainTo = Integer.parseInt(mlParams.getOrDefault("TRAIN_UPTO", 7).toString());
        fetchSize = Integer.parseInt(mlParams.getOrDefault("MAX_FETCH_SIZE", 5000).toString());
    }

    public static AnalyticsTask getInstance() {
        if (instance == null) {
            //To make thread safe
            synchronized (AnalyticsTask.class) {
                //check again as multiple threads
                //can reach above step
                if (instance == null) {
                    instance = new AnalyticsTask();
                }
            }
        }
        return instance;
    }

    public static int getAnalyzeHours() {
        return analyzeHours;
    }

    public static int getTrainFrom() {
        return trainFrom;
    }

    public static int getTrainTo() {
        return trainTo;
    }

    public static int getMaxFetchSize() {
        return fetchSize;
    }

    /**
     * Blocks until the calling thread owns the run lock and always returns true, so a caller's if
     * on the result never skips its body.
     */
    public boolean lockCheck() {
        LogWriter.ANOMALY_DETECTION_LOGGER.severe("Inside AnalyticsTask LockCheck");
        synchronized (AnalyticsTask.class) {
            lock.lock();
        }
        LogWriter.ANOMALY_DETECTION_LOGGER.severe("Outside AnalyticsTask LockCheck");
        return true;
    }

    /**
     * Called only from executeTask's finally, by the thread that took the lock in lockCheck.
     */
    private void lockRelease() {
        LogWriter.ANOMALY_DETECTION_LOGGER.severe("AnalyticsTask lock going to release");
        lock.unlock();
        LogWriter.ANOMALY_DETECTION_LOGGER.severe("AnalyticsTask lock released");
    }

    private boolean isLocked() {
        return lock.isLocked();
    }

    /**
     * Runs one schedule while owning the lock and releases it in finally, even when execute or the
     * completion checks throw. When isTrainingSchedule is true, execute runs once; otherwise it
     * loops until the check below is met.
     */
    public void executeTask(boolean isTrainingSchedule) {

        long startTime = 0;
        try {
            analyzeEventsCount = 0;
            trainEventsCount = 0;
            startTime = System.currentTimeMillis();
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Schedule Start time : " + GeneralUtil.millisToTime(startTime));

            while (true) {
                execute(isTrainingSchedule);
                if (isTrainingSchedule) {
                    break;
                }
                // If a util call failed, it returns an object without Min, so getLong throws,
                // which lands in the catch and ends the run.
                long lastAnalyze = AnalyticsUtil.getLastAnalyzetime(excludeReports).getLong("Min");
                long lastTrain = AnalyticsUtil.getLastTraintime(excludeReports).getLong("Min");

                LogWriter.ANOMALY_DETECTION_LOGGER.info("Checking wheather analyze and Trainig completed till current time. LastAnalyzeTime:" + GeneralUtil.millisToTime(lastAnalyze) + " LastTrainTime:" + GeneralUtil.millisToTime(lastTrain) + " currentTime:" + GeneralUtil.millisToTime(System.currentTimeMillis()));

                // Example: with analyzeHours 1, lastAnalyze 10:00 and now 11:30, 11:00 <= 11:30,
                // so analysis is behind and execute runs again. A lastAnalyze of -1 means no
                // non-excluded row had a set analyze time, so the training check decides instead.
                if (lastAnalyze != -1 && lastAnalyze + analyzeHours * DateTimeUtil.HOUR_IN_MILLI_SECONDS <= System.currentTimeMillis()) {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze Not completed till the current time: " + GeneralUtil.millisToTime(lastAnalyze));
                } else if (lastTrain == -1L || lastTrain >= DateTimeUtil.floorRoundOfDay(System.currentTimeMillis())) {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze and Training completed till the current time");
                    break;
                } else {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Trining Not completed till the current day : " + GeneralUtil.millisToTime(lastTrain));
                }
            }
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Exception in AnalyticsTask, lockStatus -> " + isLocked());
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception StackTrace : " + LogWriter.getStackTrace(e));
        } finally {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Finally block - AnalyticsTask before release, lockStatus -> " + isLocked());
            lockRelease();
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Finally block - AnalyticsTask after release, lockStatus -> " + isLocked());
        }

        long endTime = System.currentTimeMillis();
        LogWriter.ANOMALY_DETECTION_LOGGER.info("Schedule End time : " + GeneralUtil.millisToTime(endTime));
        LogWriter.ANOMALY_DETECTION_LOGGER.info("Total time taken : " + (endTime - startTime) + " ms");
        LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze Events count of schedule : " + analyzeEventsCount);
        LogWriter.ANOMALY_DETECTION_LOGGER.info("trained Events count of schedule : " + trainEventsCount);
    }


    public void updateanalyzeEventsCount(long eventsCount) {
        analyzeEventsCount += eventsCount;
    }

    public void updatetrainEventsCount(long eventsCount) {
        trainEventsCount += eventsCount;
    }

    public void addtoExcludeReports(int reportId) {
        excludeReports.add(reportId);
    }

    /**
     * Runs one pass: it selects due reports, runs each through an MLThread, then waits for the
     * pool and then for the dumper. Every exception is logged and swallowed, so executeTask's loop
     * alone decides whether to run again.
     */
    private void execute(boolean isTrainingSchedule) {
        try {

            excludeReports = new ArrayList<Integer>();

            LogWriter.ANOMALY_DETECTION_LOGGER.info(" execute method Called");
            isMLCompleted = false;
            Criteria crit = null;
            // Analyze runs pick rows analyzed before the start of the current hour or trained
            // before floorRoundOfDay of now. For example, at 11:30 a row last analyzed at 10:00
            // qualifies and one at 11:00 doesn't. Training runs leave crit null, so no filter is
            // set.
            if (!isTrainingSchedule) {
                crit = new Criteria(Column.getColumn("FwAnomalyDetectionReports", "LAST_ANALYZE_TIME"), DateTimeUtil.floorRoundOfHour(System.currentTimeMillis()), QueryConstants.LESS_THAN);
                crit = crit.or(new Criteria(Column.getColumn("FwAnomalyDetectionReports", "LAST_TRAIN_TIME"), DateTimeUtil.floorRoundOfDay(System.currentTimeMillis()), QueryConstants.LESS_THAN));
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionReports"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "*"));
            query.setCriteria(crit);

            List<Map<String, Object>> reportsList = DBOperations.queryDataAsList(query);
            if (!reportsList.isEmpty()) {

                MLThreadPool mlThreadPool = new MLThreadPool(10);

                AnomalyDumper.initiateQueueMonitoring();

                try {
                    MLThread mlThread;
                    for (Map<String, Object> predefinedReport : reportsList) {
                        mlThread = new MLThread(predefinedReport, isTrainingSchedule);
                        mlThreadPool.runTask(mlThread);
                    }
                    // shutDown comes after every task is submitted, so isTerminated turns true
                    // only once all of them have finished, and the 3-second poll waits for that.
                    // An interrupt is logged and the wait goes on.
                    mlThreadPool.shutDown();
                    // To ensure all the mlThread running or scheduled tasks are done
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for mlThreadPool started");
                    while (!mlThreadPool.isTerminated()) {
                        try {
                            Thread.sleep(3000);
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for mlThreadPool");
                        } catch (InterruptedException e) {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("mlThreadPool InterruptedException");
                        }
                    }
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for mlThreadPool completed");
                } catch (Exception e) {
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in MLThread Module, StackTrace : " + LogWriter.getStackTrace(e));
                }

                // Set even when the pool section threw, so the dumper wait below still runs.
                isMLCompleted = true;
                try {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for Anomaly Dumper module started");
                    // Polls every 3 seconds with no timeout, so the pass blocks until
                    // checkDumpStatus returns true.
                    while (!AnomalyDumper.checkDumpStatus()) {
                        LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for Anomaly Dumper module");
                        Thread.sleep(3000);
                    }
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Waiting for Anomaly Dumper module completed");
                } catch (Exception e) {
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Anomlay Dumping module, StackTrace : " + LogWriter.getStackTrace(e));
                }
            } else {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Future analyze time for all reports");
            }

        } catch (Exception ex) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Execution of AnlayticsTask, StackTrace : " + LogWriter.getStackTrace(ex));
        }
    }

}
