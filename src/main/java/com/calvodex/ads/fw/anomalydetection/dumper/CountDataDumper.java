/*
 * Holds a bounded queue of count-based events for each instance, along with a run-status flag and
 * a completion flag. Queue processing and table work are delegated to a DBDumper.
 * initiateQueueMonitoring passes this object to countQueueMonitoring, so the dumper receives this
 * instance's queue and its public flags. Adding an event blocks while the queue holds 1000
 * entries. An interrupted wait drops the event and logs it.
 */
package com.calvodex.ads.fw.anomalydetection.dumper;

import com.calvodex.ads.fw.anomalydetection.dumper.db.DBDumper;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class CountDataDumper
{
	private final DumperInterface dumperInstance = new DBDumper();
	
	public final ArrayBlockingQueue<JSONObject> countBasedEventsQueue = new ArrayBlockingQueue<>(1000);
	
	/**
	 * Starts true and changes only through setMlThreadRunstatus or direct assignment, since the
	 * field is public.
	 */
	public boolean mlThreadRunstatus=true;
	
	public boolean completionFlag=false;

	public void addToCntBasedQueue(JSONObject eventData)
	{
		try
		{
			countBasedEventsQueue.put(eventData);
		}
		catch(Exception e)
		{
			if(e instanceof InterruptedException)
			{
				// The interrupt stays set for the caller to see.
				Thread.currentThread().interrupt();
			}
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while adding countData event into CountDataQueue, StackTrace : "+LogWriter.getStackTrace(e));
		}
	}
	
	public void setMlThreadRunstatus(boolean status)
	{
		mlThreadRunstatus=status;
	}
	
	public boolean checkDumpStatus()
	{
		return completionFlag;
	}
	
	public void initiateQueueMonitoring()
	{
		dumperInstance.countQueueMonitoring(this);
	}
	
	/**
	 * The remaining methods pass their arguments unchanged to the DBDumper.
	 */
	public void copyCountAnomalies(Integer reportId,List<Long> frequencyList)
	{
		dumperInstance.copyCountAnomalies(reportId, frequencyList);
	}
	
	public void createInnerModelIds(Map<String,Long> innerMdlIdsMap)
	{
		dumperInstance.createInnerModelIds(innerMdlIdsMap);
	}
	
	public void deleteInnerModelIds(Integer reportId, List<Long> frequencyList)
	{
		dumperInstance.deleteInnerModelIds(reportId, frequencyList);
	}
	
	public void deleteCountData(Integer reportId)
	{
		dumperInstance.deleteCountData(reportId);
	}
}
