package com.calvodex.ads.fw.anomalydetection.SmartThreshold;

import com.zoho.za.ano.ml.model.Event;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * SmartThresholdUtil class helps to configure smart thresholds and retrieve anomaly details from them.
 *   
 */
public class SmartThresholdUtil
{

	/**
	 * Static facade over SmartThresholdHandler: every method here only forwards its arguments, so
	 * behaviour, errors and side effects are the handler's.
	 */
	public static void loadSmartThresholdBaseModels()
	{

		SmartThresholdHandler.loadSmartThresholdBaseModels();
	}
	
	public static void reloadSmartThresholdBaseModels()
	{
		SmartThresholdHandler.reloadSmartThresholdBaseModels();
	}

	/**
	 * @param alertProfileId
	 * 
	 * configures a smart threshold with which an alert profile can be attached.
	 */
	
	public static void configureSmartThreshold(long alertProfileId)
	{

		// An empty alias and entity type -1 are the values passed when the caller names no entity.
		// Keep them in step with the narrower overloads below.
		SmartThresholdHandler.createSmartThresholdModel(alertProfileId, "", -1);
	}
	
	/**
	 * @param alertProfileId
	 * @param entityAlias
	 * 
	 * configures a smart threshold for the given entity alias.
	 */
	
	public static void configureSmartThreshold(long alertProfileId, String entityAlias)
	{
		// Entity type defaults to -1, the same value the one-argument overload passes.
		SmartThresholdHandler.createSmartThresholdModel(alertProfileId, entityAlias, -1);
	}
	
	/**
	 * @param alertProfileId
	 * @param entityAlias
	 * @param entityType
	 * 
	 * configures a smart threshold for the given entity alias and entity type.
	 */
	
