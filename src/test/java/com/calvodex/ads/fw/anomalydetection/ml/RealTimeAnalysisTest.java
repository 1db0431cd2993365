/*
 * Trains a report directly and then runs PRODUCT.analyzeEvent on single events. Setup inserts the
 * report, its entity mapping and unique key, a source mapping, and three base models. It registers
 * the report and trains each model on fixed January 2024 events, as the training job would. The
 * RPCA models are trained per entity and the pattern model once with no entity. Each test scores
 * one event on a workday not used in training. Events are checked for time, count and pattern
 * anomalies, plus the cases of spaced keys, a failing base model, an unknown report and a missing
 * key.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionMLStarter;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionReport;
import com.calvodex.ads.fw.anomalydetection.starter.ReportCollectionManager;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Real-time analysis of one event against a report whose RPCA (TIME, TIME_EVENT) and Markov chain models were trained. */
class RealTimeAnalysisTest {

    /**
     * One id serves as the report id, unique key id and source suffix, so cleanUp can find every
     * row it inserted.
     */
    static final int REPORT = 9401;
    /**
     * analyzeEvent is not overridden here and comes from the interface, so the stub only supplies
     * empty fetch results and a dumper that accepts everything.
     */
    static final AnomalyDetectionInterface PRODUCT = new AnomalyDetectionInterface() {
        public int fetchEventsCount(long s, long e, JSONObject q, String f) { return 0; }
        public List<Event> fetchEvents(long s, long e, int from, int size, JSONObject q, String f) { return new ArrayList<>(); }
        public Event fetchEvent(long id) { return null; }
        public boolean anomalyDumper(List<JSONObject> anomalies) { return true; }
    };

    /** Days of January 2024 that are weekend days neither for the module nor for the engine (WEEKENDS as each read it). */
    static final List<Integer> WORKDAYS = new ArrayList<>();

    /**
     * Passing a null user leaves USER out entirely, which is how eventWithoutUniqueKeySkipsRpca
     * builds an event with no key. The time is stored as epoch milliseconds in string form.
     */
    static Event event(String user, String action, int day, int hour, int minute) {
        Event event = new Event();
        if (user != null) {
            event.put("USER", user);
        }
        event.put("ACTION", action);
        event.put(MLConstants.TIME_FIELD, "" + ZonedDateTime.of(2024, 1, day, hour, minute, 0, 0, MLConstants.PRODUCT_ZONE_ID).toInstant().toEpochMilli());
        return event;
    }

    /**
     * Returns the first column of the first row, which is the generated id named in the
     * statement's RETURNING clause.
     */
    static long insertReturning(String statement, Object... params) throws Exception {
        return TestReports.number(TestReports.rows(statement, params).get(0).values().iterator().next());
    }

