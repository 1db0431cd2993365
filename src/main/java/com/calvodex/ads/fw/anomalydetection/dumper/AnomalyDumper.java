/*
 * Collects anomaly events in one bounded queue shared across the process and hands queue
 * processing to a DBDumper. addToAnomaliesQueue is synchronized on the class. While the queue
 * holds 1000 entries, put blocks the caller, and that caller keeps the class lock, so other adders
 * wait as well. checkDumpStatus reports the public completionFlag.
 */
package com.calvodex.ads.fw.anomalydetection.dumper;

import com.calvodex.ads.fw.anomalydetection.dumper.db.DBDumper;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class AnomalyDumper 
{
	private AnomalyDumper() 
	{
	}
	
	private static final DumperInterface DUMPER_INTERFACE=new DBDumper();
	
	public static final ArrayBlockingQueue<JSONObject> ANOMALIES_QUEUE = new ArrayBlockingQueue<>(1000);
	
	public static boolean completionFlag=false;
	
	public static synchronized void addToAnomaliesQueue(JSONObject eventData)
	{
		try
		{
			ANOMALIES_QUEUE.put(eventData);
		}
		catch(Exception e)
		{
			if(e instanceof InterruptedException)
			{
				// The interrupt stays set for the caller to see.
				Thread.currentThread().interrupt();
			}
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while adding anomly into anomaly Queue, StackTrace : "+LogWriter.getStackTrace(e));
		}
	}
	
	public static boolean checkDumpStatus()
	{
		return completionFlag;
	}
	
	public static void initiateQueueMonitoring()
	{
		// Delegates to the DBDumper instance held in a static field.
		DUMPER_INTERFACE.anomalyQueueMonitoring();
	}
}
