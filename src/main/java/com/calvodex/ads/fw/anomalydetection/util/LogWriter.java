package com.calvodex.ads.fw.anomalydetection.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The module's two loggers: one for detection work, one for the batch dumps into the database.
 */
public class LogWriter {

    public static final Logger ANOMALY_DETECTION_LOGGER = Logger.getLogger("AnomalyDetection");
    public static final Logger BATCH_DUMP_LOGGER = Logger.getLogger("AnomalyDetectionBatchDump");

    private LogWriter() {
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
