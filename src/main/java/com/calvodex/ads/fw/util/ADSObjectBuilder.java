package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionImpl;
import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

/**
 * Builds the product's objects. The product names its AnomalyDetectionInterface class by the key
 * anomalydetection.impl in product.conf; without the key AnomalyDetectionImpl is used.
 */
public class ADSObjectBuilder {

    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

    private AnomalyDetectionInterface anomalyDetectionImpl = null;

    private ADSObjectBuilder() {
    }

    public static ADSObjectBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Created once, on the first call; a class that cannot be created is logged and null returned.
     */
    public synchronized AnomalyDetectionInterface getAnomalyDetectionImpl() {
        if (anomalyDetectionImpl == null) {
            try {
                String className = GeneralUtil.getBuildProperty("anomalydetection.impl");
                anomalyDetectionImpl = className == null ? new AnomalyDetectionImpl()
                        : (AnomalyDetectionInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            }
            catch (Exception e) {
                LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while creating the AnomalyDetectionInterface implementation, StackTrace : " + LogWriter.getStackTrace(e));
            }
        }
        return anomalyDetectionImpl;
    }
}
