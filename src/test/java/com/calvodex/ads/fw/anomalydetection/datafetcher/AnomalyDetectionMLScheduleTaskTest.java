/*
 * Checks the scheduled analysis task end to end against the example product. Each test prepares
 * the reports with TestReports, starts AnomalyDetectionService, and then runs the task once. The
 * first test inspects the anomalies handed to the product and the statistics stored for the
 * report. It also checks that a report whose product count is -1 is neither trained nor analysed.
 * The second test makes one entity's scoring fail and checks two things: the analyse checkpoint
 * stays where it was, and the count monitoring thread still ends.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.service.AnomalyDetectionService;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;

import example.ExampleHost;
import example.ExampleProduct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AnomalyDetectionMLScheduleTaskTest {

    @Test
    void scheduledAnalysisHandsTheProductTimeCountAndPatternAnomalies() throws Exception {
        // The returned product records in its received list every anomaly the task hands it, so
        // the assertions below read that list.
        ExampleProduct product = TestReports.prepare();
        // The product serves no firewall events: its count is -1 for this report.
        ExampleHost.addReport(2, new JSONObject().put("SOURCE", "Firewall"));
        // The service must be started before executeTask, since the task works on the reports the
        // service has loaded.
        new AnomalyDetectionService().start();
        // The expected window ends at the current hour, floored. Analysis covers the day before it
        // and ingestion the eight days before it, as the statistics checks below assert.
        long end = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis());
        long day = DateTimeUtil.ONE_DAY_IN_MILLI_SECONDS;

        new AnomalyDetectionMLScheduleTask().executeTask(null);

        // The anomalies are grouped by type: 1 is time, 2 is count and 3 is pattern, matching the
        // message forms in AnomalyMessageTest. All three types must be present.
        Map<Integer, List<JSONObject>> byType = product.received.stream().collect(Collectors.groupingBy(a -> a.getInt("ANOMALY_DETECTION_ANOMALY_TYPE")));
        assertEquals(List.of(1, 2, 3), byType.keySet().stream().sorted().collect(Collectors.toList()));
        product.received.forEach(anomaly -> assertEquals(ExampleHost.REPORT_ID, anomaly.getInt("ANOMALY_DETECTION_REPORT_ID")));
        assertEquals("alice", byType.get(1).get(0).getString("ANOMALY_DETECTION_ENTITY_NAME"));
        JSONObject count = byType.get(2).get(0);
        assertEquals("bob", count.getString("USER_NAME"));
        // A count anomaly lists the ids of the events counted in its slot, so it carries more than
        // one id.
        assertTrue(count.getJSONArray("ANOMALY_DETECTION_COUNT_EVENT_IDS").length() > 1);
        // The brackets mark the first field value the pattern model did not expect, here the host
        // after carol.
        assertEquals("carol->[SRV-DB01]", byType.get(3).get(0).getString("ANOMALY_DETECTION_ACTUAL_VALUE"));

        Map<String, Object> report = TestReports.rows("SELECT * FROM FwAnomalyDetectionReports r JOIN FwAnomalyDetectionReportStatistics s ON s.REPORT_ID = r.REPORT_ID WHERE r.REPORT_ID = ?", ExampleHost.REPORT_ID).get(0);
        assertEquals(end, TestReports.number(report.get("LAST_ANALYZE_TIME")));
        assertEquals(product.fetchEventsCount(end - day, end, TestReports.QUERY, "Analyze"), TestReports.number(report.get("ANALYZED_EVENTS")));
        assertEquals(product.fetchEventsCount(end - 8 * day, end, TestReports.QUERY, "Analyze"), TestReports.number(report.get("INGESTED_EVENTS")));

        // Report 2 was skipped entirely, so both of its checkpoints keep their initial -1.
        Map<String, Object> excluded = TestReports.rows("SELECT * FROM FwAnomalyDetectionReports WHERE REPORT_ID = ?", 2).get(0);
        assertEquals(-1, TestReports.number(excluded.get("LAST_TRAIN_TIME")));
        assertEquals(-1, TestReports.number(excluded.get("LAST_ANALYZE_TIME")));
    }

    @Test
    void failedPageKeepsItsCheckpointAndEndsCountMonitoring() throws Exception {
        TestReports.prepare();
        new AnomalyDetectionService().start();
        // Models are trained first so that analysis has something to score. Removing carol's TIME
        // model afterwards makes her scoring fail.
        new TrainingTask().executeTask(null);
        TestReports.loseModel("carol", MLConstants.ENCODING_TIME);

        // The one page of the last day holds carol's events, whose scoring fails: the schedule ends all the same.
        new AnomalyDetectionMLScheduleTask().executeTask(null);

        Map<String, Object> report = TestReports.rows("SELECT * FROM FwAnomalyDetectionReports WHERE REPORT_ID = ?", ExampleHost.REPORT_ID).get(0);
        // The page failed, so LAST_ANALYZE_TIME is not moved forward and the same window is
        // analysed again on the next run.
        assertEquals(-1, TestReports.number(report.get("LAST_ANALYZE_TIME")));
        // Any live thread whose stack contains countQueueMonitoring must finish within five
        // seconds. A thread that outlives this is still blocked waiting for count rows that will
        // never arrive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().contains("countQueueMonitoring"))) {
                thread.join(5000);
                assertFalse(thread.isAlive(), "the count dumper still waits for rows");
            }
        }
    }
}
