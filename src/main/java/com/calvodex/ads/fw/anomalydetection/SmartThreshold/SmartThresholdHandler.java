/*
 * Keeps one anomaly model per alert profile in memory, backed by the source-mapping, model and
 * inner-model tables, and uses it to decide when an entity's events exceed a learned count
 * threshold. Loading or creating models fills SMART_THRESHOLD_BASE_MODELS and then starts a
 * five-minute periodic task; deleting removes map entries, table rows and model directories, and
 * the task is cancelled once the map is empty. getThresholdCount trains an inner model the first
 * time it meets an entity, later scores events against it, counts anomalous scores per key in
 * EVENT_ANOMALY_COUNT and queues the inner model id for syncing. The periodic task prunes old
 * per-interval counts and hands the queued ids to MLUtil.
 */
package com.calvodex.ads.fw.anomalydetection.SmartThreshold;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.ml.AnomalyDetectionModelObject;
import com.calvodex.ads.fw.anomalydetection.ml.DBServerUtil;
import com.calvodex.ads.fw.anomalydetection.ml.MLUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;

import java.io.File;
import java.sql.Connection;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SmartThresholdHandler {
  /**
   * Base model per alert profile id; whether this map is empty decides whether the periodic task
   * runs.
   */
  private static final Map<Long, AnomalyDetectionModelObject> SMART_THRESHOLD_BASE_MODELS = new ConcurrentHashMap<>();
  /**
   * Inner model ids analysed since the last periodic run, waiting to be passed to
   * MLUtil.syncNonSeasonalEMAModels.
   */
  private static final Set<String> SMART_THRESHOLD_SYNC_MODELS = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Keyed by uniqueId plus an optional sub-model suffix; the value is an Integer counter for
   * ordered events, or a JSONObject from interval start time (as a string) to count for unordered
   * events.
   */
  private static final Map<String, Object> EVENT_ANOMALY_COUNT = new ConcurrentHashMap<>();
  /**
   * Start of the previous interval last seen for each unordered-event key; the periodic task drops
   * counts older than it.
   */
  private static final Map<String, Long> EVENT_PREV_INTERVAL_START_TIME = new ConcurrentHashMap<>();
  /**
   * Null until the first schedule; after cancellation a new schedule replaces it.
   */
  private static ScheduledFuture<?> periodicSchedule;
  /**
   * One thread runs every schedule, so a cancelled schedule leaves no thread behind.
   */
  private static final ScheduledExecutorService PERIODIC_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

  /**
   * Clearing first drops profiles no longer in the tables; until the reload finishes,
   * getThresholdCount finds no model and returns a non-anomaly result.
   */
  public static void reloadSmartThresholdBaseModels() {
    SMART_THRESHOLD_BASE_MODELS.clear();
    loadSmartThresholdBaseModels();
  }

  /**
   * Builds a base model for every smart-threshold model row, keyed by the mapping's PARENT_ID,
   * replacing any entry with the same key. On an exception the models built so far stay in the
   * map, and updatePeriodicSchedule is skipped.
   */
  public static void loadSmartThresholdBaseModels() {
    DataSet dataSet = null;
    Connection connection = null;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionModelTable"));
      selectQuery.addSelectColumn(Column.getColumn("FwAnomalyDetectionModelTable", "*"));
      selectQuery.addSelectColumn(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"));
      selectQuery.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
      selectQuery.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_SMART_THRESHOLD, QueryConstants.EQUAL));
      connection = RelationalAPI.getInstance().getConnection();
      dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
      while (dataSet != null && dataSet.next()) {
        Long alertProfileId = dataSet.getAsLong("PARENT_ID");
        // Each numeric column is narrowed to int with intValue before building the model.
        SMART_THRESHOLD_BASE_MODELS.put(alertProfileId, DBServerUtil.buildBaseModel(alertProfileId.intValue(), dataSet.getAsLong("ALGORITHM_ID").intValue(), dataSet.getAsLong("BASE_MODEL_ID").intValue(), dataSet.getAsLong("ENCODING_SCHEME_ID").intValue(), dataSet.getAsLong("PRIORITY_ID").intValue(), dataSet.getAsString("FEATURE_LIST"), dataSet.getAsLong("ENTITY_TYPE").intValue()));
      }
      updatePeriodicSchedule();
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while load smart threshold model, StackTrace : " + LogWriter.getStackTrace(e));
    } finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
  }

  /**
   * Inserts a source mapping and its model row in one DataObject, then caches the new base model.
   * BASE_MODEL_ID is never set on the row here, so it is read only after DataAccess.add. Any
   * failure is only logged, leaving no map entry.
   */
  public static void createSmartThresholdModel(long alertProfileId, String entityAlias, int entityType) {
    try {
      DataObject dataObject = new WritableDataObject();
      Row row = new Row("FwAnomalyDetectionSourceMapping");
      row.set("PARENT_ID", alertProfileId);
      row.set("MODULE_TYPE_ID", MLConstants.MODULE_SMART_THRESHOLD);
      dataObject.addRow(row);
      // SOURCE_MAP_ID must be generated before it is read below, because the model row points to
      // the mapping through it.
      DataAccess.generateValues(row);
      long sourceMapId = (Long) row.get("SOURCE_MAP_ID");
      row = new Row("FwAnomalyDetectionModelTable");
      row.set("SOURCE_MAP_ID", sourceMapId);
      row.set("ALGORITHM_ID", MLConstants.EMA_NONSEASONAL_ALGORITHM_ID);
      row.set("ENCODING_SCHEME_ID", MLConstants.ENCODING_NULL);
      row.set("FEATURE_LIST", entityAlias);
      row.set("PRIORITY_ID", MLConstants.PRIORITY_NULL);
      row.set("ENTITY_TYPE", entityType);
      dataObject.addRow(row);
      DataAccess.add(dataObject);
      SMART_THRESHOLD_BASE_MODELS.put(alertProfileId, DBServerUtil.buildBaseModel((int) alertProfileId, MLConstants.EMA_NONSEASONAL_ALGORITHM_ID, (Integer) row.get("BASE_MODEL_ID"), MLConstants.ENCODING_NULL, MLConstants.PRIORITY_NULL, entityAlias, entityType));
      updatePeriodicSchedule();
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while creating smart threshold model, StackTrace : " + LogWriter.getStackTrace(e));
    }
  }

  /**
   * Returns a JSON result whose isThresholdAnomaly stays false unless a counter crosses the score
   * threshold. Unordered events also get their interval fields; an event that trains a new inner
   * model is never scored.
   */
  public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int entityType, int aggregateDuration, String subModelId, int startTime, int endTime, DayOfWeek[] days, boolean isBusinessHours, boolean isUnorderedEvent) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("isThresholdAnomaly", false);
    AnomalyDetectionModelObject anomalyDetectionModelObject = SMART_THRESHOLD_BASE_MODELS.get(alertProfileId);
    if (anomalyDetectionModelObject == null) {
      return jsonObject;
    }
    long baseModelID = anomalyDetectionModelObject.getBaseModelID();
    // This key format is rebuilt from table rows in deleteSmartThresholdInnerModels, so both must
    // match.
    String uniqueId = baseModelID + "_" + entityId + "_" + entityType;
    String innerModelID = anomalyDetectionModelObject.getInnerModelID(uniqueId);
    // A null id, which inner-model deletion stores, stops processing for the entity. An empty id
    // is looked up in the database and cached; if still empty, the entity is trained below.
    if (innerModelID == null) {
      return jsonObject;
    } else if (innerModelID.isEmpty()) {
      innerModelID = DBServerUtil.getInnerModelID(baseModelID, entityId, entityType);
      anomalyDetectionModelObject.setInnerModelID(uniqueId, innerModelID);
    }

    // Points for 4320 minutes of data, capped: a 15-minute duration gives 288. A zero duration
    // throws ArithmeticException to the caller, since this line is outside the try.
    int noOfTrainPoints = 4320 / aggregateDuration;
    noOfTrainPoints = noOfTrainPoints > MLConstants.SYSTEM_PARAM_MAX_NO_OF_TRAIN_POINTS ? MLConstants.SYSTEM_PARAM_MAX_NO_OF_TRAIN_POINTS : noOfTrainPoints;
    List<Event> list = new ArrayList<>();
    list.add(event);
    try {
      // The first event trains the model alone; the id is stored in the database and cached, and
      // nothing is added to the sync queue.
      if (innerModelID.isEmpty()) {
        innerModelID = anomalyDetectionModelObject.train(list, noOfTrainPoints, aggregateDuration, subModelId, startTime, endTime, days, isBusinessHours);
        DBServerUtil.addInnerModelID(baseModelID, entityId, entityType, innerModelID);
        anomalyDetectionModelObject.setInnerModelID(uniqueId, innerModelID);
      } else {
        List<Score> scores = anomalyDetectionModelObject.bulkAnalyze(list, innerModelID, noOfTrainPoints, aggregateDuration, subModelId, startTime, endTime, days, isBusinessHours);
        if (!scores.isEmpty()) {
          Score score = scores.get(0);
          // The suffix is added only after the model lookup, so sub-models share one inner model
          // but keep separate counters.
          uniqueId += subModelId == null ? "" : "_" + subModelId;
          if (isUnorderedEvent) {
            // With a 5-minute duration and next interval timestamp T, the current interval starts
            // at T-300000 and the previous at T-600000; late events count toward the previous one.
            long currentIntervalStartTime = score.getNextIntervalTimeStamp() - (aggregateDuration * 60000L);
            long prevIntervalStartTime = currentIntervalStartTime - (aggregateDuration * 60000L);
            boolean isFromCurrentInterval = score.isFromCurrentInterval();
            String eventIntervalStartTime = String.valueOf(isFromCurrentInterval ? currentIntervalStartTime : prevIntervalStartTime);

            JSONObject eventAnomalyCount = (JSONObject) EVENT_ANOMALY_COUNT.get(uniqueId);
            // A new object is stored only in the anomaly branch, but a missing interval has count
            // -1, so the first positive score always reaches that branch.
            if (eventAnomalyCount == null) {
              eventAnomalyCount = new JSONObject();
            }
            // The periodic task prunes this object, so it is read and written under its lock.
            synchronized (eventAnomalyCount) {
              // -1 marks an interval with no counted events. After the first positive score sets
              // 0, every later event in that interval counts, whatever its score. With threshold
              // 3, the stored counts go 0, 1, 2, 3, then the fourth event gives 4 > 3, reports
              // thresholdCount 4 and resets to 0.
              int count = eventAnomalyCount.optInt(eventIntervalStartTime, -1);
              if (score.getScore() > 0.0 || count != -1) {
                count = count + 1;
                int threshold = (int) score.getThreshold();
                // Recorded for the periodic pruning in smartThresholdScheduleTask.
                EVENT_PREV_INTERVAL_START_TIME.put(uniqueId, prevIntervalStartTime);
                if (count == 0 || count > threshold) {
                  jsonObject.put("isThresholdAnomaly", true);
                  jsonObject.put("thresholdCount", threshold + 1);
                  eventAnomalyCount.put(eventIntervalStartTime, 0);
                  EVENT_ANOMALY_COUNT.put(uniqueId, eventAnomalyCount);
                } else {
                  eventAnomalyCount.put(eventIntervalStartTime, count);
                }
              }
            }
            jsonObject.put("eventIntervalStartTime", eventIntervalStartTime);
            jsonObject.put("isFromCurrentInterval", isFromCurrentInterval);
            jsonObject.put("prevIntervalStartTime", prevIntervalStartTime);
          } else {
            // An actual value of 1 sets the counter to -1, so a positive score on the same event
            // gives count 0 and is reported at once.
            if (score.getActualValue() == 1) {
              EVENT_ANOMALY_COUNT.put(uniqueId, -1);
            }
            // Scores of zero or below leave the counter unchanged. With threshold 2: the first
            // positive score (no counter) reports and stores 0, then 1 and 2 are stored, and the
            // next gives 3 > 2, reports thresholdCount 3 and resets.
            if (score.getScore() > 0.0) {
              Integer count = (Integer) EVENT_ANOMALY_COUNT.get(uniqueId);
              count = count == null ? 0 : count + 1;
              int threshold = (int) score.getThreshold();
              if (count == 0 || count > threshold) {
                jsonObject.put("isThresholdAnomaly", true);
                jsonObject.put("thresholdCount", threshold + 1);
                EVENT_ANOMALY_COUNT.put(uniqueId, 0);
              } else {
                EVENT_ANOMALY_COUNT.put(uniqueId, count);
              }
            }
          }
        }
        // Queued even when bulkAnalyze returned no scores.
        SMART_THRESHOLD_SYNC_MODELS.add(innerModelID);
      }
    } catch (Exception e) {
      // The result is still returned, with any fields set before the failure.
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while getting smart threshold count, StackTrace : " + LogWriter.getStackTrace(e));
    }
    return jsonObject;
  }

  /**
   * Removing the map entries first makes getThresholdCount stop analysing these profiles at once.
   * Inner model ids are collected before the mapping rows are deleted, then dropped from the sync
   * queue and used to remove each model directory.
   */
  public static void deleteSmartThreshold(List<Long> alertProfileIds) {
    alertProfileIds.forEach(SMART_THRESHOLD_BASE_MODELS.keySet()::remove);
    List<String> innerModelIds = new ArrayList<>();
    try {
      DataObject dObj = CommonUtil.getPersistence().get(getSmartThresholdQuery(alertProfileIds, null));
      Iterator iterator = dObj.getRows("FwAnomalyDetectionInnerModelTable");
      while (iterator.hasNext()) {
        innerModelIds.add(((Row) iterator.next()).get("MODEL_ID").toString());
      }
      // A null criteria deletes every fetched mapping row, and the query fetched only the given
      // profiles' smart-threshold mappings.
      dObj.deleteRows("FwAnomalyDetectionSourceMapping", (Criteria) null);
      CommonUtil.getPersistence().update(dObj);
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting smart threshold models, StackTrace : " + LogWriter.getStackTrace(e));
    }
    innerModelIds.forEach(SMART_THRESHOLD_SYNC_MODELS::remove);
    // If no base models remain, this runs the periodic task once more and cancels the schedule.
    updatePeriodicSchedule();
    try {
      for (String innerModelId : innerModelIds) {
        // The try wraps the whole loop, so one failing directory skips the rest.
        FileUtils.deleteDirectory(new File(MLConstants.ML_STORE_PATH + File.separator + innerModelId));
      }
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
    }
  }

  /**
   * Deletes the inner models of the given entities under one alert profile. The row iterator is
   * consumed by the list overload, clearing cached ids, the sync queue and directories, before the
   * rows are deleted and saved.
   */
  public static void deleteSmartThresholdInnerModels(Long alertProfileId, List<Long> entityIds) {
    List<Long> alertProfileIds = new ArrayList<>();
    alertProfileIds.add(alertProfileId);
    try {
      DataObject dObj = CommonUtil.getPersistence().get(getSmartThresholdQuery(alertProfileIds, entityIds));
      deleteSmartThresholdInnerModels(alertProfileIds, dObj.getRows("FwAnomalyDetectionInnerModelTable"));
      dObj.deleteRows("FwAnomalyDetectionInnerModelTable", (Criteria) null);
      CommonUtil.getPersistence().update(dObj);
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting smart threshold inner models, StackTrace : " + LogWriter.getStackTrace(e));
    }
  }

  /**
   * The LEFT JOIN keeps profiles with no inner models, so deleteSmartThreshold still gets their
   * mapping rows. When entityIds is given, the ENTITY_ID condition keeps only matching inner-model
   * rows.
   */
  private static SelectQuery getSmartThresholdQuery(List<Long> alertProfileIds, List<Long> entityIds) {
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionSourceMapping"));
    selectQuery.addSelectColumn(Column.getColumn("FwAnomalyDetectionSourceMapping", "SOURCE_MAP_ID"));
    selectQuery.addSelectColumn(Column.getColumn("FwAnomalyDetectionInnerModelTable", "*"));
    selectQuery.addJoin(new Join("FwAnomalyDetectionSourceMapping", "FwAnomalyDetectionModelTable", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
    selectQuery.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionInnerModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
    Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"), alertProfileIds.toArray(), QueryConstants.IN);
    criteria = criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_SMART_THRESHOLD, QueryConstants.EQUAL));
    if (entityIds != null) {
      criteria = criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelTable", "ENTITY_ID"), entityIds.toArray(), QueryConstants.IN));
    }
    selectQuery.setCriteria(criteria);
    return selectQuery;
  }

  /**
   * Groups uniqueIds by base model, then sets them to null on each listed profile's cached model,
   * so later getThresholdCount calls for those entities return before analysis. Ids also leave the
   * sync queue and their directories are removed; a directory failure skips the rest.
   */
  public static void deleteSmartThresholdInnerModels(List<Long> alertProfileIds, Iterator iterator) {
    Map<Integer, List<String>> baseVsUniqueId = new HashMap<>();
    List<String> innerModelIds = new ArrayList<>();
    while (iterator.hasNext()) {
      Row row = (Row) iterator.next();
      innerModelIds.add(row.get("MODEL_ID").toString());
      int baseModelId = (int) row.get("BASE_MODEL_ID");
      List<String> uniqueIds = baseVsUniqueId.getOrDefault(baseModelId, new ArrayList<String>());
      // Same key format as the one used in getThresholdCount
      uniqueIds.add(row.get("BASE_MODEL_ID").toString() + "_" + row.get("ENTITY_ID") + "_" + row.get("ENTITY_TYPE"));
      baseVsUniqueId.put(baseModelId, uniqueIds);
    }
    for (Long alertProfileId : alertProfileIds) {
      AnomalyDetectionModelObject anomalyDetectionModelObject = SMART_THRESHOLD_BASE_MODELS.get(alertProfileId);
      if (anomalyDetectionModelObject != null) {
        // Narrowed to int to match the map's keys, which come from the row's BASE_MODEL_ID.
        int baseModelId = (int) anomalyDetectionModelObject.getBaseModelID();
        List<String> uniqueIds = baseVsUniqueId.get(baseModelId);
        if (uniqueIds != null) {
          for (String uniqueId : uniqueIds) {
            anomalyDetectionModelObject.setInnerModelID(uniqueId, null);
          }
        }
      }
    }
    // Dropping them here keeps a later periodic run from syncing deleted models.
    innerModelIds.forEach(SMART_THRESHOLD_SYNC_MODELS::remove);
    try {
      for (String innerModelId : innerModelIds) {
        FileUtils.deleteDirectory(new File(MLConstants.ML_STORE_PATH + File.separator + innerModelId));
      }
    } catch (Exception e) {
      LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while deleting the model directory, StackTrace : " + LogWriter.getStackTrace(e));
    }
  }

  /**
   * Starts a schedule when models exist and none is live. When the map becomes empty, the task
   * runs once on the calling thread to flush queued syncs, then cancel(false) lets a run already
   * in progress finish.
   */
  private static void updatePeriodicSchedule() {
    // Each start schedules on the one periodic executor. The first run comes after five minutes,
    // and each later run five minutes after the previous one ends.
    if (!SMART_THRESHOLD_BASE_MODELS.isEmpty() && (periodicSchedule == null || periodicSchedule.isCancelled())) {
      periodicSchedule = PERIODIC_EXECUTOR.scheduleWithFixedDelay(SmartThresholdHandler::smartThresholdScheduleTask, 5, 5, TimeUnit.MINUTES);
    } else if (SMART_THRESHOLD_BASE_MODELS.isEmpty() && periodicSchedule != null && !periodicSchedule.isCancelled()) {
      smartThresholdScheduleTask();
      periodicSchedule.cancel(false);
    }
  }

  private static void smartThresholdScheduleTask() {
    // Only unordered events record a previous interval, so pruning is skipped when none did.
    if (!EVENT_PREV_INTERVAL_START_TIME.isEmpty()) {
      for (Map.Entry<String, Object> eventAnomalyCount : EVENT_ANOMALY_COUNT.entrySet()) {
        Long prevIntervalStartTime = EVENT_PREV_INTERVAL_START_TIME.get(eventAnomalyCount.getKey());
        // Ordered events keep a plain counter instead of per-interval counts
        if (prevIntervalStartTime == null || !(eventAnomalyCount.getValue() instanceof JSONObject)) {
          continue;
        }
        // Events update the same object in getThresholdCount, under the same lock.
        synchronized (eventAnomalyCount.getValue()) {
          Iterator<String> intervalStartTimeItr = ((JSONObject) eventAnomalyCount.getValue()).keys();
          while (intervalStartTimeItr.hasNext()) {
            // Keys are interval starts in milliseconds; with a previous start of 1000000, "940000"
            // is removed while "1000000" and later keys stay.
            if (Long.parseLong(intervalStartTimeItr.next()) < prevIntervalStartTime) {
              intervalStartTimeItr.remove();
            }
          }
        }
      }
    }
    if (!SMART_THRESHOLD_SYNC_MODELS.isEmpty()) {
      // Snapshot, then remove just those, so IDs added meanwhile wait for the next run.
      Object[] tempSyncModels = SMART_THRESHOLD_SYNC_MODELS.toArray();
      SMART_THRESHOLD_SYNC_MODELS.removeAll(Arrays.asList(tempSyncModels));
      // Syncs only the ids taken in the snapshot above.
      MLUtil.syncNonSeasonalEMAModels(tempSyncModels);
    }
  }
}
