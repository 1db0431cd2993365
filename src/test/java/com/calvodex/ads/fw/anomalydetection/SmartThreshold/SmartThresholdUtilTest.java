/*
 * Exercises smart thresholds end to end: each test configures a profile id, drives
 * getThresholdCount with events set at fixed steps after BASE, and then checks three places. Those
 * places are database rows read back by plain SQL, model folders under ML_STORE_PATH, and private
 * static state of SmartThresholdHandler reached by reflection. setUp prepares the ML module once
 * and clears leftover profiles. cleanUp deletes every listed profile after each test, so no test
 * depends on another's rows, folders or in-memory models.
 */
package com.calvodex.ads.fw.anomalydetection.SmartThreshold;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionMLStarter;
import com.zoho.za.ano.ml.model.Event;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Smart thresholds through SmartThresholdUtil, over the test database and the ML engine stand-in. */
class SmartThresholdUtilTest {

    /**
     * Profile ids, passed as the parent id of the source mapping; UNKNOWN is never configured.
     */
    static final long CONFIGURE = 9500, COUNT = 9510, UNKNOWN = 9519, LOAD = 9520, DELETE = 9530, SYNC = 9540;
    /**
     * The ids that setUp and cleanUp delete; UNKNOWN is left out because it never gets rows or a
     * model.
     */
    static final List<Long> PROFILES = Arrays.asList(CONFIGURE, COUNT, LOAD, DELETE, SYNC);
    /**
     * Fifteen minutes in milliseconds, matching the 15 passed to getThresholdCount. As the
     * interval-start assertions expect, BASE + i * MS falls at the start of the i-th interval
     * after BASE.
     */
    static final long MS = 15 * 60000L;
    /** 2024-01-01T00:00Z, an interval start. */
    static final long BASE = 1704067200000L;

    /**
     * Inner model rows carry only BASE_MODEL_ID, so the join climbs to the source mapping to
     * filter by profile. Parameters are, in order, the profile id, the entity id and the module
     * type. No row means the entity has no inner model.
     */
    static final String INNER_ROWS = "SELECT i.MODEL_ID FROM FwAnomalyDetectionInnerModelTable i"
            + " JOIN FwAnomalyDetectionModelTable m ON m.BASE_MODEL_ID = i.BASE_MODEL_ID"
            + " JOIN FwAnomalyDetectionSourceMapping s ON s.SOURCE_MAP_ID = m.SOURCE_MAP_ID"
            + " WHERE s.PARENT_ID = ? AND i.ENTITY_ID = ? AND s.MODULE_TYPE_ID = ?";

    @BeforeAll
    static void setUp() {
        // Run once before any SmartThresholdUtil call. The delete then removes anything an earlier
        // run left behind; the list is copied so that PROFILES itself is never handed over.
        new AnomalyDetectionMLStarter().configureMLModule();
        SmartThresholdUtil.deleteSmartThreshold(new ArrayList<>(PROFILES));
    }

    @AfterEach
    void cleanUp() {
        SmartThresholdUtil.deleteSmartThreshold(new ArrayList<>(PROFILES));
    }

    @Test
    void configureStoresRowsAndKeepsModelInMemory() throws Exception {
        // Alias USER_NAME and entity type 2; one source mapping and one base model are expected.
        SmartThresholdUtil.configureSmartThreshold(CONFIGURE, "USER_NAME", 2);
        List<List<Object>> rows = query("SELECT s.SOURCE_MAP_ID, m.BASE_MODEL_ID, m.ALGORITHM_ID, m.FEATURE_LIST, m.ENTITY_TYPE"
                + " FROM FwAnomalyDetectionSourceMapping s JOIN FwAnomalyDetectionModelTable m ON m.SOURCE_MAP_ID = s.SOURCE_MAP_ID"
                + " WHERE s.PARENT_ID = ? AND s.MODULE_TYPE_ID = ?", CONFIGURE, MLConstants.MODULE_SMART_THRESHOLD);
        assertEquals(1, rows.size());
        assertNotNull(rows.get(0).get(0));
        assertNotNull(rows.get(0).get(1));
        // Columns 2 to 4 are ALGORITHM_ID, FEATURE_LIST and ENTITY_TYPE: the alias lands in
        // FEATURE_LIST and the entity type in ENTITY_TYPE.
        assertEquals(Arrays.asList(3, "USER_NAME", 2), rows.get(0).subList(2, 5));
        // Configuring also puts the base model into the handler's static map, keyed by profile id.
        assertTrue(baseModels().containsKey(CONFIGURE));

        // The one- and two-argument forms default the alias and entity type.
        SmartThresholdUtil.deleteSmartThreshold(CONFIGURE);
        // Defaults: an empty alias and entity type -1. The query orders by PARENT_ID, so
        // CONFIGURE's row comes before COUNT's.
        SmartThresholdUtil.configureSmartThreshold(CONFIGURE);
        SmartThresholdUtil.configureSmartThreshold(COUNT, "HOST");
        assertEquals(Arrays.asList(Arrays.asList("", -1), Arrays.asList("HOST", -1)),
                query("SELECT m.FEATURE_LIST, m.ENTITY_TYPE FROM FwAnomalyDetectionSourceMapping s JOIN FwAnomalyDetectionModelTable m"
                        + " ON m.SOURCE_MAP_ID = s.SOURCE_MAP_ID WHERE s.PARENT_ID IN (?, ?) AND s.MODULE_TYPE_ID = ? ORDER BY s.PARENT_ID",
                        CONFIGURE, COUNT, MLConstants.MODULE_SMART_THRESHOLD));
        assertTrue(baseModels().containsKey(CONFIGURE));

        // The model in memory trains an entity's inner model at its first event.
        assertFalse(SmartThresholdUtil.getThresholdCount(event(BASE), CONFIGURE, 1, 15).getBoolean("isThresholdAnomaly"));
        assertEquals(1, query(INNER_ROWS, CONFIGURE, 1, MLConstants.MODULE_SMART_THRESHOLD).size());
    }

