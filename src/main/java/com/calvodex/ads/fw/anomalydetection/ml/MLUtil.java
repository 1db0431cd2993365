/*
 * Static helpers that turn anomaly-model inputs and outputs into readable data. They pick
 * per-field values out of events and compare a value sequence with its allowed successors to find
 * where the pattern breaks. They also format obtained values and message templates, resolve an
 * entity field from prioritised unique keys, flatten an event into JSON and add to per-report
 * event counters in the statistics table. Time values go through TimeEncoder with the product zone
 * and the weekend list that the static initialiser loads once.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.anomalydetection.util.MapFormat;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;

import java.sql.Types;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MLUtil {

    /**
     * Weekend days taken from the WEEKENDS system parameter. The list stays null when the
     * parameter is absent and is passed to TimeEncoder as null.
     */
    static List<DayOfWeek> holidays = null;

    static {
        Object weekends = GeneralUtil.getSysParams("WEEKENDS");
        if (weekends != null) {
            holidays = new ArrayList<DayOfWeek>();
            // Expects comma-separated DayOfWeek constant names such as SATURDAY,SUNDAY.
            // DayOfWeek.valueOf is case- and space-sensitive, so ' SUNDAY' or 'sunday' throws and
            // the class fails to initialise.
            String[] hols = weekends.toString().split(",");
            for (int i = 0; i < hols.length; i++) {
                holidays.add(DayOfWeek.valueOf(hols[i]));
            }
        }
    }

    private MLUtil() {
    }

    /**
     * Encodes the time text with the product zone and the weekend list, then decodes the result
     * into the number that valueToString formats. The 60 argument is the same one used in
     * getPatternData's encoding.
     */
    public static double decodeMarkovTime(String time) {
        return TimeEncoder
                .decodeWeekends(TimeEncoder.encodeTimestamp(time, null, MLConstants.PRODUCT_ZONE_ID, 60, holidays, null), 60);
    }

    /**
     * For a value that is already encoded, such as an expected slot kept as text in topNEvents;
     * only the decode step runs.
     */
    public static double decodeMarkovTime(double time) {
        return TimeEncoder.decodeWeekends(time, 60);
    }

    /**
     * Values come out in fieldList order, so index i of the result lines up with fieldList.get(i),
     * which getPatternData relies on.
     */
    static List<String> getCurrentSequence(Event selectedEvent, List<String> fieldList) {
        List<String> currentSequence = new ArrayList<String>();
        for (String field : fieldList) {
            currentSequence.add(selectedEvent.get(field));
        }
        return currentSequence;
    }

    static String listToSequence(List<String> fieldList) {
        String resultString = "";
        int count = 0;
        for (String field : fieldList) {
            // count++ compares the index before incrementing, so the separator follows every
            // element but the last. For example, [USER, HOST, TIME] gives USER->HOST->TIME, and an
            // empty list gives an empty string.
            if (count++ != fieldList.size() - 1)
                resultString += field + "->";
            else
                resultString += field;
        }
        LogWriter.ANOMALY_DETECTION_LOGGER.info("listToSequence : " + resultString);
        return resultString;
    }

    /**
     * Walks adjacent value pairs, looks up the allowed successors of value i under the key
     * 'i-value' in topNEvents, and stops at the first successor not listed. MATCHED_SEQUENCE holds
     * the values up to that point, with the offending one in brackets. EXPECTED_VALUE holds the
     * allowed list, or is empty when every pair matched or the break counts as rare. Example:
     * fields [USER, ACTION], values [alice, delete] and {0-alice=[read, write]} give
     * alice->[delete] and [read, write].
     */
    static JSONObject getPatternData(List<String> fieldList, List<String> currentSequence, Map<String, List<String>> topNEvents) {
        JSONObject patternData = new JSONObject();
        try {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("currentSequence -> " + currentSequence.toString());
            LogWriter.ANOMALY_DETECTION_LOGGER.info("topNEvents -> " + topNEvents.toString());
            String expectedListString = "";
            String matchedSequence = currentSequence.get(0);
            for (int i = 0; i < currentSequence.size() - 1; i++) {
                // The field tested is the successor's, fieldList.get(i + 1), because the
                // comparison concerns the value that follows.
                if (fieldList.get(i + 1).equalsIgnoreCase(MLConstants.TIME_FIELD)) {
                    // The expected values are encoded slots as text, so the time is encoded the same
                    // way to look it up.
                    if (!topNEvents.get(i + "-" + currentSequence.get(i)).contains(String.valueOf(TimeEncoder.encodeTimestamp(currentSequence.get(i + 1), null, MLConstants.PRODUCT_ZONE_ID, 60, holidays, null)))) {
                        // The obtained time is decoded and formatted with LOW priority, exactly
                        // like each expected time below, so the two can be compared as text.
                        String obtainedTime = valueToString(MLUtil.decodeMarkovTime(currentSequence.get(i + 1)), MLConstants.PATTERN_BASED_ANOMALY, Model.Priority.LOW);
                        matchedSequence = matchedSequence + "->[" + obtainedTime + "]";
                        HashSet<String> expectedListTimeHash = new HashSet<String>();
                        for (String time : topNEvents.get(i + "-" + currentSequence.get(i))) {
                            expectedListTimeHash.add(valueToString(MLUtil.decodeMarkovTime(Double.parseDouble(time)), MLConstants.PATTERN_BASED_ANOMALY, Model.Priority.LOW));
                        }
                        expectedListString = expectedListTimeHash.toString();
                        // Different slots can render to the same text. When the obtained time
                        // reads like one of the expected ones, the expected list is cleared and
                        // the break is logged as a rare pattern.
                        if (expectedListTimeHash.contains(obtainedTime)) {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("Rare pattern obtained : obtained : " + obtainedTime + " expected : " + expectedListTimeHash.toString());
                            expectedListString = "";
                        }
                        break;
                    }
                    matchedSequence = matchedSequence + "->" + currentSequence.get(i + 1);
                } else {
                    if (!topNEvents.get(i + "-" + currentSequence.get(i)).contains(currentSequence.get(i + 1))) {
                        // A missing value, whether null or the text 'null', is not shown in
                        // brackets. It leaves the expected list empty, as in the rare case above.
                        if (currentSequence.get(i + 1) != null && !currentSequence.get(i + 1).equalsIgnoreCase("null")) {
                            matchedSequence = matchedSequence + "->[" + currentSequence.get(i + 1) + "]";
                            expectedListString = topNEvents.get(i + "-" + currentSequence.get(i)).toString();
                        } else {
                            LogWriter.ANOMALY_DETECTION_LOGGER.info("null value in currentSequence. Hence marking it as rare pattern");
                            expectedListString = "";
                        }
                        break;
                    }
                    matchedSequence = matchedSequence + "->" + currentSequence.get(i + 1);
                }
            }
            if(expectedListString==null)
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.severe("expectedListString is null. Hence empty string is added.");
                expectedListString = "";
            }
            LogWriter.ANOMALY_DETECTION_LOGGER.info("matchedSequence : " + matchedSequence);
            LogWriter.ANOMALY_DETECTION_LOGGER.info("expectedListString : " + expectedListString);
            patternData.put("MATCHED_SEQUENCE", matchedSequence);
            patternData.put("EXPECTED_VALUE", expectedListString);
            return patternData;
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in getPatternData, StackTrace : " + LogWriter.getStackTrace(e));
        }
        return patternData;
    }

    public static String getAnomalyMessage(Map<String, Object> messageKeys, int state) {
        String anomalyMessage = "";
        // An unknown state returns an empty string.
        switch (state) {
            case MLConstants.TIME_BASED_ANOMALY:
                anomalyMessage = MapFormat.format(MLConstants.TIME_BASED_ANOMALY_ENTITY, messageKeys);
                break;
            case MLConstants.COUNT_BASED_ANOMALY:
                anomalyMessage = MapFormat.format(MLConstants.COUNT_BASED_ANOMALY_ENTITY, messageKeys);
                break;
            case MLConstants.PATTERN_BASED_ANOMALY:
                // ANOMALY_TYPE must be present as an Integer; null or another type throws out of
                // this method, since nothing here catches it.
                if ((int) messageKeys.get("ANOMALY_TYPE") == MLConstants.PATTERN_MISMATCH) {
                    anomalyMessage = MapFormat.format(MLConstants.PATTERN_BASED_ANOMALY_MISMATCH, messageKeys);
                } else {
                    anomalyMessage = MapFormat.format(MLConstants.PATTERN_BASED_ANOMALY_RARE, messageKeys);
                }
                break;

        }
        return anomalyMessage;
    }

    static String valueToString(double obtained, int method, Model.Priority priority) {
        String valueString;
        // Counts are truncated to whole events, so 12.7 becomes 12 followed by MLConstants.EVENTS.
        if (method == MLConstants.COUNT_BASED_ANOMALY) {
            valueString = (int) obtained + MLConstants.EVENTS;
        } else {
            // A time value of exactly -1 is shown as a weekend instead of being passed to
            // DateTimeUtil; any other value is truncated to int first.
            if (obtained == -1) {
                valueString = "Anomaly detected on weekend";
                LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly detected on weekend");
            } else
                valueString = DateTimeUtil.getActivityTimeString((int) obtained, priority);
        }

        return valueString;
    }

    /**
     * Tries the unique keys in list order and keeps the first one that resolves to a value in the
     * event. PRIORITY -1 marks a composite key: field names joined by non-word characters, so
     * USER@DOMAIN with USER=alice and DOMAIN=corp yields alice@corp. If nothing resolves,
     * fieldName is the last key tried and fieldValue stays null.
     */
    static JSONObject getFieldInfo(Event selectedEvent, List<Map<String, Object>> uniquekeys) {

        String fieldValue = null;
        String fieldName = null;
        for (Map<String, Object> uniqueKey : uniquekeys) {
            // Each entry needs PRIORITY as an Integer for this cast, and a UNIQUE_KEY value.
            int priority = (int) uniqueKey.get("PRIORITY");
            fieldName = uniqueKey.get("UNIQUE_KEY").toString();
            if (priority == -1) {
                // Composite key: substitute each sub-field with its value from the event
                String[] subFields = fieldName.split("\\W");
                String compositeValue = fieldName;
                int j;
                for (j = 0; j < subFields.length; j++) {
                    String subfield = selectedEvent.getOrDefault(subFields[j], null);
                    if (subfield == null) {
                        break;
                    } else {
                        compositeValue = compositeValue.replace(subFields[j], subfield);
                    }
                }
                // Only a composite whose every sub-field was found ends the search; a partial
                // match moves on to the next key.
                if (j == subFields.length) {
                    fieldValue = compositeValue;
                    break;
                }
                continue;
            } else {
                fieldValue = selectedEvent.getOrDefault(fieldName, null);
                if (fieldValue != null) {
                    break;
                }
            }

        }

        JSONObject fieldInfo = new JSONObject();
        try {
            fieldInfo.put("fieldName", fieldName);
            // org.json drops a key that is put with a null value, so an unresolved field leaves
            // fieldValue out of the result.
            fieldInfo.put("fieldValue", fieldValue);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in getFieldInfo StackTrace : " + LogWriter.getStackTrace(e));
        }
        return fieldInfo;
    }

    /**
     * Adds eventsCount to TRAINED_EVENTS or ANALYZED_EVENTS for the report, and also to
     * INGESTED_EVENTS when that flag is set. For example, (false, 50, true) adds 50 to both
     * ANALYZED_EVENTS and INGESTED_EVENTS. The combined result is only logged, so failures never
     * reach the caller.
     */
    static void updateSubcategoryEventCount(Integer reportId, boolean isTrainedEvents, int eventsCount, boolean areIngestedEvents) {
        boolean result = false;
        if (isTrainedEvents) {
            result = updateStatisticsCount(reportId, "TRAINED_EVENTS", eventsCount);
        } else {
            result = updateStatisticsCount(reportId, "ANALYZED_EVENTS", eventsCount);
        }
        if (areIngestedEvents) {
            // The call sits on the right of &=, so the ingested update runs even when the first
            // update failed.
            result &= updateStatisticsCount(reportId, "INGESTED_EVENTS", eventsCount);
        }
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("Result of updating event count " + result);
    }

    private static boolean updateStatisticsCount(Integer reportId, String columnName, int count) {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("Updating count Detail - ReportId :" + reportId + " UpdateColumn :" + columnName + " Count :" + count);
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FwAnomalyDetectionReportStatistics");
            Criteria crit = new Criteria(Column.getColumn("FwAnomalyDetectionReportStatistics", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            // The database sets the column to its current value plus count, so repeated calls
            // accumulate rather than overwrite.
            Column updateColumn = Column.createOperation(Operation.operationType.ADD, Column.getColumn("FwAnomalyDetectionReportStatistics", columnName), count);
            updateColumn.setType(Types.INTEGER);
            updateQuery.setUpdateColumn(columnName, updateColumn);
            CommonUtil.getPersistence().update(updateQuery);
            return true;
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while updating AnomalyDetectionReport statistics, StackTrace : " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Copies every event field into ANOMALY_DETECTION_EVENT_DETAILS and adds the hour, day of week
     * and day of year derived from the time field. processedEvent is changed in place.
     */
    public static void eventToJSON(Event selectedEvent, JSONObject processedEvent) {
        try {
            JSONObject eventDetails = new JSONObject();
            for (Map.Entry<String, String> pairs : selectedEvent.entrySet()) {
                String key = pairs.getKey();
                String value = pairs.getValue();
                eventDetails.put(key, value);
                if (key.equals(MLConstants.TIME_FIELD)) {
                    // The time value must be epoch milliseconds. Non-numeric text throws, the
                    // catch logs it, and EVENT_DETAILS is never added, though earlier puts remain.
                    long millis = Long.parseLong(value);
                    // These derived fields use the JVM's default zone, not
                    // MLConstants.PRODUCT_ZONE_ID.
                    int hourOfDay = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getHour();
                    // getValue numbers the days from 1 for Monday to 7 for Sunday.
                    int dayOfweek = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfWeek().getValue();
                    int dayOfYear = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfYear();
                    processedEvent.put("ANOMALY_DETECTION_HOUR_OF_DAY", hourOfDay);
                    processedEvent.put("ANOMALY_DETECTION_DAY_OF_WEEK", dayOfweek);
                    processedEvent.put("ANOMALY_DETECTION_DAY_OF_YEAR", dayOfYear);
                }
            }
            processedEvent.put("ANOMALY_DETECTION_EVENT_DETAILS", eventDetails);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe(LogWriter.getStackTrace(e));
        }
    }

    public static void syncNonSeasonalEMAModels(Object[] models) {
        long startTime = System.currentTimeMillis();
        // Each element must be a model id String; any other type throws ClassCastException and
        // ends the loop, leaving later models unsynced.
        for (Object model : models) {
            AnomalyAnalyser.syncModel((String) model, Model.MLAlgorithm.EMA_NONSEASONAL, Model.EncodingScheme.NULL);
        }
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("Time taken to update non-seasonal EMA models:" + Arrays.toString(models) + " from redis to disk: " + (System.currentTimeMillis() - startTime));
    }
}
