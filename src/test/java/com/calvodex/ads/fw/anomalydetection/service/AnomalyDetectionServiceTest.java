/*
 * Checks that starting AnomalyDetectionService registers the report that TestReports.prepare
 * stores, together with its base models, and sets up the engine so that trained models are written
 * to disk. The test looks up the report by the example host's id and checks the base models: their
 * count, their priorities, their feature lists and their unique keys. It then trains each model on
 * events fetched from the example product and checks that a folder for the returned model id
 * exists under the ML store path.
 */
package com.calvodex.ads.fw.anomalydetection.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.ml.AnomalyDetectionModelObject;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionReport;
import com.calvodex.ads.fw.anomalydetection.starter.ReportCollectionManager;
import com.zoho.za.ano.ml.model.Model;

import example.ExampleHost;
import example.ExampleProduct;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnomalyDetectionServiceTest {

    @Test
    void startRegistersTheStoredReportsWithTheirBaseModelsAndConfiguresTheEngine() throws Exception {
        ExampleProduct product = TestReports.prepare();

        new AnomalyDetectionService().start();

        AnomalyDetectionReport report = ReportCollectionManager.getCollectionManager().getReportObject(ExampleHost.REPORT_ID);
        assertNotNull(report);
        Collection<AnomalyDetectionModelObject> models = report.getBaseModelMap().values();
        assertEquals(3, models.size());
        // Three models with only LOW and HIGH among them means at least two of them share a
        // priority.
        assertEquals(Set.of(Model.Priority.LOW, Model.Priority.HIGH), models.stream().map(AnomalyDetectionModelObject::getPriority).collect(Collectors.toSet()));
        // List equality depends on order, so exactly one model must list USER_NAME before
        // WORKSTATION.
        assertEquals(1, models.stream().filter(m -> m.getFieldList().equals(List.of("USER_NAME", "WORKSTATION"))).count());
        // Two models must have USER_NAME as their only unique key; the third has another key or a
        // different number of keys.
        assertEquals(2, models.stream().filter(m -> m.getUniqueKeys().size() == 1 && "USER_NAME".equals(m.getUniqueKeys().get(0).get("UNIQUE_KEY"))).count());

        // Configured, the engine keeps each trained model in <server.home>/store/model/<model id>.
        for (AnomalyDetectionModelObject model : models) {
            // train returns the id that the model is stored under, which is then used to locate
            // its folder.
            String modelId = model.train(product.fetchEvents(0, Long.MAX_VALUE, 0, 1000, TestReports.QUERY, "Training"));
            // A directory named after the id is required; a plain file of that name fails the
            // check.
            assertTrue(new File(MLConstants.ML_STORE_PATH, modelId).isDirectory());
        }
    }
}