	public static void configureSmartThreshold(long alertProfileId, String entityAlias, int entityType)
	{
		SmartThresholdHandler.createSmartThresholdModel(alertProfileId, entityAlias, entityType);
	}

	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param aggregateDurationInMinutes
	 * @return JSONObject with the threshold details
	 */
		
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int aggregateDurationInMinutes)
	{

		// These are the defaults every getThresholdCount overload uses for what it omits: entity
		// type -1, sub-model null, start and end hour -1, a new empty day array, business hours
		// true and unordered false. The day array is never null on these paths.
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId,-1,aggregateDurationInMinutes,null,-1,-1,new DayOfWeek[] {},true,false);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param entityType
	 * @param aggregateDurationInMinutes
	 * @param subModelId
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int entityType, int aggregateDurationInMinutes, String subModelId)
	{

		// Only entity type and sub-model come from the caller. The time window and flags keep the
		// defaults listed above.
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId, entityType,aggregateDurationInMinutes, subModelId, -1, -1, new DayOfWeek[] {}, true,false);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param aggregateDurationInMinutes
	 * @param startTimeInHrs
	 * @param endTimeInHrs
	 * @param days
	 * @param isBusinessHours
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int aggregateDurationInMinutes, int startTimeInHrs, int endTimeInHrs, DayOfWeek days[], boolean isBusinessHours)
	{
		// The caller supplies the time window, while entity type stays -1 and sub-model null. The
		// day array is forwarded as given, so a null from the caller reaches the handler
		// unchanged.
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId,-1,aggregateDurationInMinutes,null, startTimeInHrs, endTimeInHrs, days, isBusinessHours,false);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param entityType
	 * @param aggregateDurationInMinutes
	 * @param subModelId
	 * @param startTimeInHrs
	 * @param endTimeInHrs
	 * @param daysOfWeek
	 * @param isBusinessHours
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int entityType, int aggregateDurationInMinutes, String subModelId, int startTimeInHrs, int endTimeInHrs, DayOfWeek daysOfWeek[], boolean isBusinessHours)
	{
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId, entityType,aggregateDurationInMinutes, subModelId, startTimeInHrs, endTimeInHrs, daysOfWeek, isBusinessHours,false);
	}

	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param aggregateDurationInMinutes
	 * @param isUnorderedEvent
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int aggregateDurationInMinutes, boolean isUnorderedEvent)
	{

		// This matches the four-argument overload, except that the caller's unordered flag
		// replaces the fixed false.
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId,-1,aggregateDurationInMinutes,null,-1,-1,new DayOfWeek[] {},true,isUnorderedEvent);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param entityType
	 * @param aggregateDurationInMinutes
	 * @param subModelId
	 * @param isUnorderedEvent
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int entityType, int aggregateDurationInMinutes, String subModelId, boolean isUnorderedEvent)
	{

		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId, entityType,aggregateDurationInMinutes, subModelId, -1, -1, new DayOfWeek[] {}, true,isUnorderedEvent);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param aggregateDurationInMinutes
	 * @param startTimeInHrs
	 * @param endTimeInHrs
	 * @param days
	 * @param isBusinessHours
	 * @param isUnorderedEvent
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int aggregateDurationInMinutes, int startTimeInHrs, int endTimeInHrs, DayOfWeek days[], boolean isBusinessHours, boolean isUnorderedEvent)
	{
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId,-1,aggregateDurationInMinutes,null, startTimeInHrs, endTimeInHrs, days, isBusinessHours,isUnorderedEvent);
	}
	
	/**
	 * @param event
	 * @param alertProfileId
	 * @param entityId
	 * @param entityType
	 * @param aggregateDurationInMinutes
	 * @param subModelId
	 * @param startTimeInHrs
	 * @param endTimeInHrs
	 * @param daysOfWeek
	 * @param isBusinessHours
	 * @param isUnorderedEvent
	 * @return JSONObject with the threshold details
	 */
	
	public static JSONObject getThresholdCount(Event event, long alertProfileId, long entityId, int entityType, int aggregateDurationInMinutes, String subModelId, int startTimeInHrs, int endTimeInHrs, DayOfWeek daysOfWeek[], boolean isBusinessHours, boolean isUnorderedEvent)
	{
		// This is the full form. Every other overload ends in this same handler call, with some
		// arguments fixed.
		return SmartThresholdHandler.getThresholdCount(event, alertProfileId, entityId, entityType,aggregateDurationInMinutes, subModelId, startTimeInHrs, endTimeInHrs, daysOfWeek, isBusinessHours,isUnorderedEvent);
	}

	/**
	 * @param alertProfileIds
	 * 
	 * deletes the smart threshold configured with active models removal
	 */
	
	public static void deleteSmartThreshold(List<Long> alertProfileIds)
	{
		SmartThresholdHandler.deleteSmartThreshold(alertProfileIds);
	}
	
	/**
	 * @param alertProfileId
	 * 
	 * deletes the smart threshold configured with active models removal
	 */
	
	public static void deleteSmartThreshold(long alertProfileId)
	{
		// The single id is wrapped in a one-element list so that both delete overloads share one
		// handler path.
		List<Long> alertProfileIds = new ArrayList<Long>();
		
		alertProfileIds.add(alertProfileId);
		
		SmartThresholdHandler.deleteSmartThreshold(alertProfileIds);
	}
	
	/**
	 * @param alertProfileId
	 * 
	 * deletes the inner models of the smart threshold
	 */
	
	public static void deleteSmartThresholdModels(long alertProfileId)
	{
		// Passes null for removed entity ids. The two-argument overload forwards the caller's list
		// instead.
		SmartThresholdHandler.deleteSmartThresholdInnerModels(alertProfileId, null);
	}
	
	/**
	 * @param alertProfileId
	 * @param removedEntityIds
	 * 
	 * deletes the inner models of the smart threshold for the removed entities
	 */
	
	public static void deleteSmartThresholdModels(long alertProfileId, List<Long> removedEntityIds)
	{
		SmartThresholdHandler.deleteSmartThresholdInnerModels(alertProfileId, removedEntityIds);
	}

}
