/*
 * Checks that ReportCollectionManager keeps the info from the first registration of a report id
 * and builds a base model object from rows in the model tables. storeBaseModel adds a source
 * mapping for the report, an RPCA model row under it and a unique key in one add. In a second add
 * it stores the mapping between the model and the key, and it returns the generated model id. The
 * test registers the report twice, attaches the model, then checks the kept info and the model's
 * class, priority, fields, entity type and keys. removeRows deletes everything keyed by REPORT_ID
 * afterwards.
 */
package com.calvodex.ads.fw.anomalydetection.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.ml.AnomalyDetectionModelObject;
import com.calvodex.ads.fw.anomalydetection.ml.RPCAObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Model;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReportCollectionManagerTest {

    /** Report and unique key id used by no other test. */
    private static final int REPORT_ID = 930004;

    @AfterEach
    void removeRows() throws Exception {
        // The model rows and their unique key mapping follow the source mapping (ON DELETE CASCADE).
        delete("FwAnomalyDetectionSourceMapping", "PARENT_ID");
        // Unique key rows are not removed by the source mapping delete, so they are deleted here
        // by UNIQUE_KEY_ID, which the test sets to REPORT_ID.
        delete("FwAnomalyDetectionEntityUniqueKey", "UNIQUE_KEY_ID");
    }

    @Test
    void registerKeepsTheFirstReportAndBuildsTheBaseModelFromItsRow() throws Exception {
        int baseModelId = storeBaseModel();
        ReportCollectionManager manager = ReportCollectionManager.getCollectionManager();
        JSONObject first = new JSONObject().put("name", "first");

        manager.registerReport(REPORT_ID, first);
        // A second registration under the same id must not replace the first; assertSame below
        // checks that the very same object is kept.
        manager.registerReport(REPORT_ID, new JSONObject().put("name", "second"));
        manager.addBaseModelToReport(REPORT_ID, baseModelId);

        AnomalyDetectionReport report = manager.getReportObject(REPORT_ID);
        assertSame(first, report.getReportInfo());
        // The base model map is keyed by Long, so the int id is widened first; an Integer key
        // would never equal a Long key and would find nothing.
        AnomalyDetectionModelObject model = report.getBaseModelMap().get((long) baseModelId);
        assertInstanceOf(RPCAObject.class, model);
        // The PRIORITY_ID of 2 stored below must read back as MEDIUM.
        assertEquals(Model.Priority.MEDIUM, model.getPriority());
        // FEATURE_LIST "USER,HOST" is expected back as a list of two names in stored order.
        assertEquals(List.of("USER", "HOST"), model.getFieldList());
        assertEquals(3, model.getEntityType());
        // Each key entry pairs the key name with the PRIORITY of 1 taken from the mapping row.
        assertEquals(List.of(Map.of("UNIQUE_KEY", "T3_USER", "PRIORITY", 1)), model.getUniqueKeys());
    }

    /** A source mapping of the report, an RPCA base model under it, and one unique key of the model. */
    private static int storeBaseModel() throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row source = new Row("FwAnomalyDetectionSourceMapping");
        source.set("PARENT_ID", REPORT_ID);
        source.set("MODULE_TYPE_ID", MLConstants.MODULE_ANOMALY_DETECTION);
        // SOURCE_MAP_ID is never set here, yet it is read right after this call to link the model
        // row, so this call must come before that read.
        DataAccess.generateValues(source);
        dataObject.addRow(source);
        Row model = new Row("FwAnomalyDetectionModelTable");
        model.set("SOURCE_MAP_ID", source.get("SOURCE_MAP_ID"));
        model.set("ALGORITHM_ID", MLConstants.RPCA_ALGORITHM_ID);
        model.set("ENCODING_SCHEME_ID", 1);
        model.set("PRIORITY_ID", 2);
        model.set("ENTITY_TYPE", 3);
        model.set("FEATURE_LIST", "USER,HOST");
        dataObject.addRow(model);
        Row key = new Row("FwAnomalyDetectionEntityUniqueKey");
        // Reusing REPORT_ID as the key id lets removeRows delete this row by the same value.
        key.set("UNIQUE_KEY_ID", REPORT_ID);
        key.set("UNIQUE_KEY", "T3_USER");
        dataObject.addRow(key);
        CommonUtil.getPersistence().add(dataObject);

        // BASE_MODEL_ID is not set by the test and is read only after the add, so the add must
        // have filled it in.
        int baseModelId = (Integer) model.get("BASE_MODEL_ID");
        // The key mapping goes in a second add because it needs BASE_MODEL_ID, which is known only
        // after the first add.
        DataObject mapping = new WritableDataObject();
        Row keyMapping = new Row("FwAnomalyDetectionModelUniqueKeyMapping");
        keyMapping.set("BASE_MODEL_ID", baseModelId);
        keyMapping.set("UNIQUE_KEY_ID", REPORT_ID);
        keyMapping.set("PRIORITY", 1);
        mapping.addRow(keyMapping);
        CommonUtil.getPersistence().add(mapping);
        return baseModelId;
    }

    private static void delete(String table, String idColumn) throws Exception {
        DeleteQuery delete = new DeleteQueryImpl(table);
        // Matches the rows whose given id column equals REPORT_ID.
        delete.setCriteria(new Criteria(Column.getColumn(table, idColumn), REPORT_ID, QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(delete);
    }
}
