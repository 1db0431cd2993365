package com.calvodex.ads.fw.anomalydetection.dumper.db;

import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * This class dumps the anomalies to the database
 */
public class AnomalyDBDumper implements Runnable
{
    /**
     * Shared with whoever fills it and with any other dumper built on the same queue; this class
     * only drains it.
     */
    private ArrayBlockingQueue<JSONObject> queue ;

    /**
     * Initializes the queue from the argument
     * @param anomalyQueue
     */
    AnomalyDBDumper(ArrayBlockingQueue<JSONObject> anomalyQueue)
    {
        this.queue = anomalyQueue;
    }

    /**
     * Retrieves all available elements in the queue and forwards them to the anomaly detection implementation's anomalyDumper() method
     */
    @Override
    public void run()
    {
        try
        {
            List<JSONObject> anomalies = new ArrayList<>();
            // Skips the call when empty, but a drain by another task between this check and
            // drainTo can still leave the list empty.
            if (!queue.isEmpty())
            {
                this.queue.drainTo(anomalies);
                ADSObjectBuilder.getInstance().getAnomalyDetectionImpl().anomalyDumper(anomalies);

            }
        }
        catch (Exception e)
        {
            // Logged only, so a failing batch never stops the thread running this task; drained
            // anomalies are not put back.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Dumping anomaly - in AnomlayDBDumper, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
}
