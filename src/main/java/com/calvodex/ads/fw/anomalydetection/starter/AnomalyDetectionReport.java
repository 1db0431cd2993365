/*
 * Holds one report's id, its JSON settings and its base models keyed by base model id, plus a
 * public lock that callers take around work on the report. Base models are added through
 * addBaseModel, which is visible only inside this package.
 */
package com.calvodex.ads.fw.anomalydetection.starter;

import com.calvodex.ads.fw.anomalydetection.ml.AnomalyDetectionModelObject;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AnomalyDetectionReport {

    public final ReentrantLock lock = new ReentrantLock();
    private Integer reportId;
    private JSONObject reportInfo;
    private final Map<Long, AnomalyDetectionModelObject> baseModelMap;

    public AnomalyDetectionReport(Integer reportId, JSONObject reportInfo) {
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("AnomalyDetectionReport created for reportid : " + reportId);
        this.reportId = reportId;
        this.reportInfo = reportInfo;
        this.baseModelMap = new HashMap<Long, AnomalyDetectionModelObject>();
    }

    void addBaseModel(AnomalyDetectionModelObject anomalydetectionModelObject) {
        // The first model stored for an id is kept; a later model with the same id is dropped and
        // logged.
        if (!baseModelMap.containsKey(anomalydetectionModelObject.getBaseModelID())) {
            this.baseModelMap.put(anomalydetectionModelObject.getBaseModelID(), anomalydetectionModelObject);
        } else {
            LogWriter.ANOMALY_DETECTION_LOGGER.fine("Base model already present");
        }
    }

    public Integer getReportId() {
        return this.reportId;
    }

    public JSONObject getReportInfo() {
        return this.reportInfo;
    }

    public Map<Long, AnomalyDetectionModelObject> getBaseModelMap() {
        // Returns the report's own HashMap rather than a copy, so changes made through it affect
        // the report.
        return this.baseModelMap;
    }

    /**
     * Blocks until the calling thread owns the lock, then returns true in every case. Because the
     * lock is reentrant, the same thread may call this again, but it must call lockRelease once
     * for each call.
     */
    public boolean lockCheck() {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("inside lock");
        this.lock.lock();
        LogWriter.ANOMALY_DETECTION_LOGGER.info("outside lock");
        return true;
    }

    public void lockRelease() {
        // ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not
        // hold the lock.
        this.lock.unlock();
    }
}