    @BeforeAll
    static void trainReport() throws Exception {
        // Removes rows left behind by an earlier run that stopped before @AfterAll.
        cleanUp();
        new AnomalyDetectionMLStarter().configureMLModule();
        // A day counts as a workday only if neither the WEEKENDS parameter nor MLUtil.holidays
        // includes it. The holidays set may still be null here.
        String weekends = GeneralUtil.getSysParams("WEEKENDS");
        for (int day = 1; day <= 31; day++) {
            DayOfWeek dayOfWeek = LocalDate.of(2024, 1, day).getDayOfWeek();
            if (!weekends.contains(dayOfWeek.name()) && (MLUtil.holidays == null || !MLUtil.holidays.contains(dayOfWeek))) {
                WORKDAYS.add(day);
            }
        }
        TestReports.execute("INSERT INTO FwAnomalyDetectionReports (REPORT_ID, QUERY_PARAMS) VALUES (?, '{}')", REPORT);
        TestReports.execute("INSERT INTO FwAnomalyDetectionEventEntityMapping (REPORT_ID, SOURCE) VALUES (?, ?)", REPORT, "test" + REPORT);
        TestReports.execute("INSERT INTO FwAnomalyDetectionEntityUniqueKey (UNIQUE_KEY_ID, UNIQUE_KEY) VALUES (?, 'USER')", REPORT);
        long sourceMap = insertReturning("INSERT INTO FwAnomalyDetectionSourceMapping (MODULE_TYPE_ID, PARENT_ID) VALUES (?, ?) RETURNING SOURCE_MAP_ID",
                MLConstants.MODULE_ANOMALY_DETECTION, REPORT);
        String columns = "INSERT INTO FwAnomalyDetectionModelTable (SOURCE_MAP_ID, ALGORITHM_ID, ENCODING_SCHEME_ID, PRIORITY_ID, ENTITY_TYPE, FEATURE_LIST)"
                + " VALUES (?, ?, ?, 3, 0, ?) RETURNING BASE_MODEL_ID";
        // The two models without a feature list are the RPCA ones. The third model's feature list
        // gives the field order of its pattern, USER then ACTION then time.
        long rpca = insertReturning(columns, sourceMap, 1, 1, null);
        long rpcaCount = insertReturning(columns, sourceMap, 1, 3, null);
        insertReturning(columns, sourceMap, 2, 0, "USER,ACTION," + MLConstants.TIME_FIELD);
        // Only the RPCA models are mapped to the USER key. An event with no USER therefore reaches
        // the pattern model alone.
        for (long baseModel : new long[] {rpca, rpcaCount}) {
            TestReports.execute("INSERT INTO FwAnomalyDetectionModelUniqueKeyMapping (BASE_MODEL_ID, UNIQUE_KEY_ID, PRIORITY) VALUES (?, ?, 1)", baseModel, REPORT);
        }

        ReportCollectionManager.getCollectionManager().registerAll(Map.of(REPORT, new AnomalyDetectionReport(REPORT, new JSONObject())));
        AnomalyDetectionReport report = ReportCollectionManager.getCollectionManager().getReportObject(REPORT);
        // Three entries confirm that the registered report loaded every base model inserted above.
        assertEquals(3, report.getBaseModelMap().size());

        // alice logs in at about 9 and 10 on five working days.
        List<Event> training = new ArrayList<>();
        // The first five workdays are used for training, so the tests score on later workdays the
        // models have not seen.
        for (int day : WORKDAYS.subList(0, 5)) {
            training.add(event("alice", "login", day, 9, 10));
            training.add(event("alice", "login", day, 10, 40));
        }
        // The TIME_EVENT model is trained for dave alone, who logs in twice between 9 and 10.
        List<Event> twice = new ArrayList<>();
        // Two logins in the 9 to 10 slot on each day make two events per slot dave's usual count.
        // A third in the same slot goes past the threshold.
        for (int day : WORKDAYS.subList(0, 5)) {
            twice.add(event("dave", "login", day, 9, 10));
            twice.add(event("dave", "login", day, 9, 40));
        }
        // Trained and registered as the training job does: RPCA per entity, Markov chain once.
        for (AnomalyDetectionModelObject model : report.getBaseModelMap().values()) {
            long baseModel = model.getBaseModelID();
            if (model.getMLAlgorithm() == Model.MLAlgorithm.RPCA) {
                boolean count = model.getEncodingScheme() == Model.EncodingScheme.TIME_EVENT;
                JSONObject idInfo = DBServerUtil.getIDInfo(count ? "dave" : "alice", REPORT, baseModel);
                DBServerUtil.addInnerModelID(baseModel, idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"), model.train(count ? twice : training));
            } else {
                DBServerUtil.addInnerModelID(baseModel, -1L, -1, model.train(training));
            }
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        TestReports.execute("DELETE FROM FwAnomalyDetectionSourceMapping WHERE PARENT_ID = ?", REPORT);
        TestReports.execute("DELETE FROM FwAnomalyDetectionReports WHERE REPORT_ID = ?", REPORT);
        TestReports.execute("DELETE FROM FwAnomalyDetectionEntityUniqueKey WHERE UNIQUE_KEY_ID = ?", REPORT);
        TestReports.execute("DELETE FROM FwAnomalyDetectionUniqueEntities WHERE SOURCE = ?", "test" + REPORT);
        TestReports.execute("DELETE FROM FwAnomalyDetectionEventEntityMapping WHERE REPORT_ID = ?", REPORT);
    }

    /**
     * Returns the first anomaly of the given type, or null when the result has none of that type.
     */
    static JSONObject details(JSONObject result, int type) {
        JSONArray anomalies = result.getJSONArray("anomaliesDetails");
        for (int i = 0; i < anomalies.length(); i++) {
            if (anomalies.getJSONObject(i).getInt("ANOMALY_DETECTION_ANOMALY_TYPE") == type) {
                return anomalies.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void usualEventIsNoAnomaly() {
        // The event falls in the 9 o'clock slot alice trained on, and follows her trained
        // sequence. The result therefore has no anomaliesDetails key at all.
        JSONObject result = PRODUCT.analyzeEvent(event("alice", "login", WORKDAYS.get(6), 9, 20), REPORT);
        assertFalse(result.getBoolean("isAnomaly"), result.toString());
        assertFalse(result.has("anomaliesDetails"));
    }

    @Test
    void unusedHourIsTimeAnomaly() {
        // Alice never logged in at 3, so the TIME model flags the hour. The pattern model also
        // sees an untrained time here.
        JSONObject result = PRODUCT.analyzeEvent(event("alice", "login", WORKDAYS.get(6), 3, 20), REPORT);
        assertTrue(result.getBoolean("isAnomaly"), result.toString());
        JSONObject time = details(result, 1);
        assertEquals("alice", time.getString("ANOMALY_DETECTION_ENTITY_NAME"));
        assertEquals("(3:00 to 4:00) AM", time.getString("ANOMALY_DETECTION_ACTUAL_VALUE"));
        String message = time.getString("ANOMALY_DETECTION_ANOMALY_MESSAGE");
        assertTrue(message.startsWith("<b>Entity :</b> alice<br><b>Obtained :</b> (3:00 to 4:00) AM<br><b>Expected :</b> ("), message);
        // Both hours alice trained on could be reported as expected, so either label is accepted.
        assertTrue(message.contains("(9:00 to 10:00) AM") || message.contains("(10:00 to 11:00) AM"), message);
        assertTrue(time.getDouble("ANOMALY_DETECTION_SCORE") > 0.2);
    }

    @Test
    void unseenSequenceIsPatternAnomaly() {
        // The hour is usual but "delete" never followed alice. Only the pattern model fires,
        // bracketing the value at the ACTION field.
        JSONObject result = PRODUCT.analyzeEvent(event("alice", "delete", WORKDAYS.get(6), 9, 20), REPORT);
        assertTrue(result.getBoolean("isAnomaly"), result.toString());
        assertEquals(1, result.getJSONArray("anomaliesDetails").length());
        JSONObject pattern = details(result, 3);
        String sequence = "USER->ACTION->" + MLConstants.TIME_FIELD;
        assertEquals(sequence, pattern.getString("ANOMALY_DETECTION_BASE_MODEL_PATTERN"));
        assertEquals("alice->[delete]", pattern.getString("ANOMALY_DETECTION_ACTUAL_VALUE"));
        assertEquals("[login]", pattern.getString("ANOMALY_DETECTION_EXPECTED_VALUE"));
        assertEquals("<b>Pattern :</b> " + sequence + "<br><b>Obtained :</b> alice->[delete]<br><b>Expected :</b> [login]</p></div>",
                pattern.getString("ANOMALY_DETECTION_ANOMALY_MESSAGE"));
    }

    @Test
    void eventsPastThresholdInOneSlotAreCountAnomaly() {
        // Each call scores one event; the model counts those it analysed before in the same day and hour.
        for (int minute : new int[] {5, 20}) {
            assertNull(details(PRODUCT.analyzeEvent(event("dave", "login", WORKDAYS.get(7), 9, minute), REPORT), 2));
        }
        JSONObject count = details(PRODUCT.analyzeEvent(event("dave", "login", WORKDAYS.get(7), 9, 35), REPORT), 2);
        assertEquals("dave", count.getString("ANOMALY_DETECTION_ENTITY_NAME"));
        // The third event makes 3 against the trained threshold of 2, and both are shown in
        // events.
        assertEquals("<b>Entity :</b> dave<br><b>Obtained :</b> 3 events<br><b>Threshold :</b> 2 events</p></div>",
                count.getString("ANOMALY_DETECTION_ANOMALY_MESSAGE"));
    }

    @Test
    void keyWithSpacesIsTheTrainedEntity() {
        // Surrounding spaces in the key are trimmed, so " alice " resolves to the trained entity
        // alice.
        JSONObject time = details(PRODUCT.analyzeEvent(event(" alice ", "login", WORKDAYS.get(6), 3, 20), REPORT), 1);
        assertEquals("alice", time.getString("ANOMALY_DETECTION_ENTITY_NAME"));
    }

    @Test
    void failingBaseModelKeepsTheOthersResults() {
        // erin has an inner model of the TIME base model that the engine does not hold, so scoring her there fails.
        AnomalyDetectionModelObject time = ReportCollectionManager.getCollectionManager().getReportObject(REPORT).getBaseModelMap().values().stream()
                .filter(model -> model.getEncodingScheme() == Model.EncodingScheme.TIME).findFirst().get();
        JSONObject idInfo = DBServerUtil.getIDInfo("erin", REPORT, time.getBaseModelID());
        // The inner model id is random, so the engine holds no model for it and scoring erin
        // against TIME fails.
        DBServerUtil.addInnerModelID(time.getBaseModelID(), idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"), "lost-" + UUID.randomUUID());

        JSONObject result = PRODUCT.analyzeEvent(event("erin", "login", WORKDAYS.get(6), 9, 20), REPORT);
        assertTrue(result.getBoolean("isAnomaly"), result.toString());
        // The failing TIME model does not stop the pattern model. Its anomaly for erin's unseen
        // sequence is still returned.
        assertEquals("erin->[login]", details(result, 3).getString("ANOMALY_DETECTION_ACTUAL_VALUE"));
    }

    @Test
    void unknownReportGivesEmptyObject() {
        // 9499 was never registered, so the result is an empty JSON object with no isAnomaly key.
        assertEquals(0, PRODUCT.analyzeEvent(event("alice", "login", WORKDAYS.get(6), 9, 20), 9499).length());
    }

    @Test
    void eventWithoutUniqueKeySkipsRpca() {
        // At an hour alice never used, but without USER: only the Markov chain model scores it.
        JSONObject result = PRODUCT.analyzeEvent(event(null, "login", WORKDAYS.get(6), 3, 20), REPORT);
        assertTrue(result.getBoolean("isAnomaly"), result.toString());
        JSONArray anomalies = result.getJSONArray("anomaliesDetails");
        // The RPCA models are skipped entirely, leaving a single pattern anomaly and no time
        // anomaly.
        assertEquals(1, anomalies.length());
        assertEquals(3, anomalies.getJSONObject(0).getInt("ANOMALY_DETECTION_ANOMALY_TYPE"));
    }
}
