/*
 * Operations a dumper provides: monitoring of the anomaly and count queues, and per-report
 * management of count anomalies and inner model ids.
 */
package com.calvodex.ads.fw.anomalydetection.dumper;

import java.util.List;
import java.util.Map;

public interface DumperInterface 
{
	public void anomalyQueueMonitoring();
	
	public void countQueueMonitoring(CountDataDumper countDumperInstance);
	
	public void createInnerModelIds(Map<String,Long> innerMdlIdsMap);
	
	public void copyCountAnomalies(Integer reportId,List<Long> frequencyList);
	
	public void deleteInnerModelIds(Integer reportId, List<Long> frequencyList);
	
	public void deleteCountData(Integer reportId);
}
