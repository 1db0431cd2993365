package com.calvodex.ads.fw.anomalydetection;

import com.zoho.za.ano.ml.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class helps the user to implement the anomaly detection related functionality and to make the anomaly detection work properly.
 */
public class AnomalyDetectionImpl implements AnomalyDetectionInterface {
  /**
   * Users have to implement their own logic over here to fetch the count of the events from their data source.
   */
  @Override
  public int fetchEventsCount(long startTime, long endTime, JSONObject queryParams, String fetchFor) {
    // Returning 0 reports no events for any time range.
    return 0;
  }

  /**
   * Users have to implement their own logic over here to fetch the events from their data source.
   */
  @Override
  public List<Event> fetchEvents(long startTime, long endTime, int from, int size, JSONObject queryParams, String fetchFor) {
    // An empty list, never null, so callers can iterate without a check.
    return new ArrayList<>();
  }

  /**
   * Users have to implement their own logic over here to fetch the event from their data source.
   */
  @Override
  public Event fetchEvent(long eventId) {
    // Returns a blank Event rather than null, whatever the ID.
    return new Event();
  }

  /**
   * Users have to implement their own logic over here if they want to perform some additional analysis before anomaly detection analysis.
   */
  @Override
  public JSONObject analyzeEvent(Event event, int reportId) {
    // This overrides the interface default, so the RealTimeML analysis is skipped and an empty
    // result is returned.
    return new JSONObject();
  }

  /**
   * Users have to implement their own logic to store the anomalies
   */
  @Override
  public boolean anomalyDumper(List<JSONObject> anomalies) {
    // Reports success although nothing is stored.
    return true;
  }

  /**
   * Users have to provide the information about the anomaly detection reportIDs to build the base models in the background.
   */
  @Override
  public Map<Integer, JSONObject> anomalyDetectionReportsInfoMap() {
    // An empty map means no base models are built in the background.
    return new HashMap<>();
  }
}
