/*
 * Moves anomaly and count-event data between in-memory queues, background threads and the
 * anomaly-detection tables. The two monitoring methods each start a thread that polls a queue
 * every 300 ms, hands what it finds to AnomalyDBDumper (on the shared thread pool) or
 * EventDBDumper (inline), and raises a completion flag once the queue is empty and the ML side
 * reports it is done. createInnerModelIds stores model id to frequency rows, and
 * copyCountAnomalies reads those rows for one report, turns each model's stored count data into
 * one count-based anomaly and puts it on AnomalyDumper.ANOMALIES_QUEUE. deleteInnerModelIds and
 * deleteCountData remove the same frequency rows and count data that copyCountAnomalies reads, so
 * running them first leaves nothing to copy.
 */
package com.calvodex.ads.fw.anomalydetection.dumper.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.datafetcher.AnalyticsTask;
import com.calvodex.ads.fw.anomalydetection.db.DBOperations;
import com.calvodex.ads.fw.anomalydetection.dumper.AnomalyDumper;
import com.calvodex.ads.fw.anomalydetection.dumper.CountDataDumper;
import com.calvodex.ads.fw.anomalydetection.dumper.DumperInterface;
import com.calvodex.ads.fw.anomalydetection.dumper.ThreadPool;
import com.calvodex.ads.fw.anomalydetection.ml.MLUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is control all the db operation and anomaly flow from ML to anomaly detection
 */
