/*
 * Keeps a process-wide registry of anomaly detection reports in a concurrent map keyed by report
 * id. Reports arrive either in bulk through registerAll, which also builds their base models from
 * the database, or one at a time through registerReport. addBaseModelToReport later attaches
 * single models to a registered report, and getReportObject looks reports up by id.
 */
package com.calvodex.ads.fw.anomalydetection.starter;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.ml.AnomalyDetectionModelObject;
import com.calvodex.ads.fw.anomalydetection.ml.DBServerUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ReportCollectionManager {

    private static volatile ReportCollectionManager instance = null;
    private final ConcurrentHashMap<Integer, AnomalyDetectionReport> reportsHash;

    private ReportCollectionManager() {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("API called: ReportCollectionManager.SubCatCollectionManager()");
        this.reportsHash = new ConcurrentHashMap<Integer, AnomalyDetectionReport>();
    }

    public static ReportCollectionManager getCollectionManager() {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("API called: ReportCollectionManager.getCollectionManager()");
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while no instance exists, so later calls skip synchronisation.
        ReportCollectionManager localInstance = ReportCollectionManager.instance;
        if (localInstance == null) {
            synchronized (ReportCollectionManager.class) {
                localInstance = ReportCollectionManager.instance;
                if (localInstance == null) {
                    ReportCollectionManager.instance = localInstance = new ReportCollectionManager();
                }
            }
        }
        return localInstance;
    }

    public void registerAll(final Map<Integer, AnomalyDetectionReport> reports) {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("API called: ReportCollectionManager.registerAll()");
        for (final Integer reportId : reports.keySet()) {
            final AnomalyDetectionReport report = reports.get(reportId);
            // put replaces any report already stored under this id; the stored report then
            // receives the base models built from the database.
            this.reportsHash.put(reportId, report);
            final List<AnomalyDetectionModelObject> anomalydetectionModelObjects = DBServerUtil.buildBaseModels(reportId);
            if (!anomalydetectionModelObjects.isEmpty()) {
                // Each model goes through addBaseModel, so for a duplicate base model id the first
                // one is kept.
                anomalydetectionModelObjects.forEach(report::addBaseModel);
            }
        }
    }

    public void registerReport(final Integer reportId, final JSONObject reportInfo) {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("API called: ReportCollectionManager.registerReport(" + reportId + "," + reportInfo.toString() + ")");
        // Unlike registerAll, an existing report is kept and the new one is discarded with a log
        // line. reportInfo must not be null, since the log call above runs its toString.
        if (this.reportsHash.putIfAbsent(reportId, new AnomalyDetectionReport(reportId, reportInfo)) != null) {
            LogWriter.ANOMALY_DETECTION_LOGGER.info("Unable to add report to hash");
        }

    }

    public void addBaseModelToReport(final int reportId, final int baseModelID){
        final Row baseModelRow = DBServerUtil.getBaseModelRow(baseModelID);
        final AnomalyDetectionModelObject anomalydetectionModelObject = DBServerUtil.buildBaseModel(reportId, baseModelRow);
        // The report must already be registered, because it is looked up here without a null
        // check.
        this.reportsHash.get(reportId).addBaseModel(anomalydetectionModelObject);
    }

    public AnomalyDetectionReport getReportObject(final Integer reportId) {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("API called: ReportCollectionManager.getReportObject(" + reportId + ")");
        // Returns null for an id that was never registered.
        return this.reportsHash.get(reportId);
    }
}
