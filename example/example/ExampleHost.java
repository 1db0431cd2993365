package example;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.datafetcher.AnomalyDetectionMLScheduleTask;
import com.calvodex.ads.fw.anomalydetection.datafetcher.TrainingTask;
import com.calvodex.ads.fw.anomalydetection.service.AnomalyDetectionService;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;

import java.io.File;
import java.time.LocalDate;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host's part, run with -Dserver.home=example/server: settings, one report, the service start,
 * one analysis schedule, one training schedule and two real-time events.
 */
public class ExampleHost {

    public static final int REPORT_ID = 1;

    public static void main(String[] args) throws Exception {
        // The module's log goes to <server.home>/logs, the anomalies to the console.
        new File(System.getProperty("server.home"), "logs").mkdirs();
        FileHandler log = new FileHandler(System.getProperty("server.home") + "/logs/anomalydetection.log");
        log.setFormatter(new SimpleFormatter());
        LogWriter.ANOMALY_DETECTION_LOGGER.setUseParentHandlers(false);
        LogWriter.ANOMALY_DETECTION_LOGGER.addHandler(log);

        setWindows();
        addReport(REPORT_ID, new JSONObject().put("SOURCE", ExampleProduct.SOURCE));

        new AnomalyDetectionService().start();
        new AnomalyDetectionMLScheduleTask().executeTask(null);
        new TrainingTask().executeTask(null);

        long end = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis());
        answer("Usual event (alice at 9:40 from ALICE-PC)", ExampleProduct.event(0, "alice", "ALICE-PC", ExampleProduct.lastAt(end, 9, 40, 0)));
        answer("Unusual event (alice at 1:35 from SRV-DB01)", ExampleProduct.event(0, "alice", "SRV-DB01", ExampleProduct.lastAt(end, 1, 35, 0)));
        // The module's dumper pool keeps running; a host would stop with the server.
        System.exit(0);
    }

    private static void answer(String name, Event event) {
        JSONObject answer = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl().analyzeEvent(event, REPORT_ID);
        System.out.println(name + ": isAnomaly " + answer.opt("isAnomaly"));
        JSONArray anomalies = answer.optJSONArray("anomaliesDetails", new JSONArray());
        for (int i = 0; i < anomalies.length(); i++) {
            System.out.println("    " + ExampleProduct.describe(anomalies.getJSONObject(i)));
        }
    }

    /**
     * A first run trains on the seven days that ended a day ago and then analyses the last 24
     * hours, in one pass of at most 1000 events. The schedules read these once, so they are set
     * before the first schedule runs.
     */
    public static void setWindows() {
        GeneralUtil.updateSystemParams("TRAIN_FROM", "8");
        GeneralUtil.updateSystemParams("TRAIN_UPTO", "7");
        GeneralUtil.updateSystemParams("ANALYZE_HOURS", "24");
        GeneralUtil.updateSystemParams("MAX_FETCH_SIZE", "1000");
        // A weekend day is one slot of its own; keep it away from the analysed day.
        GeneralUtil.updateSystemParams("WEEKENDS", LocalDate.now(MLConstants.PRODUCT_ZONE_ID).plusDays(3).getDayOfWeek().name());
    }

    /**
     * Stores the report afresh: an RPCA TIME base model, an RPCA TIME_EVENT base model of HIGH
     * priority, both per user, and a Markov chain base model over the user and the workstation.
     */
    public static void addReport(int reportId, JSONObject queryParams) throws Exception {
        removeReport(reportId);
        add(row("FwAnomalyDetectionReports", "REPORT_ID", reportId, "QUERY_PARAMS", queryParams.toString(), "LAST_TRAIN_TIME", -1L, "LAST_ANALYZE_TIME", -1L, "TRAINING_COUNT", 0L));
        add(row("FwAnomalyDetectionReportStatistics", "REPORT_ID", reportId, "INGESTED_EVENTS", 0L, "TRAINED_EVENTS", 0L, "ANALYZED_EVENTS", 0L));
        add(row("FwAnomalyDetectionEventEntityMapping", "REPORT_ID", reportId, "SOURCE", queryParams.getString("SOURCE")));
        if (CommonUtil.getPersistence().get("FwAnomalyDetectionEntityUniqueKey", equal("FwAnomalyDetectionEntityUniqueKey", "UNIQUE_KEY_ID", 1L)).isEmpty()) {
            add(row("FwAnomalyDetectionEntityUniqueKey", "UNIQUE_KEY_ID", 1L, "UNIQUE_KEY", "USER_NAME"));
        }
        Object sourceMapId = add(row("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID", MLConstants.MODULE_ANOMALY_DETECTION, "PARENT_ID", (long) reportId)).get("SOURCE_MAP_ID");
        Object[] userModels = {
            addBaseModel(sourceMapId, MLConstants.RPCA_ALGORITHM_ID, MLConstants.ENCODING_TIME, MLConstants.PRIORITY_LOW, null),
            addBaseModel(sourceMapId, MLConstants.RPCA_ALGORITHM_ID, MLConstants.ENCODING_TIME_EVENT, MLConstants.PRIORITY_HIGH, null)};
        addBaseModel(sourceMapId, MLConstants.MARKOV_CHAIN_ALGORITHM_ID, MLConstants.ENCODING_NULL, MLConstants.PRIORITY_LOW, "USER_NAME,WORKSTATION");
        for (Object baseModelId : userModels) {
            add(row("FwAnomalyDetectionModelUniqueKeyMapping", "BASE_MODEL_ID", baseModelId, "UNIQUE_KEY_ID", 1L, "PRIORITY", 1));
        }
    }

    /** Deleting the source mapping deletes the base models and their inner models with it. */
    public static void removeReport(int reportId) throws Exception {
        delete("FwAnomalyDetectionSourceMapping", equal("FwAnomalyDetectionSourceMapping", "PARENT_ID", (long) reportId)
                .and(equal("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID", MLConstants.MODULE_ANOMALY_DETECTION)));
        delete("FwAnomalyDetectionEventEntityMapping", equal("FwAnomalyDetectionEventEntityMapping", "REPORT_ID", reportId));
        delete("FwAnomalyDetectionReportStatistics", equal("FwAnomalyDetectionReportStatistics", "REPORT_ID", reportId));
        delete("FwAnomalyDetectionReports", equal("FwAnomalyDetectionReports", "REPORT_ID", reportId));
    }

    private static Object addBaseModel(Object sourceMapId, int algorithm, int encoding, int priority, String features) throws Exception {
        return add(row("FwAnomalyDetectionModelTable", "SOURCE_MAP_ID", sourceMapId, "ALGORITHM_ID", algorithm, "ENCODING_SCHEME_ID", encoding,
                "PRIORITY_ID", priority, "ENTITY_TYPE", MLConstants.USER_BASED, "FEATURE_LIST", features)).get("BASE_MODEL_ID");
    }

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static Row add(Row row) throws Exception {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return row;
    }

    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static void delete(String table, Criteria criteria) throws Exception {
        DeleteQuery query = new DeleteQueryImpl(table);
        query.setCriteria(criteria);
        CommonUtil.getPersistence().delete(query);
    }
}