public class DBDumper implements DumperInterface
{
    /**
     * Continuously polls for new anomalies and checks the status of the ml thread using the flag isMLCompleted
     */
    @Override
    public void anomalyQueueMonitoring()
    {
        try
        {
            // Cleared on the caller's thread before the monitor starts, so anyone polling
            // completionFlag cannot see a true left over from an earlier run.
            AnomalyDumper.completionFlag = false;
            Thread thread = new Thread(() -> {
                try
                {
                    ThreadPool threadPool = ThreadPool.getInstance();
                    AnalyticsTask analyticsInstance = AnalyticsTask.getInstance();
                    // The loop ends only when both hold at once: the queue is empty and
                    // isMLCompleted is true; anomalies still queued after ML finishes keep the
                    // thread alive until they are drained.
                    while (!AnomalyDumper.ANOMALIES_QUEUE.isEmpty() || !analyticsInstance.isMLCompleted)
                    {
                        if (!AnomalyDumper.ANOMALIES_QUEUE.isEmpty())
                        {
                            // Each AnomalyDBDumper drains whatever is queued when the pool runs
                            // it, not when it is created; a task that finds the queue already
                            // drained by an earlier one does nothing.
                            AnomalyDBDumper dumper = new AnomalyDBDumper(AnomalyDumper.ANOMALIES_QUEUE);
                            threadPool.runTask(dumper);
                        }
                        // With ML still running and the queue empty, the thread only sleeps here,
                        // so new anomalies wait at most about 300 ms before a dumper is submitted.
                        Thread.sleep(300);
                    }
                    // Reached only on a normal loop exit; an exception, such as an interrupt
                    // during the sleep, skips this line and leaves the flag false.
                    AnomalyDumper.completionFlag = true;
                }
                catch (Exception e1)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while anomlayQueueMonitoring, StackTrace : " + LogWriter.getStackTrace(e1));
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in anomlayQueueMonitoring, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Continuously dumps the newly added events to the database until the mlThreadRunStatus in countDumperObject marked as false
     *
     * @param countDumperObject
     */

    @Override
    public void countQueueMonitoring(CountDataDumper countDumperObject)
    {
        try
        {
            // Same reset as in anomalyQueueMonitoring, done before the thread starts so a stale
            // true is never visible.
            countDumperObject.completionFlag = false;
            Thread thread = new Thread(() -> {
                try
                {
                    // mlThreadRunstatus has the opposite sense to isMLCompleted: true means keep
                    // polling, and the loop stops once it is false and the queue is empty.
                    while (!countDumperObject.countBasedEventsQueue.isEmpty() || countDumperObject.mlThreadRunstatus)
                    {
                        if (!countDumperObject.countBasedEventsQueue.isEmpty())
                        {
                            // Run inline on this monitoring thread instead of the pool, so each
                            // batch's database update has returned before the next poll and before
                            // completionFlag is set.
                            EventDBDumper dumper = new EventDBDumper(countDumperObject.countBasedEventsQueue);
                            dumper.run();
                        }
                        Thread.sleep(300);
                    }
                    countDumperObject.completionFlag = true;

                }
                catch (Exception e1)
                {
                    LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while CountDataQueueMonitoring, StackTrace : " + LogWriter.getStackTrace(e1));
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in CountDataQueueMonitoring, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Insert modelIDs in FwAnomalyDetectionInnerModelFrequency
     *
     * @param innerMdlIdsMap
     */
    @Override
    public void createInnerModelIds(Map<String, Long> innerMdlIdsMap)
    {
        try
        {
            // A null map fails here with an exception that is only logged, and no rows are
            // written.
            LogWriter.ANOMALY_DETECTION_LOGGER.fine("innerMdlIDsMap : " + innerMdlIdsMap.toString());
            DataObject dataObject = new WritableDataObject();
            // One row per entry, with the map key as MODEL_ID and the value as FREQUENCY; all rows
            // are written together by the single update call after the loop.
            for (Map.Entry<String, Long> entry : innerMdlIdsMap.entrySet())
            {
                Row r = new Row("FwAnomalyDetectionInnerModelFrequency");
                r.set("MODEL_ID", entry.getKey());
                r.set("FREQUENCY", entry.getValue());
                dataObject.addRow(r);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while creating InnerModelIds, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies the count anomalies to the anomaly queue based on the frequency
     * @param reportId
     * @param frequencyList
     */

    @Override
    public void copyCountAnomalies(Integer reportId,List<Long> frequencyList)
    {
        try
        {
            // The frequency rows are joined through inner model, base model and source mapping so
            // the report and module filters below can be applied; the inner join on the source
            // mapping drops models that have no mapping row.
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionInnerModelFrequency"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelFrequency", "*"));
            query.addJoin(new Join("FwAnomalyDetectionInnerModelFrequency", "FwAnomalyDetectionInnerModelTable", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionInnerModelTable", "FwAnomalyDetectionModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));

            // Matches rows whose FREQUENCY is in frequencyList and that belong to the given report
            // under the anomaly-detection module.
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelFrequency", "FREQUENCY"), frequencyList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"), reportId, QueryConstants.EQUAL));
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_ANOMALY_DETECTION, QueryConstants.EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("FwAnomalyDetectionInnerModelFrequency", "MODEL_ID"), false));
            query.setRange(new Range(1, -1));
            List<Map<String, Object>> innermodels = DBOperations.queryDataAsList(query);

            // One query object is reused for every model; only its criteria are replaced on each
            // pass of the loop.
            SelectQuery innerquery = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionInnerModelCountData"));
            innerquery.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelCountData", "*"));

            for (Map<String, Object> innermodel : innermodels)
            {
                String innerModelId = innermodel.get("MODEL_ID").toString();
                innerquery.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelCountData", "MODEL_ID"), innerModelId, QueryConstants.EQUAL));
                innerquery.addSortColumn(new SortColumn(Column.getColumn("FwAnomalyDetectionInnerModelCountData", "TIME"), false));
                innerquery.setRange(new Range(1, -1));
                List<Map<String, Object>> countEvents = DBOperations.queryDataAsList(innerquery);
                int eventsCount = countEvents.size();
                int index;
                Object actualValue = null;
                // Finds the first count row with a non-null ACTUAL_VALUE; for rows whose values
                // are [null, "5 ...", "3 ..."] the loop stops at index 1. If no row has a value,
                // actualValue stays null and the model is skipped.
                for (index = 0; index < eventsCount; index++)
                {
                    actualValue = countEvents.get(index).get("ACTUAL_VALUE");
                    if (actualValue != null)
                    {
                        break;
                    }
                }
                if (actualValue != null)
                {
                    // Takes the text before the first space as the count, so "5 events" gives 5
                    // and "5" also gives 5; a non-numeric start throws NumberFormatException,
                    // which ends the whole method and leaves later models uncopied.
                    int actualCnt = Integer.parseInt((actualValue.toString().split(" ", 2))[0]);
                    Map<String, Object> modelInfo = modelDetails(innerModelId);
                    // A model without details is skipped; the models after it are still copied.
                    if (modelInfo.isEmpty())
                    {
                        continue;
                    }

                    // The anomaly is built from the same row whose ACTUAL_VALUE was found, not
                    // from the newest row.
                    Map<String, Object> event = countEvents.get(index);
                    // EVENT_ID must come back as a Long; any other type throws ClassCastException
                    // and ends the method.
                    long eventId = (Long) event.get("EVENT_ID");
                    Event sampleEvent = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl().fetchEvent(eventId);
                    // When the event cannot be fetched, an empty Event is used so the anomaly is
                    // still queued with the fields set below.
                    if (sampleEvent == null)
                    {
                        sampleEvent = new Event();
                    }
                    JSONObject anomaly = new JSONObject(sampleEvent);
                    anomaly.put(MLConstants.EVENT_ID_FIELD, eventId);
                    anomaly.put(MLConstants.TIME_FIELD, event.get("TIME"));
                    anomaly.put("ANOMALY_DETECTION_REPORT_ID", modelInfo.get("PARENT_ID"));
                    anomaly.put("ANOMALY_DETECTION_ANOMALY_TIME", System.currentTimeMillis());
                    // The time is read from the fetched event rather than the count row; for the
                    // empty fallback Event it is null and the three calendar fields are left out.
                    String eventTime = (String) sampleEvent.get(MLConstants.TIME_FIELD);
                    if (eventTime != null)
                    {
                        // Epoch milliseconds are read in the JVM's default zone; with UTC and
                        // millis 0 this gives hour 0, day of week 4 (Thursday, since getValue
                        // counts Monday as 1) and day of year 1.
                        long millis = Long.parseLong(eventTime);
                        int hourOfDay = LocalDateTime
                                .ofInstant(Instant.ofEpochMilli(millis),
                                        ZoneId.systemDefault())
                                .getHour();
                        int dayOfweek = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfWeek().getValue();
                        int dayOfYear = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfYear();

                        anomaly.put("ANOMALY_DETECTION_HOUR_OF_DAY", hourOfDay);
                        anomaly.put("ANOMALY_DETECTION_DAY_OF_WEEK", dayOfweek);
                        anomaly.put("ANOMALY_DETECTION_DAY_OF_YEAR", dayOfYear);


                    }
                    anomaly.put("ANOMALY_DETECTION_BASE_MODEL_ID", modelInfo.get("BASE_MODEL_ID"));
                    anomaly.put("ANOMALY_DETECTION_INNER_MODEL_ID", innerModelId);
                    anomaly.put("ANOMALY_DETECTION_ENTITY_ID", modelInfo.get("ENTITY_ID"));
                    anomaly.put("ANOMALY_DETECTION_ENTITY_TYPE", modelInfo.get("ENTITY_TYPE"));
                    anomaly.put("ANOMALY_DETECTION_ANOMALY_TYPE", MLConstants.COUNT_BASED_ANOMALY);
                    anomaly.put("ANOMALY_DETECTION_SCORE", event.get("SCORE"));
                    // ENTITY_NAME is added to the count row itself, so it is present when that row
                    // is passed to getAnomalyMessage on the next line.
                    event.put("ENTITY_NAME",modelInfo.get("ENTITY_NAME"));
                    String anomalyMsg = MLUtil.getAnomalyMessage(event, MLConstants.COUNT_BASED_ANOMALY);
                    anomaly.put("ANOMALY_DETECTION_ANOMALY_MESSAGE", anomalyMsg);
                    anomaly.put("ANOMALY_DETECTION_ACTUAL_VALUE", event.get("ACTUAL_VALUE"));
                    anomaly.put("ANOMALY_DETECTION_EXPECTED_VALUE", event.get("EXPECTED_VALUE"));

                    // Collect at most actualCnt event ids, starting from the event holding the actual value
                    JSONArray eventIds = new JSONArray();
                    // index continues from the row holding the actual value. With 10 rows, the
                    // value at index 2 and actualCnt 5, ids come from rows 2 to 6; with actualCnt
                    // 20 only rows 2 to 9 exist, giving 8 ids; an actualCnt of 0 gives an empty
                    // array.
                    for (int localindex = 0; index < eventsCount && localindex < actualCnt; index++, localindex++)
                    {
                        eventIds.put(countEvents.get(index).get("EVENT_ID"));
                    }
                    anomaly.put("ANOMALY_DETECTION_COUNT_EVENT_IDS", eventIds);

                    LogWriter.ANOMALY_DETECTION_LOGGER.info("Add Count anomlay to anomaly Queue : " + anomaly.toString());
                    // The shared queue is the one drained by the thread that
                    // anomalyQueueMonitoring starts.
                    AnomalyDumper.addToAnomaliesQueue(anomaly);

                }
            }
        }
        catch (Exception e)
        {
            // Anomalies queued before the failure stay in the queue; models after the failing one
            // are not processed.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in copyCountAnomly, StackTrace : " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Deletes the given data from FwAnomalyDetectionInnerModelFrequency table.
     *
     * @param reportId
     * @param frequencyList
     */

    @Override
    public void deleteInnerModelIds(Integer reportId,List<Long> frequencyList)
    {
        try
        {
            // Uses the same joins and filters as the first query in copyCountAnomalies, so it
            // removes the frequency rows that method selects for this report and these
            // frequencies.
            DeleteQuery query = new DeleteQueryImpl("FwAnomalyDetectionInnerModelFrequency");
            query.addJoin(new Join("FwAnomalyDetectionInnerModelFrequency", "FwAnomalyDetectionInnerModelTable", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionInnerModelTable", "FwAnomalyDetectionModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelFrequency", "FREQUENCY"), frequencyList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"), reportId, QueryConstants.EQUAL));
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_ANOMALY_DETECTION, QueryConstants.EQUAL)));
            CommonUtil.getPersistence().delete(query);
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting InnerModelIds, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * This method is used to delete the count data once it used for detect the count anomalies
     * @param reportId
     */

    @Override
    public void deleteCountData(Integer reportId)
    {
        try
        {
            // Removes every count row of the report's anomaly-detection models regardless of
            // frequency, so copyCountAnomalies finds no count data for that report afterwards.
            DeleteQuery query = new DeleteQueryImpl("FwAnomalyDetectionInnerModelCountData");
            query.addJoin(new Join("FwAnomalyDetectionInnerModelCountData", "FwAnomalyDetectionInnerModelTable", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionInnerModelTable", "FwAnomalyDetectionModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"), reportId, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_ANOMALY_DETECTION, QueryConstants.EQUAL)));
            CommonUtil.getPersistence().delete(query);
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting CountData, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Fetches the model details of the given inner model ID
     * @param innerModelId
     * @return empty map if fetching fails, else returns model details
     */
    private static Map<String, Object> modelDetails(String innerModelId)
    {
        try
        {
            // The caller reads BASE_MODEL_ID, ENTITY_ID, ENTITY_TYPE, ENTITY_NAME and PARENT_ID
            // (the report id) from this result.
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionInnerModelTable"));
            // ENTITY_NAME comes from a left join, so a model without a matching unique-entity row
            // can still return its other columns.
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelTable", "BASE_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelTable", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelTable", "ENTITY_TYPE"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionUniqueEntities", "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelTable", "MODEL_ID"), innerModelId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addJoin(new Join("FwAnomalyDetectionInnerModelTable", "FwAnomalyDetectionUniqueEntities", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionInnerModelTable", "FwAnomalyDetectionModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
            query.setRange(new Range(0, 1));
            return DBOperations.queryDataAsMap(query);
        }
        catch (Exception e)
        {
            // On failure the method falls through to return an empty map instead of throwing.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching innerModel Details of innerModelIds, StackTrace : " + LogWriter.getStackTrace(e));
        }
        // An empty map signals failure, and copyCountAnomalies skips the model when it gets one.
        return new HashMap<>();
    }
}
