/*
 * Static helpers around FwAnomalyDetectionReports. Two of them read the minimum and maximum last
 * analyze or last train time across reports, and two write a single report's row by REPORT_ID. The
 * readers skip rows holding -1 and any excluded ids, return -1 for both values when nothing
 * matches, and open their own connection. All four log and swallow exceptions, so callers get an
 * empty JSON object or an unchanged row instead of an error.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.List;

import org.json.JSONObject;

public class AnalyticsUtil {

    private AnalyticsUtil() {
    }

    /**
     * Returns a JSON object holding the Min and Max of LAST_ANALYZE_TIME. Rows equal to -1 are
     * treated as unset and skipped, and the NOT IN clause is added only for a non-empty list. If
     * anything throws before the puts, the object has neither key.
     */
    public static JSONObject getLastAnalyzetime(List<Integer> excludeReports) {

        JSONObject lastanalyzeTime = new JSONObject();

        DataSet dataSet = null;
        Connection connection = null;

        try {

            Long lastanalyzeTimeMin = -1L;
            Long lastanalyzeTimeMax = -1L;
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionReports"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "LAST_ANALYZE_TIME").minimum());
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "LAST_ANALYZE_TIME").maximum());
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionReports", "LAST_ANALYZE_TIME"), -1, QueryConstants.NOT_EQUAL);
            if (!excludeReports.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"), excludeReports.toArray(new Integer[0]), QueryConstants.NOT_IN));
            }
            query.setCriteria(criteria);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            // An aggregate over no matching rows still yields one row whose values are null, so
            // the null check keeps both results at -1. The values must be Long, or the cast throws
            // and the exception is logged.
            if (dataSet.next()) {
                if (dataSet.getValue(1) != null) {
                    lastanalyzeTimeMin = (Long) dataSet.getValue(1);
                    lastanalyzeTimeMax = (Long) dataSet.getValue(2);
                }
            }
            lastanalyzeTime.put("Min", lastanalyzeTimeMin);
            lastanalyzeTime.put("Max", lastanalyzeTimeMax);

        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching LastAnalyzeTime StackTrace : " + LogWriter.getStackTrace(e));
        } finally {
            // Runs on both success and failure; either argument may still be null if getConnection
            // or executeQuery threw.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return lastanalyzeTime;
    }

    /**
     * Uses the same query shape and -1 conventions as getLastAnalyzetime, applied to
     * LAST_TRAIN_TIME.
     */
    public static JSONObject getLastTraintime(List<Integer> excludeReports) {

        JSONObject lasttrainTime = new JSONObject();

        DataSet dataSet = null;
        Connection connection = null;
        try {

            long lasttrainTimeMin = -1;
            long lasttrainTimeMax = -1;
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionReports"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "LAST_TRAIN_TIME").minimum());
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "LAST_TRAIN_TIME").maximum());
            Criteria criteria=new Criteria(Column.getColumn("FwAnomalyDetectionReports", "LAST_TRAIN_TIME"), -1, QueryConstants.NOT_EQUAL);
            if(!excludeReports.isEmpty()){
                criteria= criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"), excludeReports.toArray(new Integer[0]), QueryConstants.NOT_IN));
            }
            query.setCriteria(criteria);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            if (dataSet.next()) {
                if (dataSet.getValue(1) != null) {
                    // The (long) cast on an Object unboxes through Long, so a non-Long value fails
                    // the same way as in the analyze reader.
                    lasttrainTimeMin = (long) dataSet.getValue(1);
                    lasttrainTimeMax = (long) dataSet.getValue(2);
                }
            }
            lasttrainTime.put("Min", lasttrainTimeMin);
            lasttrainTime.put("Max", lasttrainTimeMax);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching LastTrainTime, StackTrace : " + LogWriter.getStackTrace(e));
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return lasttrainTime;
    }

    /**
     * Writes time into the column named by columnName for the one report id. The name is passed
     * through as given, and a failed update is only logged.
     */
    public static void updateTime(Integer reportId, String columnName, long time) {
        try {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("updateTime -> subCategoryID : " + reportId + " columnName : " + columnName + " time : " + GeneralUtil.millisToTime(time));
            UpdateQuery updateObject = new UpdateQueryImpl("FwAnomalyDetectionReports");
            updateObject.setUpdateColumn(columnName, time);
            updateObject.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateObject);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while update Analytics time, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }

    public static void updateTrainingCount(Integer reportId) {
        try {
            LogWriter.ANOMALY_DETECTION_LOGGER.fine("updatet training count of report : " + reportId);
            UpdateQuery updateObject = new UpdateQueryImpl("FwAnomalyDetectionReports");
            // Builds TRAINING_COUNT + 1 as a column expression, so the database increments the
            // stored value in one UPDATE (for example, 4 becomes 5) instead of reading it and
            // writing it back. The BIGINT type is set on the expression.
            Column countIncr = Column.createOperation(Operation.operationType.ADD, Column.getColumn("FwAnomalyDetectionReports", "TRAINING_COUNT"), 1);
            countIncr.setType(Types.BIGINT);
            updateObject.setUpdateColumn("TRAINING_COUNT", countIncr);
            updateObject.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateObject);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Training count of report, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
}
