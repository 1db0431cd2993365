/*
 * Runs one anomaly-detection pass for a single report. The pass either trains the report's models
 * on a window of events or scores a later window against them. run picks the mode from the
 * report's LAST_TRAIN_TIME and LAST_ANALYZE_TIME. A pair of startTraining or startAnalyze methods
 * then works out the time window, counts the events in it and fetches them page by page. Training
 * pages go to trainAndDelete, and analysis pages go to analyzeAndSave and
 * performBulkAnalyzePerBaseModel, which score events and queue anomalies or count data. After each
 * finished page the matching checkpoint time is written back, and during analysis the count dumper
 * and the inner model id map are shared state that is set up before paging and drained after it.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.datafetcher.AnalyticsTask;
import com.calvodex.ads.fw.anomalydetection.datafetcher.AnalyticsUtil;
import com.calvodex.ads.fw.anomalydetection.dumper.AnomalyDumper;
import com.calvodex.ads.fw.anomalydetection.dumper.CountDataDumper;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionReport;
import com.calvodex.ads.fw.anomalydetection.starter.ReportCollectionManager;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Each instance handles one report for one run. Its fields hold that report's map and, during
 * analysis, the dumper and inner model ids gathered across pages.
 */
public class MLThread implements Runnable
{

    /**
     * Report settings are read by key (LAST_TRAIN_TIME, LAST_ANALYZE_TIME, REPORT_ID and
     * QUERY_PARAMS), each parsed from its toString. Checkpoints are written through
     * AnalyticsUtil.updateTime, never into this map, so its times stay as they were at
     * construction for the whole run.
     */
    private final Map<String, Object> predefinedReport;
    /**
     * True when the run comes from the training schedule. It forces training and makes retraining
     * run up to the current floored hour instead of the last analyze time.
     */
    private final boolean isTrainingSchedule;
    /**
     * Inner model ids that produced count-based anomalies during analysis, each with the frequency
     * derived from its model's priority. It collects across all pages of a window, putIfAbsent
     * keeps the first frequency per id, and createInnerModelIds reads it only after the count
     * dumper has finished.
     */
    private final Map<String, Long> innerMdlIdsMap = new HashMap<>();
    /**
     * Count dumper for the current analysis window. It is created in startAnalyze before the first
     * page and fed by performBulkAnalyzePerBaseModel; training never creates or uses it.
     */
    private CountDataDumper countDumperInstance;

    /**
     * Stores the report map as given; this class reads it but never writes to it.
     */
    public MLThread(Map<String, Object> predefinedReport, boolean isTrainingSchedule)
    {
        this.predefinedReport = predefinedReport;
        this.isTrainingSchedule = isTrainingSchedule;
    }

    @Override
    public void run()
    {
        // Both checkpoints must hold numeric text, and -1 means the step has never run. A missing
        // key or a bad value throws out of run before either branch begins, since nothing here
        // catches it.
        long lastTrain = Long.parseLong(this.predefinedReport.get("LAST_TRAIN_TIME").toString());
        long lastAnalyze = Long.parseLong(this.predefinedReport.get("LAST_ANALYZE_TIME").toString());
        long startTime = System.nanoTime();
        String operation;

        // Training runs if the schedule asks for it, if the report has never been trained, or if
        // it has been analyzed and its last training falls before the day-floored last analyze
        // time. Example: LAST_TRAIN_TIME -1 always trains, while a set LAST_TRAIN_TIME with
        // LAST_ANALYZE_TIME -1 and no schedule flag always analyzes. Only one of the two
        // operations runs per call.
        if (isTrainingSchedule || lastTrain == -1 || (lastAnalyze != -1 && lastTrain < DateTimeUtil.floorRoundOfDay(lastAnalyze)))
        {
            operation = "Training";
            LogWriter.ANOMALY_DETECTION_LOGGER.info("going to start : " + operation + " for report : " + predefinedReport.toString());
            startTraining(predefinedReport, isTrainingSchedule);
        }
        else
        {
            operation = "Analyze";
            LogWriter.ANOMALY_DETECTION_LOGGER.info("going to start : " + operation + " for report : " + predefinedReport.toString());
            startAnalyze(predefinedReport);
        }

        // Elapsed time covers whichever branch ran, including branches that returned early, and is
        // logged in nanoseconds.
        LogWriter.ANOMALY_DETECTION_LOGGER.info(operation + " took : " + (System.nanoTime() - startTime) + " ns");
    }

