/*
 * Connects anomaly detection to the service lifecycle: start registers all stored reports and
 * configures the ML analyser, while create, stop and destroy do nothing.
 */
package com.calvodex.ads.fw.anomalydetection.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionMLStarter;

public class AnomalyDetectionService implements Service{
    public void create(DataObject dataObject) throws Exception {
    }

    public void start() throws Exception {
        new AnomalyDetectionMLStarter().registerAllReports();
    }

    public void stop() throws Exception {
    }

    public void destroy() throws Exception {
    }

}
