/*
 * Scores one incoming event against every base model of a report and returns a JSON verdict
 * listing each model that flags it. For each base model, RPCA models first resolve an entity from
 * the event's unique-key field and switch the anomaly type to count- or time-based; all other
 * models stay pattern-based with no entity. An inner model id is then looked up for the model and
 * entity, and the event is scored against it. A score above the threshold adds a detail object,
 * built either from the expected and matched field sequence (pattern) or from actual and expected
 * values (count or time). The collected details and the overall flag go into the returned object.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionReport;
import com.calvodex.ads.fw.anomalydetection.starter.ReportCollectionManager;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealTimeML {
	
	/**
	 * Not instantiable; the class is used only through its static method.
	 */
	private RealTimeML() {
	}

	/**
	 * Analyze event and generate anomaly callback message get the base model from
	 * report collection Manager retrieve and base model ID get the model map flow
	 * through each basemodel and analyze.
	 * Construct the anomaly-JSON and return to callback class
	 * @param event
	 * @param reportId
	 * @return JSON object with the anomaly flag and the details of the anomalies
	 */
	public static JSONObject analyzeRealTimeEvent(Event event, int reportId) {
		// This object is returned even when an exception is caught outside the base models (an
		// unknown report), so such a failure yields an empty object with no "isAnomaly" key.
		JSONObject anomalyObject = new JSONObject();
		try {
			AnomalyDetectionReport reportObject = ReportCollectionManager.getCollectionManager().getReportObject(reportId);
			Map<Long, AnomalyDetectionModelObject> baseModelMap = reportObject.getBaseModelMap();
			JSONArray anomaliesArray = new JSONArray();
			for(Map.Entry<Long, AnomalyDetectionModelObject> baseModel : baseModelMap.entrySet()) {
				try {
					AnomalyDetectionModelObject anomalydetectionModelObject =  baseModel.getValue();
					long baseModelID = anomalydetectionModelObject.getBaseModelID();
					// -1 marks "no entity"; non-RPCA models pass these defaults to getInnerModelID
					// unchanged.
					long entityID = -1;
					int entityType = -1;
					// Only the RPCA branch below replaces this default, so every other algorithm
					// reports a pattern anomaly.
					int anomalyType = MLConstants.PATTERN_BASED_ANOMALY;
					String entityName = "";
					Model.EncodingScheme encodingScheme = anomalydetectionModelObject.getEncodingScheme();
				
					if(anomalydetectionModelObject.getMLAlgorithm() == Model.MLAlgorithm.RPCA){
						LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyze and Save for RPCA");
						List<Map<String, Object>> uniquekeys = anomalydetectionModelObject.getUniqueKeys();
						JSONObject fieldInfo = MLUtil.getFieldInfo(event, uniquekeys);
						// optString with a null default turns a missing "fieldValue" key into
						// null, which skips this base model only.
						String fieldValue = fieldInfo.optString("fieldValue", null);
						if(fieldValue == null) {
							LogWriter.ANOMALY_DETECTION_LOGGER.info("Event doesnot have any of Unique keys, UniqueKey:"+uniquekeys.toString() + " Event:"+event.toString());
							continue;
						}
						// The value is trimmed before lookup, so " abc " and "abc" resolve to the
						// same entity.
						JSONObject idInfo = DBServerUtil.getIDInfo(fieldValue.trim(), reportId, baseModelID);
						entityID = idInfo.getLong("ENTITY_ID");
						entityType = idInfo.getInt("ENTITY_TYPE");
						entityName = idInfo.getString("ENTITY_NAME");
						// TIME_EVENT encoding maps to a count-based anomaly and every other
						// encoding maps to a time-based one.
						if(encodingScheme == Model.EncodingScheme.TIME_EVENT){
							anomalyType = MLConstants.COUNT_BASED_ANOMALY;
						} else {
							anomalyType = MLConstants.TIME_BASED_ANOMALY;
						}
					}
					String innerModelID = DBServerUtil.getInnerModelID(baseModelID,entityID,entityType);
					// An empty inner id means no model is trained yet for this entity, so the
					// event is not scored now.
					if(innerModelID.equals("")) {
						LogWriter.ANOMALY_DETECTION_LOGGER.info("Analyzer - Skipping this event and it will be train on next training");
						continue;
					}
					JSONObject anomaly = new JSONObject();
					Score score = anomalydetectionModelObject.analyze(event, innerModelID);
				
					boolean isAnomaly = false;
					// A null or exactly zero score records nothing; a non-zero score is stored but
					// is an anomaly only when strictly greater than MINIMUM_SCORE, and the detail
					// object is added only in that case.
					if(score != null && score.getScore() != 0.0d){
						anomaly.put("ANOMALY_DETECTION_SCORE", score.getScore());
						if(score.getScore() > MLConstants.MINIMUM_SCORE) {
							isAnomaly = true;
						}
					}
					if(isAnomaly){
						LogWriter.ANOMALY_DETECTION_LOGGER.info("Anomaly Detected : "+ anomalyType);
						anomaly.put("ANOMALY_DETECTION_INNER_MODEL_ID", innerModelID);
						anomaly.put("ANOMALY_DETECTION_ENTITY_ID", entityID);
						anomaly.put("ANOMALY_DETECTION_ENTITY_TYPE", entityType);
						anomaly.put("ANOMALY_DETECTION_ANOMALY_TYPE", anomalyType);
						Map<String , Object> map = new HashMap<>();
						String anomalyMessage;
						// Pattern anomalies compare the event's current field sequence with the
						// model's top N events to find the matched sequence and the expected
						// values.
						if(anomalyType == MLConstants.PATTERN_BASED_ANOMALY){
							List<String> currentSequence =  MLUtil.getCurrentSequence(event, anomalydetectionModelObject.getFieldList());
							map.put("BASE_MODEL_PATTERN", MLUtil.listToSequence(anomalydetectionModelObject.getFieldList()));
							JSONObject patternData = MLUtil.getPatternData(anomalydetectionModelObject.getFieldList(),currentSequence,score.getTopNEvents());
							String expectedListString = patternData.getString("EXPECTED_VALUE");
							map.put("MATCHED_SEQUENCE", patternData.getString("MATCHED_SEQUENCE"));
							// An expected value of "" or "[]" means no expected pattern was found,
							// so the event is classed as rare and a generated message replaces the
							// expected value.
							if(!expectedListString.equals("") && !expectedListString.equals("[]")) {
								map.put("ANOMALY_TYPE", MLConstants.PATTERN_MISMATCH);
								map.put("EXPECTED_VALUE",expectedListString);
							} else {
								map.put("ANOMALY_TYPE", MLConstants.PATTERN_RARE);
								expectedListString = MLUtil.getAnomalyMessage(map,anomalyType);
								anomaly.put("ANOMALY_DETECTION_PATTERN_TYPE", MLConstants.PATTERN_RARE);
							}
							anomaly.put("ANOMALY_DETECTION_BASE_MODEL_PATTERN", MLUtil.listToSequence(anomalydetectionModelObject.getFieldList()));
							anomaly.put("ANOMALY_DETECTION_ACTUAL_VALUE", patternData.getString("MATCHED_SEQUENCE"));
							anomaly.put("ANOMALY_DETECTION_EXPECTED_VALUE", expectedListString);
							// The message is built only after ANOMALY_TYPE and, for mismatches,
							// EXPECTED_VALUE are in the map, since it is generated from those
							// entries.
							anomalyMessage = MLUtil.getAnomalyMessage(map,anomalyType);
						}
						else {
							// Count- and time-based anomalies use the entity name resolved in the
							// RPCA branch, and format both values using the anomaly type and the
							// model's priority.
							map.put("ENTITY_NAME", entityName);
							String actualValueString = MLUtil.valueToString(score.getActualValue(), anomalyType,
									anomalydetectionModelObject.getPriority());
							String expectedValueString = MLUtil.valueToString(score.getExpectedValue(), anomalyType,
									anomalydetectionModelObject.getPriority());
							map.put("ACTUAL_VALUE", actualValueString);
							map.put("EXPECTED_VALUE", expectedValueString);
							anomaly.put("ANOMALY_DETECTION_ENTITY_NAME", entityName);
							anomaly.put("ANOMALY_DETECTION_ACTUAL_VALUE", actualValueString);
							anomaly.put("ANOMALY_DETECTION_EXPECTED_VALUE", expectedValueString);
							anomalyMessage = MLUtil.getAnomalyMessage(map,anomalyType);
						}
						anomaly.put("ANOMALY_DETECTION_ANOMALY_MESSAGE", anomalyMessage);
						anomaliesArray.put(anomaly);
					}
				} catch (Exception e) {
					// A failing base model is skipped; the anomalies of the others still count.
					LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Real time Event Analyze of base model "+baseModel.getKey()+", StackTrace : "+LogWriter.getStackTrace(e));
				}
			}
			// "anomaliesDetails" is written only when at least one base model flagged the event.
			if(anomaliesArray.length() > 0){
				anomalyObject.put("isAnomaly", true);
				anomalyObject.put("anomaliesDetails", anomaliesArray);
			}else{
				anomalyObject.put("isAnomaly", false);
			}
		} catch (Exception e) {
			LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Real time Event Analyze and, StackTrace : "+LogWriter.getStackTrace(e));
		}
		return anomalyObject;
	}
	
}