    /**
     * Works out the analysis window and hands it to the four-argument startAnalyze. Any exception,
     * including a parse error on a checkpoint, is logged and swallowed here.
     */
    private void startAnalyze(Map<String, Object> predefinedReport)
    {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for analyze started");
        try
        {
            long startTime = Long.parseLong(predefinedReport.get("LAST_ANALYZE_TIME").toString());
            // Before the first analysis, the window starts where training stopped. run only
            // reaches this branch with LAST_TRAIN_TIME set, so the fallback is a real time, not
            // -1.
            if (startTime == -1)
            {
                startTime = Long.parseLong(predefinedReport.get("LAST_TRAIN_TIME").toString());
            }
            // The window spans getAnalyzeHours hours from its start, and its end is then floored
            // by floorRoundOfHour. If flooring lands the end back on the start, the next method
            // treats the window as empty and returns.
            int noOfHours = AnalyticsTask.getAnalyzeHours();
            long endTime = startTime + noOfHours * DateTimeUtil.HOUR_IN_MILLI_SECONDS;
            endTime = DateTimeUtil.floorRoundOfHour(endTime);
            startAnalyze(predefinedReport, startTime, endTime);
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for analyze ended");
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in startAnalyze, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Analyzes the events that the anomaly detection implementation finds between startTime and
     * endTime, and moves LAST_ANALYZE_TIME forward as each page finishes.
     */
    private void startAnalyze(Map<String, Object> predefinedReport, long startTime, long endTime)
    {
        try
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetch data for Analyze StartTime:" + GeneralUtil.millisToTime(startTime) + " EndTime:" + GeneralUtil.millisToTime(endTime));
            // An empty window, or one that ends in the future, returns without touching
            // LAST_ANALYZE_TIME. The checkpoint is left for a later run.
            if (startTime == endTime)
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze start and end time are equal");
                return;
            }
            else if (endTime > System.currentTimeMillis())
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze end time is in future...");
                return;
            }
            // REPORT_ID and QUERY_PARAMS are parsed only after the window checks, so a bad value
            // surfaces only for a non-empty past window, and it lands in the outer catch.
            Integer reportId = Integer.parseInt(predefinedReport.get("REPORT_ID").toString());
            JSONObject queryParams = new JSONObject(predefinedReport.get("QUERY_PARAMS").toString());
            AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();

            int eventsCount = anomalyDetectionInterface.fetchEventsCount(startTime, endTime, queryParams, "Analyze");
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Total events count : " + eventsCount);

            // A count of -1 marks the fetch as failed: the report is put on the exclude list and
            // the checkpoint stays put. Other negative counts match no branch below and change
            // nothing.
            if (eventsCount == -1)
            {
                AnalyticsTask.getInstance().addtoExcludeReports(reportId);
                return;
            }

            if (eventsCount > 0)
            {
                // A fresh dumper is made for each window. Queue monitoring must start before
                // paging, because performBulkAnalyzePerBaseModel adds count data to it from the
                // first page on.
                countDumperInstance = new CountDataDumper();
                countDumperInstance.initiateQueueMonitoring();

                int from = 0;
                int count = eventsCount;
                try
                {
                    // Pages are taken by offset in chunks of at most getMaxFetchSize. Example:
                    // 2500 events with a maximum of 1000 fetch 1000 at offset 0, 1000 at offset
                    // 1000, then 500 at offset 2000, after which count reaches 0 and the loop
                    // ends.
                    while (count > 0)
                    {
                        int fetchCnt;
                        if (count > AnalyticsTask.getMaxFetchSize())
                        {
                            fetchCnt = AnalyticsTask.getMaxFetchSize();
                        }
                        else
                        {
                            fetchCnt = count;
                        }
                        List<Event> eventsList = anomalyDetectionInterface.fetchEvents(startTime, endTime, from, fetchCnt, queryParams, "Analyze");

                        try
                        {
                            // Intermediate checkpoints use the last event's TIME_FIELD, which must
                            // be a numeric String. On the final page, where count - fetchCnt is 0
                            // or less, the checkpoint jumps to endTime, so the whole window is
                            // marked done.
                            long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size() - 1).get(MLConstants.TIME_FIELD));
                            if (count - fetchCnt <= 0)
                            {
                                lasteventtime = endTime;
                            }
                            // The checkpoint and the event counters advance only after the page
                            // has been analyzed. If analyzeAndSave throws, none of them move for
                            // this page.
                            analyzeAndSave(eventsList, ReportCollectionManager.getCollectionManager().getReportObject(reportId));
                            AnalyticsUtil.updateTime(reportId, "LAST_ANALYZE_TIME", lasteventtime);
                            MLUtil.updateSubcategoryEventCount(reportId, false, eventsList.size(), true);
                            AnalyticsTask.getInstance().updateanalyzeEventsCount(eventsList.size());
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for analyze " + eventsList.size() + " events");
                        }
                        catch (ArrayIndexOutOfBoundsException aIE)
                        {
                            // An ArrayIndexOutOfBoundsException from this page is only logged. The
                            // page's checkpoint and counters are skipped, and paging continues at
                            // the next offset.
                            LogWriter.ANOMALY_DETECTION_LOGGER.log(Level.SEVERE, "Exception due to fetchEvents response zero events, Message: {0}", aIE.getMessage());
                        }
                        count -= fetchCnt;
                        from += fetchCnt;
                    }
                }
                catch (Exception e)
                {
                    // A failed page ends paging and keeps its checkpoint. The report sits out the
                    // rest of this schedule's passes, and the count data dumped so far is still
                    // handed on below.
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while analyzing a page, StackTrace : " + LogWriter.getStackTrace(e));
                    AnalyticsTask.getInstance().addtoExcludeReports(reportId);
                }