    @Test
    void thresholdCount() throws Exception {
        SmartThresholdUtil.configureSmartThreshold(COUNT);
        // Ordered: one event in each of five intervals (the first trains), then a burst of four.
        for (int i = 0; i < 5; i++) {
            // Comparing the whole string shows that an unflagged ordered answer holds the flag and
            // nothing else.
            assertEquals("{\"isThresholdAnomaly\":false}", SmartThresholdUtil.getThresholdCount(event(BASE + i * MS), COUNT, 1, 15).toString());
        }
        // Five events over five intervals still give one inner model; only the first event trains.
        assertEquals(1, query(INNER_ROWS, COUNT, 1, MLConstants.MODULE_SMART_THRESHOLD).size());
        List<Boolean> flags = new ArrayList<>();
        // Four events one second apart, all in the sixth interval (BASE + 5 * MS). The second and
        // fourth are flagged, each with a thresholdCount of 2.
        for (int k = 0; k < 4; k++) {
            JSONObject result = SmartThresholdUtil.getThresholdCount(event(BASE + 5 * MS + k * 1000), COUNT, 1, 15);
            flags.add(result.getBoolean("isThresholdAnomaly"));
            if (result.getBoolean("isThresholdAnomaly")) {
                assertEquals(2, result.getInt("thresholdCount"));
            }
        }
        assertEquals(Arrays.asList(false, true, false, true), flags);

        // Unordered: the same, with the interval of each event.
        for (int i = 0; i < 5; i++) {
            // The five-argument form with true is the unordered mode. Entity 2 is used, so it
            // trains a model of its own, separate from entity 1's.
            assertFalse(SmartThresholdUtil.getThresholdCount(event(BASE + i * MS), COUNT, 2, 15, true).getBoolean("isThresholdAnomaly"));
        }
        flags.clear();
        for (int k = 0; k < 4; k++) {
            JSONObject result = SmartThresholdUtil.getThresholdCount(event(BASE + 5 * MS + k * 1000), COUNT, 2, 15, true);
            flags.add(result.getBoolean("isThresholdAnomaly"));
            // The interval start comes back as a string and the previous interval start as a long,
            // so each is read with the matching getter.
            assertEquals(String.valueOf(BASE + 5 * MS), result.getString("eventIntervalStartTime"));
            assertTrue(result.getBoolean("isFromCurrentInterval"));
            assertEquals(BASE + 4 * MS, result.getLong("prevIntervalStartTime"));
        }
        assertEquals(Arrays.asList(false, true, false, true), flags);
        // An event in the seventh interval moves the current interval on. The late event from the
        // sixth interval then reports isFromCurrentInterval false, and its prevIntervalStartTime
        // becomes BASE + 5 * MS instead of BASE + 4 * MS.
        SmartThresholdUtil.getThresholdCount(event(BASE + 6 * MS), COUNT, 2, 15, true);
        JSONObject late = SmartThresholdUtil.getThresholdCount(event(BASE + 5 * MS + 9000), COUNT, 2, 15, true);
        assertFalse(late.getBoolean("isFromCurrentInterval"));
        assertEquals(String.valueOf(BASE + 5 * MS), late.getString("eventIntervalStartTime"));
        assertEquals(BASE + 5 * MS, late.getLong("prevIntervalStartTime"));

        // An unconfigured profile answers with the bare false flag, and asking does not create a
        // base model in memory.
        assertEquals("{\"isThresholdAnomaly\":false}", SmartThresholdUtil.getThresholdCount(event(BASE), UNKNOWN, 1, 15, true).toString());
        assertFalse(baseModels().containsKey(UNKNOWN));
    }

