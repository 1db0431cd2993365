package com.calvodex.ads.fw.anomalydetection;

import com.calvodex.ads.fw.anomalydetection.ml.RealTimeML;
import com.zoho.za.ano.ml.model.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This interface helps the user to implement the anomaly detection related functionality and to make the anomaly detection work properly.
 */
public interface AnomalyDetectionInterface {
  /**
   * Users have to implement their own logic over here to fetch the count of the events from their data source.
   */
  int fetchEventsCount(long startTime, long endTime, JSONObject queryParams, String fetchFor);

  /**
   * Users have to implement their own logic over here to fetch the events from their data source.
   */
  List<Event> fetchEvents(long startTime, long endTime, int from, int size, JSONObject queryParams, String fetchFor);

  /**
   * Users have to implement their own logic over here to fetch the event from their data source.
   */
  Event fetchEvent(long eventId);

  /**
   * Users have to implement their own logic over here if they want to perform some additional analysis before anomaly detection analysis.
   */
  default JSONObject analyzeEvent(Event event, int reportId) {
    // By default this runs the real-time ML analysis for the report. An override replaces this
    // analysis rather than adding to it.
    return RealTimeML.analyzeRealTimeEvent(event, reportId);
  }

  /**
   * Users have to implement their own logic to store the anomalies
   */
  boolean anomalyDumper(List<JSONObject> anomalies);

  /**
   * Users have to provide the information about the anomaly detection reportIDs to build the base models in the background.
   */
  default Map<Integer, JSONObject> anomalyDetectionReportsInfoMap() {
    // By default no report IDs are given, so no base models are built in the background.
    return new HashMap<>();
  }
}
