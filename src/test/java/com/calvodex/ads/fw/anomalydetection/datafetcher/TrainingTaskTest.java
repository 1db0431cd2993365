/*
 * Checks the scheduled training task. After a run, each entity must have an inner model per RPCA
 * encoding, each stored as a directory under the model store path. The report's train checkpoint,
 * training count and trained event count must also be updated. A second test makes a retraining
 * fail and checks that the checkpoint and count stay as the first run left them.
 */
package com.calvodex.ads.fw.anomalydetection.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.service.AnomalyDetectionService;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;

import example.ExampleHost;
import example.ExampleProduct;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TrainingTaskTest {

    @Test
    void scheduledTrainingCreatesInnerModelsPerEntityAndMovesTheTrainTime() throws Exception {
        ExampleProduct product = TestReports.prepare();
        new AnomalyDetectionService().start();
        // The expected end of the training window is the current hour, floored, minus one day. The
        // last day is left for analysis.
        long end = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis());
        long day = DateTimeUtil.ONE_DAY_IN_MILLI_SECONDS;

        new TrainingTask().executeTask(null);

        // The query joins each inner model to its base model and then to the source mapping of
        // this report. The LEFT JOIN keeps inner models with no entity row; their ENTITY_NAME
        // comes back null.
        List<Map<String, Object>> innerModels = TestReports.rows("SELECT m.ENCODING_SCHEME_ID, i.MODEL_ID, e.ENTITY_NAME FROM FwAnomalyDetectionInnerModelTable i"
                + " JOIN FwAnomalyDetectionModelTable m ON m.BASE_MODEL_ID = i.BASE_MODEL_ID JOIN FwAnomalyDetectionSourceMapping s ON s.SOURCE_MAP_ID = m.SOURCE_MAP_ID"
                + " LEFT JOIN FwAnomalyDetectionUniqueEntities e ON e.ENTITY_ID = i.ENTITY_ID WHERE s.PARENT_ID = ? ORDER BY e.ENTITY_NAME", ExampleHost.REPORT_ID);
        // The loop below accounts for six rows: alice, bob and carol for each of the TIME and
        // TIME_EVENT encodings. The seventh row is an inner model of another encoding.
        assertEquals(7, innerModels.size());
        for (int encoding : new int[]{MLConstants.ENCODING_TIME, MLConstants.ENCODING_TIME_EVENT}) {
            assertEquals(List.of("alice", "bob", "carol"), innerModels.stream().filter(m -> TestReports.number(m.get("ENCODING_SCHEME_ID")) == encoding)
                    .map(m -> m.get("ENTITY_NAME")).collect(Collectors.toList()));
        }
        // Every inner model id names a directory under ML_STORE_PATH, where the trained model is
        // stored.
        innerModels.forEach(m -> assertTrue(new File(MLConstants.ML_STORE_PATH, (String) m.get("MODEL_ID")).isDirectory()));

        Map<String, Object> report = TestReports.rows("SELECT * FROM FwAnomalyDetectionReports r JOIN FwAnomalyDetectionReportStatistics s ON s.REPORT_ID = r.REPORT_ID WHERE r.REPORT_ID = ?", ExampleHost.REPORT_ID).get(0);
        assertEquals(end - day, TestReports.number(report.get("LAST_TRAIN_TIME")));
        assertEquals(1, TestReports.number(report.get("TRAINING_COUNT")));
        // Trained events are the product's count over the seven days from end minus eight days to
        // end minus one day.
        assertEquals(product.fetchEventsCount(end - 8 * day, end - day, TestReports.QUERY, "Training"), TestReports.number(report.get("TRAINED_EVENTS")));
    }

    @Test
    void failedRetrainingKeepsTheTrainTime() throws Exception {
        TestReports.prepare();
        new AnomalyDetectionService().start();
        long end = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis());
        // The first training succeeds and sets the checkpoint. Removing carol's model then makes
        // her update in the retraining fail.
        new TrainingTask().executeTask(null);
        TestReports.loseModel("carol", MLConstants.ENCODING_TIME);

        // The retraining of the last day updates carol's model, which fails.
        new TrainingTask().executeTask(null);

        Map<String, Object> report = TestReports.rows("SELECT * FROM FwAnomalyDetectionReports WHERE REPORT_ID = ?", ExampleHost.REPORT_ID).get(0);
        // The failed retraining leaves LAST_TRAIN_TIME and TRAINING_COUNT exactly as the first run
        // set them.
        assertEquals(end - DateTimeUtil.ONE_DAY_IN_MILLI_SECONDS, TestReports.number(report.get("LAST_TRAIN_TIME")));
        assertEquals(1, TestReports.number(report.get("TRAINING_COUNT")));
    }
}
