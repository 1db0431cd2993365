/*
 * Drains the queued count-based events and writes one FwAnomalyDetectionInnerModelCountData row
 * per event with a single update call. countQueueMonitoring runs it inline on its polling thread,
 * and copyCountAnomalies later reads these rows to build count anomalies.
 */
package com.calvodex.ads.fw.anomalydetection.dumper.db;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * This class dumps the events to db from a queue.
 */
public class EventDBDumper implements Runnable
{
    /**
     * The queue is shared with the code that fills it; this class only empties it.
     */
    private ArrayBlockingQueue<JSONObject> queue;

    /**
     * Initializes the queue from the argument.
     * @param eventsQueue
     */
    EventDBDumper(ArrayBlockingQueue<JSONObject> eventsQueue)
    {
        this.queue = eventsQueue;
    }

    /**
     * Retrieves all events from the queue and inserts them into FwAnomalyDetectionInnerModelCountData
     */
    @Override
    public void run()
    {
        try
        {
            if(!queue.isEmpty())
            {
                List<JSONObject> events = new ArrayList<>();
                // drainTo moves only the events present at this moment; events added afterwards
                // wait for the next run.
                this.queue.drainTo(events);
                DataObject dataObject = new WritableDataObject();
                for (JSONObject event : events)
                {
                    Row r = new Row("FwAnomalyDetectionInnerModelCountData");
                    // get throws JSONException when a key is absent, which ends run before the
                    // update, so none of the drained batch is written.
                    r.set("MODEL_ID", event.get("ANOMALY_DETECTION_INNER_MODEL_ID"));
                    r.set("EVENT_ID", event.get(MLConstants.EVENT_ID_FIELD));
                    r.set("TIME", event.get(MLConstants.TIME_FIELD));
                    // opt yields null for absent keys, so these columns can be empty;
                    // copyCountAnomalies skips rows whose ACTUAL_VALUE is null.
                    r.set("ACTUAL_VALUE", event.opt("ANOMALY_DETECTION_ACTUAL_VALUE"));
                    r.set("EXPECTED_VALUE", event.opt("ANOMALY_DETECTION_EXPECTED_VALUE"));
                    r.set("SCORE", event.opt("ANOMALY_DETECTION_SCORE"));
                    dataObject.addRow(r);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e)
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while dumping countDataEvent - in EventDBDumper, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
}