    @Test
    void loadAndReload() throws Exception {
        SmartThresholdUtil.configureSmartThreshold(LOAD, "USER_NAME", 1);
        // Drop the profile from memory only (as in a fresh start), leaving its rows in the database.
        baseModels().remove(LOAD);
        // With the profile missing from memory, the six-argument call trains nothing, even though
        // the rows still exist.
        SmartThresholdUtil.getThresholdCount(event(BASE), LOAD, 1, 1, 15, null);
        assertTrue(query(INNER_ROWS, LOAD, 1, MLConstants.MODULE_SMART_THRESHOLD).isEmpty());

        // Loading reads the stored profile back into the map, after which the same call trains one
        // inner model.
        SmartThresholdUtil.loadSmartThresholdBaseModels();
        assertTrue(baseModels().containsKey(LOAD));
        SmartThresholdUtil.getThresholdCount(event(BASE), LOAD, 1, 1, 15, null);
        assertEquals(1, query(INNER_ROWS, LOAD, 1, MLConstants.MODULE_SMART_THRESHOLD).size());

        // Reload clears memory first: a profile gone from the database is dropped, the others rebuilt.
        SmartThresholdUtil.configureSmartThreshold(DELETE);
        // The source mapping is removed by plain SQL only, so memory still holds DELETE until the
        // reload.
        TestReports.execute("DELETE FROM FwAnomalyDetectionSourceMapping WHERE PARENT_ID = ? AND MODULE_TYPE_ID = ?", DELETE, MLConstants.MODULE_SMART_THRESHOLD);
        SmartThresholdUtil.reloadSmartThresholdBaseModels();
        assertFalse(baseModels().containsKey(DELETE));
        assertTrue(baseModels().containsKey(LOAD));
        // The rebuilt profile finds the stored inner model instead of training a new one.
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), LOAD, 1, 1, 15, null);
        // Still one row: no second inner model was added.
        assertEquals(1, query(INNER_ROWS, LOAD, 1, MLConstants.MODULE_SMART_THRESHOLD).size());
    }

    @Test
    void deleteThresholdAndModels() throws Exception {
        SmartThresholdUtil.configureSmartThreshold(DELETE);
        for (long entity = 1; entity <= 3; entity++) {
            // Entities 1, 2 and 3 each get an inner model at their first event.
            SmartThresholdUtil.getThresholdCount(event(BASE), DELETE, entity, 15);
        }
        // The ids are captured now because the rows are gone after deletion, while the folders are
        // still checked.
        String model1 = modelId(DELETE, 1), model2 = modelId(DELETE, 2);
        // Each inner model id names a folder under ML_STORE_PATH.
        assertTrue(modelFolder(model1).isDirectory());

        // Only entity 1's row and folder go; entity 2 keeps its very same model id.
        SmartThresholdUtil.deleteSmartThresholdModels(DELETE, Arrays.asList(1L));
        assertNull(modelId(DELETE, 1));
        assertFalse(modelFolder(model1).exists());
        assertEquals(model2, modelId(DELETE, 2));
        // A deleted entity answers false without training until a reload.
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), DELETE, 1, 15);
        assertNull(modelId(DELETE, 1));
        // After a reload, entity 1 trains again and gets a new row.
        SmartThresholdUtil.reloadSmartThresholdBaseModels();
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), DELETE, 1, 15);
        assertNotNull(modelId(DELETE, 1));

        // Without an entity list, the models of all remaining entities (2 and 3) go, but the
        // profile stays configured.
        SmartThresholdUtil.deleteSmartThresholdModels(DELETE);
        assertNull(modelId(DELETE, 2));
        assertNull(modelId(DELETE, 3));
        assertFalse(modelFolder(model2).exists());
        // As with the single entity, no training takes place before a reload.
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), DELETE, 2, 15);
        assertNull(modelId(DELETE, 2));

        SmartThresholdUtil.reloadSmartThresholdBaseModels();
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), DELETE, 2, 15);
        String model = modelId(DELETE, 2);
        assertTrue(modelFolder(model).isDirectory());
        // Deleting the profile removes it from memory and removes its source mapping row, its
        // inner model row and its folder. Afterwards any call answers with the bare false flag.
        SmartThresholdUtil.deleteSmartThreshold(DELETE);
        assertFalse(baseModels().containsKey(DELETE));
        assertTrue(query("SELECT SOURCE_MAP_ID FROM FwAnomalyDetectionSourceMapping WHERE PARENT_ID = ? AND MODULE_TYPE_ID = ?",
                DELETE, MLConstants.MODULE_SMART_THRESHOLD).isEmpty());
        assertTrue(query("SELECT MODEL_ID FROM FwAnomalyDetectionInnerModelTable WHERE MODEL_ID = ?", model).isEmpty());
        assertFalse(modelFolder(model).exists());
        assertEquals("{\"isThresholdAnomaly\":false}", SmartThresholdUtil.getThresholdCount(event(BASE + MS), DELETE, 2, 15).toString());
    }

    @Test
    void periodicSyncWritesAnalysedModels() throws Exception {
        SmartThresholdUtil.configureSmartThreshold(SYNC);
        // The private static periodicSchedule is running once a profile exists, with its next run
        // due within 300 seconds.
        ScheduledFuture<?> schedule = (ScheduledFuture<?>) handlerField("periodicSchedule").get(null);
        assertFalse(schedule.isCancelled());
        assertTrue(schedule.getDelay(TimeUnit.SECONDS) <= 300);

        SmartThresholdUtil.getThresholdCount(event(BASE), SYNC, 1, 15);
        String model = modelId(SYNC, 1);
        // The second event is the one analysed against the model trained by the first.
        SmartThresholdUtil.getThresholdCount(event(BASE + MS), SYNC, 1, 15);
        // Snapshot before the sync, compared against the one taken after running the private task
        // directly.
        String analysed = folderContent(model);
        Method task = SmartThresholdHandler.class.getDeclaredMethod("smartThresholdScheduleTask");
        task.setAccessible(true);
        task.invoke(null);
        String synced = folderContent(model);
        // The task wrote the analysed model to its folder.
        assertNotEquals(analysed, synced);

        // Deleting the last profile runs the task once and cancels the schedule. The inner model row
        // is removed first so that the delete keeps the model queued for sync and keeps its folder.
        SmartThresholdUtil.getThresholdCount(event(BASE + 2 * MS), SYNC, 1, 15);
        // Analysing a third event alone leaves the files untouched; only the task writes them.
        assertEquals(synced, folderContent(model));
        TestReports.execute("DELETE FROM FwAnomalyDetectionInnerModelTable WHERE MODEL_ID = ?", model);
        // SYNC must be the only profile in memory so that its delete is the last one.
        assertEquals(List.of(SYNC), new ArrayList<>(baseModels().keySet()));
        SmartThresholdUtil.deleteSmartThreshold(SYNC);
        // The delete ran the task once, writing the third event's analysis.
        assertNotEquals(synced, folderContent(model));
        assertTrue(schedule.isCancelled());
        // The delete left this folder in place because the row was already gone, so the test
        // removes it itself.
        FileUtils.deleteDirectory(modelFolder(model));
    }

    /**
     * The event carries only a time; the entity is passed to getThresholdCount separately.
     */
    static Event event(long time) {
        Event event = new Event();
        event.put(MLConstants.TIME_FIELD, String.valueOf(time));
        return event;
    }

    /**
     * Null when the entity has no inner model row; otherwise the first row's MODEL_ID.
     */
    static String modelId(long profile, long entity) throws Exception {
        List<List<Object>> rows = query(INNER_ROWS, profile, entity, MLConstants.MODULE_SMART_THRESHOLD);
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }

    static File modelFolder(String modelId) {
        return new File(MLConstants.ML_STORE_PATH, modelId);
    }

    /**
     * Every file's name and text, recursively, so two snapshots differ when any file changes.
     */
    static String folderContent(String modelId) throws Exception {
        StringBuilder content = new StringBuilder();
        for (File file : FileUtils.listFiles(modelFolder(modelId), null, true)) {
            content.append(file.getName()).append('\n').append(Files.readString(file.toPath())).append('\n');
        }
        return content.toString();
    }

    /**
     * Reads the handler's private static fields, which have no public getter.
     */
    static Field handlerField(String name) throws Exception {
        Field field = SmartThresholdHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    static Map<Long, Object> baseModels() throws Exception {
        // The cast is unchecked; callers use only the Long keys.
        return (Map<Long, Object>) handlerField("SMART_THRESHOLD_BASE_MODELS").get(null);
    }

    static List<List<Object>> query(String sql, Object... args) throws Exception {
        // Closed in reverse order of opening: result set, statement, connection.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = TestReports.statement(c, sql, args); ResultSet rs = ps.executeQuery()) {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // Values are kept by position, in the order of the SELECT list, which the
                // assertions compare against.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }
}
