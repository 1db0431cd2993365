/*
 * Loads every stored anomaly detection report and registers it, with its base models, in the
 * shared ReportCollectionManager. It then initialises the AnomalyAnalyser with thread, storage,
 * zone and properties settings, and passes two system parameters to it. Failures are logged, not
 * thrown.
 */
package com.calvodex.ads.fw.anomalydetection.starter;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.ml.DBServerUtil;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;

import java.io.File;
import java.util.Map;

public class AnomalyDetectionMLStarter {

    public void registerAllReports() {
        try {
            LogWriter.ANOMALY_DETECTION_LOGGER.fine("came in");
            final Map<Integer, AnomalyDetectionReport> registeredReportHash = DBServerUtil.getAllReportObjects();
            if (!registeredReportHash.isEmpty()) {
                ReportCollectionManager.getCollectionManager().registerAll(registeredReportHash);
                LogWriter.ANOMALY_DETECTION_LOGGER.info("register complete");
            }
            else {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("No AnomalyDetectionReports registered");
            }
            // Runs whether or not any report was found, but is skipped if loading or registering
            // throws, because it sits inside the same try.
            configureMLModule();
        }
        catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Register Anomaly Detection Reports, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
    
    public void configureMLModule(){
        AnomalyAnalyzerConfig analyzerConfig = new AnomalyAnalyzerConfig();
        analyzerConfig.setMaxAllowedThreads(4);
        // The analyser is capped at four threads and keeps its models under the ML store path.
        analyzerConfig.setModelStorePath(MLConstants.ML_STORE_PATH);
        analyzerConfig.setZoneId(MLConstants.PRODUCT_ZONE_ID);
        // Reads server.home/conf/anomalydetection.properties, which sits under the same
        // server.home root as the dbdata staging directory.
        analyzerConfig.setPropertiesFilePath(System.getProperty("server.home") + File.separator + "conf" + File.separator + "anomalydetection.properties");
        AnomalyAnalyser.init(analyzerConfig);

        // The LAST_DAY and WEEKENDS system parameters are passed on only after init has received
        // the configuration.
        AnomalyAnalyser.setMLProperty(MLConstants.LAST_DAY, GeneralUtil.getSysParams(MLConstants.LAST_DAY));
        AnomalyAnalyser.setMLProperty(MLConstants.WEEKENDS, GeneralUtil.getSysParams(MLConstants.WEEKENDS));
    }
}