                // After the last page, or a failed one, the dumper learns no more rows come. The loop
                // then polls every 3 s until it has finished dumping. Inner model ids, copying
                // count anomalies and deleting count data all depend on that completed dump, so
                // they must stay in this order.
                countDumperInstance.setMlThreadRunstatus(false);

                LogWriter.ANOMALY_DETECTION_LOGGER.fine("Waiting for Count Dumper started");
                while (!countDumperInstance.checkDumpStatus())
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.fine("Waiting for Count Dumper module");
                    Thread.sleep(3000);
                }
                LogWriter.ANOMALY_DETECTION_LOGGER.fine("Waiting for Count Dumper module");

                countDumperInstance.createInnerModelIds(innerMdlIdsMap);

                // The frequency list comes from the hour of day of the window end. The same list
                // scopes both the anomaly copy and the removal of inner model ids, so both act on
                // the same frequencies.
                List<Long> frequencyList = GeneralUtil.hourToFrequencyList(DateTimeUtil.hourOfDay(endTime));
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Dump count anomalies");
                countDumperInstance.copyCountAnomalies(reportId, frequencyList);
                LogWriter.ANOMALY_DETECTION_LOGGER.info("delete count data");
                countDumperInstance.deleteCountData(reportId);
                LogWriter.ANOMALY_DETECTION_LOGGER.info("delete inner model -> frequency map");
                countDumperInstance.deleteInnerModelIds(reportId, frequencyList);
            }
            // A window with no events is marked done at once by moving LAST_ANALYZE_TIME to
            // endTime.
            if (eventsCount == 0)
            {
                AnalyticsUtil.updateTime(reportId, "LAST_ANALYZE_TIME", endTime);
            }

        }
        catch (Exception e)
        {
            // Errors outside paging, such as a failed count fetch, a bad REPORT_ID or
            // QUERY_PARAMS, a dumper step or an interrupted wait, are only logged, and the report
            // is not excluded here.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Event Fetching for Analyze, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Chooses the training window from the report's checkpoints and calls the four-argument
     * startTraining. rawData is true only for the first training.
     */
    private void startTraining(Map<String, Object> predefinedReport, boolean isTrainingSchedule)
    {
        try
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for training started");
            long lastanalyzeTime = Long.parseLong(predefinedReport.get("LAST_ANALYZE_TIME").toString());
            long lastTrainTime = Long.parseLong(predefinedReport.get("LAST_TRAIN_TIME").toString());
            // First training window example: trainFrom 30 and trainTo 28, with the current hour
            // floored, cover from 30 days ago up to 2 days ago.
            if (lastTrainTime == -1)
            {
                int trainFrom = AnalyticsTask.getTrainFrom();
                int trainUpto = AnalyticsTask.getTrainTo();
                long endTime = System.currentTimeMillis();
                endTime = DateTimeUtil.floorRoundOfHour(endTime);
                long startTime = endTime - trainFrom * DateTimeUtil.ONE_DAY_IN_MILLI_SECONDS;
                endTime = startTime + trainUpto * DateTimeUtil.ONE_DAY_IN_MILLI_SECONDS;
                startTraining(predefinedReport, startTime, endTime, true);
            }
            else
            {
                // Later training starts at LAST_TRAIN_TIME. A scheduled run trains up to the
                // current floored hour. A run started by run's stale-training check trains only up
                // to LAST_ANALYZE_TIME, which that check guarantees is not -1.
                long endTime;
                if (isTrainingSchedule)
                {
                    endTime = System.currentTimeMillis();
                    endTime = DateTimeUtil.floorRoundOfHour(endTime);
                }
                else
                {
                    endTime = lastanalyzeTime;
                }
                startTraining(predefinedReport, lastTrainTime, endTime, false);
            }
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for training ended");
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in startTraining, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Trains on the events between startTime and endTime page by page, moving LAST_TRAIN_TIME
     * forward after each trained page and raising the training count once the window is done.
     * rawData selects the fetch label, Training or ReTraining, and is passed on to the subcategory
     * event count.
     */
    private void startTraining(Map<String, Object> predefinedReport, long startTime, long endTime, boolean rawData)
    {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetch data for Training StartTime:" + GeneralUtil.millisToTime(startTime) + " EndTime:" + GeneralUtil.millisToTime(endTime));

        try
        {
            // These are the same guards as in analysis: an empty or future-ending window returns
            // without moving LAST_TRAIN_TIME or the training count.
            if (startTime == endTime)
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Train start and end time are equal");
                return;
            }
            else if (endTime > System.currentTimeMillis())
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Training end time is in future...");
                return;
            }

            Integer reportId = Integer.parseInt(predefinedReport.get("REPORT_ID").toString());
            JSONObject queryParams = new JSONObject(predefinedReport.get("QUERY_PARAMS").toString());
            AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
            String fetchfor = rawData ? "Training" : "ReTraining";

            int eventsCount = anomalyDetectionInterface.fetchEventsCount(startTime, endTime, queryParams, fetchfor);
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Total events count : " + eventsCount);
            // A failed count excludes the report and skips the training count update.
            if (eventsCount == -1)
            {
                AnalyticsTask.getInstance().addtoExcludeReports(reportId);
                return;
            }

            if (eventsCount > 0)
            {
                int from = 0;
                int count = eventsCount;
                // Paging works as in analysis. Any exception other than
                // ArrayIndexOutOfBoundsException leaves the loop for the outer catch, and earlier
                // pages keep their checkpoints.
                while (count > 0)
                {
                    int fetchCnt;
                    if (count > AnalyticsTask.getMaxFetchSize())
                    {
                        fetchCnt = AnalyticsTask.getMaxFetchSize();
                    }
                    else
                    {
                        fetchCnt = count;
                    }
                    List<Event> eventsList = anomalyDetectionInterface.fetchEvents(startTime, endTime, from, fetchCnt, queryParams, fetchfor);
                    try
                    {
                        long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size() - 1).get(MLConstants.TIME_FIELD));
                        // As in analysis, the last page sets the checkpoint to endTime rather than
                        // to its last event time.
                        if (count - fetchCnt <= 0)
                        {
                            lasteventtime = endTime;
                        }
                        // The models are trained before LAST_TRAIN_TIME moves, so a failing page
                        // is not recorded as trained.
                        trainAndDelete(eventsList, ReportCollectionManager.getCollectionManager().getReportObject(reportId));
                        AnalyticsUtil.updateTime(reportId, "LAST_TRAIN_TIME", lasteventtime);
                        MLUtil.updateSubcategoryEventCount(reportId, true, eventsList.size(), rawData);
                        AnalyticsTask.getInstance().updatetrainEventsCount(eventsList.size());
                        LogWriter.ANOMALY_DETECTION_LOGGER.info("Fetching data for training " + eventsList.size() + " events");
                    }
                    catch (ArrayIndexOutOfBoundsException aIE)
                    {
                        LogWriter.ANOMALY_DETECTION_LOGGER.log(Level.SEVERE, "Exception due to fetchEvents response zero events, Message: {0}", aIE.getMessage());
                    }
                    count -= fetchCnt;
                    from += fetchCnt;
                }
            }
            if (eventsCount == 0)
            {
                AnalyticsUtil.updateTime(reportId, "LAST_TRAIN_TIME", endTime);
            }
            // Reached after a full window, including an empty one, but not after the early returns
            // above.
            AnalyticsUtil.updateTrainingCount(reportId);
        }
        catch (Exception e)
        {
            // LAST_TRAIN_TIME stays where the last trained page left it, and the report sits out
            // the rest of this schedule's passes.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Event Fetching for Training, StackTrace : " + LogWriter.getStackTrace(e));
            AnalyticsTask.getInstance().addtoExcludeReports(Integer.parseInt(predefinedReport.get("REPORT_ID").toString()));
        }
    }

    /**
     * For each base model of the report, trains a new inner model or updates the existing one with
     * this page of events. RPCA models keep one inner model per entity, found from the event's
     * unique keys. Other algorithms keep one inner model per base model under entity id -1 and
     * type -1. An empty inner model id from DBServerUtil means none exists yet.
     */
    private void trainAndDelete(List<Event> eventList, AnomalyDetectionReport reportObject) throws Exception
    {
        try
        {
            Map<Long, AnomalyDetectionModelObject> baseModelMap = reportObject.getBaseModelMap();
            for (Map.Entry<Long, AnomalyDetectionModelObject> baseModel : baseModelMap.entrySet())
            {
                AnomalyDetectionModelObject anomalydetectionModelObject = baseModel.getValue();
                long baseModelID = anomalydetectionModelObject.getBaseModelID();
                if (anomalydetectionModelObject.getMLAlgorithm() == Model.MLAlgorithm.RPCA)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Train and Delete for RPCA");
                    // Events are grouped by their trimmed key value, which is pooled to an Integer
                    // id so equal strings share one group. The pool is made anew for each base
                    // model here.
                    Map<Integer, List<Event>> eventMap = new ConcurrentHashMap<>();
                    StringPool stringPool = new StringPool();
                    List<Map<String, Object>> uniquekeys = anomalydetectionModelObject.getUniqueKeys();
                    for (Event event : eventList)
                    {
                        JSONObject fieldInfo = MLUtil.getFieldInfo(event, uniquekeys);
                        String fieldValue = fieldInfo.optString("fieldValue", null);
                        String fieldName = fieldInfo.optString("fieldName", null);
                        // Events with none of the model's unique keys are logged and left out of
                        // training for this base model.
                        if (fieldValue == null)
                        {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("Event doesnot have any of Unique keys, UniqueKey:" + uniquekeys.toString() + " Event:" + event.toString());
                            continue;
                        }
                        Integer id = stringPool.get(fieldValue.trim());
                        if (eventMap.get(id) == null)
                        {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("New ENTITY added : " + fieldName + "->" + fieldValue);
                            List<Event> list = new ArrayList<>();
                            eventMap.put(id, list);
                        }
                        eventMap.get(id).add(event);
                    }

                    for (Map.Entry<Integer, List<Event>> set : eventMap.entrySet())
                    {
                        // The group id is turned back through the pool into its key value, which
                        // is used to look up the entity for this report and base model.
                        JSONObject idInfo = DBServerUtil.getIDInfo(stringPool.get(set.getKey()), reportObject.getReportId(), baseModelID);
                        String innerModelID = DBServerUtil.getInnerModelID(baseModelID, idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"));
                        // When no inner model is stored for this entity yet, one is trained on the
                        // group's events and its returned id is stored, so later pages update it
                        // instead.
                        if (innerModelID.equals(""))
                        {
                            innerModelID = anomalydetectionModelObject.train(set.getValue());
                            DBServerUtil.addInnerModelID(baseModelID, idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"), innerModelID);
                        }
                        else
                        {
                            anomalydetectionModelObject.update(set.getValue(), innerModelID);
                        }
                    }
                }
                else
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Train and Delete for MarkovChain");
                    String innerModelID = DBServerUtil.getInnerModelID(baseModelID, -1L, -1);
                    if (innerModelID.equals(""))
                    {
                        innerModelID = anomalydetectionModelObject.train(eventList);
                        DBServerUtil.addInnerModelID(baseModelID, -1L, -1, innerModelID);
                    }
                    else
                    {
                        anomalydetectionModelObject.update(eventList, innerModelID);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Train and Delete, StackTrace : " + LogWriter.getStackTrace(e));
            // Rethrown after logging so the paging loop stops. A failure in a later base model
            // leaves earlier base models already trained on this page.
            throw e;
        }
    }

    /**
     * For each base model, scores this page of events through performBulkAnalyzePerBaseModel. The
     * anomaly type follows the model: RPCA with TIME_EVENT encoding is count based, other RPCA is
     * time based, and every other algorithm stays pattern based with entity id and type -1 and an
     * empty entity name.
     */
    private void analyzeAndSave(List<Event> eventList, AnomalyDetectionReport reportObject) throws Exception
    {
        try
        {
            Map<Long, AnomalyDetectionModelObject> baseModelMap = reportObject.getBaseModelMap();
            Integer reportId = reportObject.getReportId();
            // One pool serves all base models in this call, so a lowercased key value maps to the
            // same id across them.
            StringPool stringPool = new StringPool();
            for (Map.Entry<Long, AnomalyDetectionModelObject> baseModel : baseModelMap.entrySet())
            {
                AnomalyDetectionModelObject anomalydetectionModelObject = baseModel.getValue();
                long baseModelID = anomalydetectionModelObject.getBaseModelID();
                JSONObject reportInfo = reportObject.getReportInfo();
                // Reset for each base model, so entity details from one RPCA model never carry
                // into the next.
                long entityID = -1;
                int entityType = -1;
                int anomalyType = MLConstants.PATTERN_BASED_ANOMALY;
                String entityName = "";
                Model.EncodingScheme encodingScheme = anomalydetectionModelObject.getEncodingScheme();
                if (anomalydetectionModelObject.getMLAlgorithm() == Model.MLAlgorithm.RPCA)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze and Save for RPCA");
                    Map<Integer, List<Event>> eventMap = new ConcurrentHashMap<>();
                    if (encodingScheme == Model.EncodingScheme.TIME_EVENT)
                    {
                        anomalyType = MLConstants.COUNT_BASED_ANOMALY;
                    }
                    else
                    {
                        anomalyType = MLConstants.TIME_BASED_ANOMALY;
                    }
                    for (Event event : eventList)
                    {
                        List<Map<String, Object>> uniquekeys = anomalydetectionModelObject.getUniqueKeys();
                        JSONObject fieldInfo = MLUtil.getFieldInfo(event, uniquekeys);
                        String fieldValue = fieldInfo.optString("fieldValue", null);
                        //Events which does not have entity key will not be processed.
                        if (fieldValue == null)
                        {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("Event doesnot have any of Unique keys, UniqueKey:" + uniquekeys.toString() + " Event:" + event.toString());
                            continue;
                        }
                        // Analysis groups events by the trimmed, lowercased key value. Training groups
                        // by the trimmed value, and entity names are matched ignoring case.
                        Integer id = stringPool.get(fieldValue.trim().toLowerCase());
                        if (eventMap.get(id) == null)
                        {
                            List<Event> list = new ArrayList<>();
                            eventMap.put(id, list);
                        }
                        eventMap.get(id).add(event);
                    }
                    for (Map.Entry<Integer, List<Event>> set : eventMap.entrySet())
                    {
                        // The entity is looked up, as in training, from the trimmed key value of the
                        // group's first event. Every event in the group shares the same value.
                        Event event = set.getValue().get(0);
                        JSONObject fieldInfo = MLUtil.getFieldInfo(event, anomalydetectionModelObject.getUniqueKeys());
                        String fieldValue = fieldInfo.optString("fieldValue", null);
                        JSONObject idInfo = DBServerUtil.getIDInfo(fieldValue.trim(), reportId, baseModelID);
                        entityID = idInfo.getLong("ENTITY_ID");
                        entityType = idInfo.getInt("ENTITY_TYPE");
                        entityName = idInfo.getString("ENTITY_NAME");
                        String innerModelID = DBServerUtil.getInnerModelID(baseModelID, entityID, entityType);
                        performBulkAnalyzePerBaseModel(set.getValue(), innerModelID, anomalydetectionModelObject, anomalyType, reportId, baseModelID, entityID, entityType, entityName, reportInfo);
                    }
                }
                else
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze and Save for MarkovChain");
                    // Non-RPCA models score the whole page against their single inner model,
                    // looked up with entity -1 and type -1 as in training.
                    performBulkAnalyzePerBaseModel(eventList, DBServerUtil.getInnerModelID(baseModelID, entityID, entityType), anomalydetectionModelObject, anomalyType, reportId, baseModelID, entityID, entityType, entityName, reportInfo);
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Analyze and Save, StackTrace : " + LogWriter.getStackTrace(e));
            // Rethrown so startAnalyze stops paging and excludes the report; this page's
            // checkpoint is not written.
            throw e;
        }
    }

    /**
     * Scores one group of events against one inner model and builds a result JSON for each event.
     * For TIME_EVENT models, each anomaly only records its inner model id in innerMdlIdsMap, and
     * every result goes to the count dumper. For other encodings, anomalies go one by one to the
     * anomaly dumper queue.
     */
    private void performBulkAnalyzePerBaseModel(List<Event> eventList, String innerModelID, AnomalyDetectionModelObject anomalydetectionModelObject, int anomalyType, int reportId, long baseModelID, long entityID, int entityType, String entityName, JSONObject reportInfo) throws Exception
    {
        Model.EncodingScheme encodingScheme = anomalydetectionModelObject.getEncodingScheme();
        // Without an inner model the whole group is skipped: nothing is scored or queued,
        // including count data, while the caller still moves LAST_ANALYZE_TIME past these events.
        if (innerModelID.equals(""))
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.fine("Analyzer - Skipping this event and it will be train on next training");
        }
        else
        {
            // bulkAnalyze scores the whole group in one call, and getScore picks the score for
            // event i by position, so scores and events must stay in the same order.
            List<Score> scores = anomalydetectionModelObject.bulkAnalyze(eventList, innerModelID);
            for (int i = 0; i < eventList.size(); i++)
            {
                boolean isAnomaly = false;
                Score score = anomalydetectionModelObject.getScore(scores, i);
                Event event = eventList.get(i);
                // Each result starts from a fresh copy of reportInfo, made by reparsing its text,
                // so per-event fields never leak into reportInfo or into the next event.
                JSONObject processedEvent = new JSONObject(reportInfo.toString());

                processedEvent.put("ANOMALY_DETECTION_REPORT_ID", reportId);
                MLUtil.eventToJSON(event, processedEvent);
                processedEvent.put(MLConstants.TIME_FIELD, event.get(MLConstants.TIME_FIELD));
                processedEvent.put(MLConstants.EVENT_ID_FIELD, event.get(MLConstants.EVENT_ID_FIELD));
                processedEvent.put("ANOMALY_DETECTION_ANOMALY_TIME", System.currentTimeMillis());
                processedEvent.put("ANOMALY_DETECTION_BASE_MODEL_ID", baseModelID);
                // A null or zero score stores no ANOMALY_DETECTION_SCORE and is never an anomaly.
                // A nonzero score is stored, but only a score strictly above MINIMUM_SCORE marks
                // an anomaly; a score equal to it is kept but not flagged.
                if (score != null && score.getScore() != 0)
                {
                    if (score.getScore() > MLConstants.MINIMUM_SCORE)
                    {
                        isAnomaly = true;
                    }
                    processedEvent.put("ANOMALY_DETECTION_SCORE", score.getScore());
                }

                processedEvent.put("ANOMALY_DETECTION_INNER_MODEL_ID", innerModelID);
                processedEvent.put("ANOMALY_DETECTION_ENTITY_ID", entityID);
                processedEvent.put("ANOMALY_DETECTION_ENTITY_TYPE", entityType);
                processedEvent.put("ANOMALY_DETECTION_ANOMALY_TYPE", anomalyType);

                if (isAnomaly)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detected : " + anomalyType);
                    Map<String, Object> map = new HashMap<>();
                    String anomalyMessage;
                    if (anomalyType == MLConstants.PATTERN_BASED_ANOMALY)
                    {
                        // score is non-null here, because isAnomaly is set only inside the
                        // non-null branch above, so its top events can feed the pattern data.
                        List<String> currentSequence = MLUtil.getCurrentSequence(event, anomalydetectionModelObject.getFieldList());
                        map.put("BASE_MODEL_PATTERN", MLUtil.listToSequence(anomalydetectionModelObject.getFieldList()));
                        JSONObject patternData = MLUtil.getPatternData(anomalydetectionModelObject.getFieldList(), currentSequence, score.getTopNEvents());
                        String expectedListString = patternData.getString("EXPECTED_VALUE");
                        map.put("MATCHED_SEQUENCE", patternData.getString("MATCHED_SEQUENCE"));
                        // An empty expected value, either "" or "[]", means the sequence is rare,
                        // and the rare message stands in as the expected value. Otherwise the
                        // anomaly is a mismatch against the expected sequence.
                        if (expectedListString.equals("") || expectedListString.equals("[]"))
                        {
                            map.put("ANOMALY_TYPE", MLConstants.PATTERN_RARE);
                            expectedListString = MLUtil.getAnomalyMessage(map, anomalyType);
                            processedEvent.put("ANOMALY_DETECTION_PATTERN_TYPE", MLConstants.PATTERN_RARE);
                        }
                        else
                        {
                            map.put("ANOMALY_TYPE", MLConstants.PATTERN_MISMATCH);
                            map.put("EXPECTED_VALUE", expectedListString);
                        }
                        processedEvent.put("ANOMALY_DETECTION_BASE_MODEL_PATTERN", MLUtil.listToSequence(anomalydetectionModelObject.getFieldList()));
                        processedEvent.put("ANOMALY_DETECTION_ACTUAL_VALUE", patternData.getString("MATCHED_SEQUENCE"));
                        processedEvent.put("ANOMALY_DETECTION_EXPECTED_VALUE", expectedListString);
                        anomalyMessage = MLUtil.getAnomalyMessage(map, anomalyType);
                    }
                    else
                    {
                        // Time and count anomalies describe the entity and its actual versus
                        // expected values, each formatted by valueToString using the model's
                        // priority.
                        map.put("ENTITY_NAME", entityName);
                        String actualValueString = MLUtil.valueToString(score.getActualValue(), anomalyType, anomalydetectionModelObject.getPriority());
                        String expectedValueString = MLUtil.valueToString(score.getExpectedValue(), anomalyType, anomalydetectionModelObject.getPriority());
                        map.put("ACTUAL_VALUE", actualValueString);
                        map.put("EXPECTED_VALUE", expectedValueString);
                        processedEvent.put("ANOMALY_DETECTION_ENTITY_NAME", entityName);
                        processedEvent.put("ANOMALY_DETECTION_ACTUAL_VALUE", actualValueString);
                        processedEvent.put("ANOMALY_DETECTION_EXPECTED_VALUE", expectedValueString);
                        anomalyMessage = MLUtil.getAnomalyMessage(map, anomalyType);
                    }
                    processedEvent.put("ANOMALY_DETECTION_ANOMALY_MESSAGE", anomalyMessage);
                    // Count-based anomalies are not queued one by one. Only the inner model id is
                    // kept, with the frequency for the model's priority, so the dumper can copy
                    // count anomalies after paging.
                    if (encodingScheme == Model.EncodingScheme.TIME_EVENT)
                    {
                        long frequency = GeneralUtil.priorityToFrequency(anomalydetectionModelObject.getPriority());
                        LogWriter.ANOMALY_DETECTION_LOGGER.fine("Add to Inner ModelId Queue " + innerModelID);
                        innerMdlIdsMap.putIfAbsent(innerModelID, frequency);
                    }
                    else
                    {
                        LogWriter.ANOMALY_DETECTION_LOGGER.info("Add time/pattern anomaly to anomaly Queue : " + processedEvent.toString());
                        AnomalyDumper.addToAnomaliesQueue(processedEvent);    //Pushing in Dumper
                    }
                }
                // Every TIME_EVENT result, anomalous or not, goes to the count data queue.
                // countDumperInstance is set in startAnalyze before paging, and this method is
                // reached only from that path.
                if (encodingScheme == Model.EncodingScheme.TIME_EVENT)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.fine("Add to Count Data Queue: " + processedEvent.toString());
                    this.countDumperInstance.addToCntBasedQueue(processedEvent);
                }
            }
        }
    }

}
