/*
 * Holds string keys for anomaly details: a set whose values repeat their own names with an
 * ANOMALY_DETECTION_ prefix, and two camel-case keys in the public group. Every member is a
 * compile-time String constant, so other classes get the text inlined at compile time and need no
 * instance.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

public class AnomalyConstants
{

	/**
	 * Private, so the class cannot be instantiated or subclassed from outside; it exists only for
	 * its static constants.
	 */
	private AnomalyConstants()
	{
		
	}

	/**
	 * Each ANOMALY_DETECTION_ key's value equals its identifier, so a key seen in a map's contents
	 * can be traced to its constant by plain text search.
	 */
	public static final String ANOMALY_DETECTION_REPORT_ID = "ANOMALY_DETECTION_REPORT_ID";

	public static final String ANOMALY_DETECTION_SCORE = "ANOMALY_DETECTION_SCORE";
	public static final String ANOMALY_DETECTION_ANOMALY_TYPE = "ANOMALY_DETECTION_ANOMALY_TYPE";
	public static final String ANOMALY_DETECTION_ANOMALY_MESSAGE = "ANOMALY_DETECTION_ANOMALY_MESSAGE";
	public static final String ANOMALY_DETECTION_BASE_MODEL_ID = "ANOMALY_DETECTION_BASE_MODEL_ID";
	public static final String ANOMALY_DETECTION_INNER_MODEL_ID = "ANOMALY_DETECTION_INNER_MODEL_ID";
	public static final String ANOMALY_DETECTION_ENTITY_ID = "ANOMALY_DETECTION_ENTITY_ID";
	public static final String ANOMALY_DETECTION_ENTITY_TYPE = "ANOMALY_DETECTION_ENTITY_TYPE";
	public static final String ANOMALY_DETECTION_ACTUAL_VALUE = "ANOMALY_DETECTION_ACTUAL_VALUE";
	public static final String ANOMALY_DETECTION_EXPECTED_VALUE = "ANOMALY_DETECTION_EXPECTED_VALUE";
	public static final String ANOMALY_DETECTION_EVENT_DETAILS = "ANOMALY_DETECTION_EVENT_DETAILS";
	public static final String ANOMALY_DETECTION_COUNT_EVENT_IDS = "ANOMALY_DETECTION_COUNT_EVENT_IDS";
	public static final String ANOMALY_DETECTION_ANOMALY_TIME = "ANOMALY_DETECTION_ANOMALY_TIME";
	public static final String ANOMALY_DETECTION_HOUR_OF_DAY = "ANOMALY_DETECTION_HOUR_OF_DAY";
	public static final String ANOMALY_DETECTION_DAY_OF_WEEK = "ANOMALY_DETECTION_DAY_OF_WEEK";
	public static final String ANOMALY_DETECTION_DAY_OF_YEAR = "ANOMALY_DETECTION_DAY_OF_YEAR";
	public static final String ANOMALY_DETECTION_PATTERN_TYPE = "ANOMALY_DETECTION_PATTERN_TYPE";
	public static final String ANOMALY_DETECTION_BASE_MODEL_PATTERN = "ANOMALY_DETECTION_BASE_MODEL_PATTERN";
	public static final String ANOMALY_DETECTION_ENTITY_NAME = "ANOMALY_DETECTION_ENTITY_NAME";
	
	// PUBLIC CONSTANTS -- Will be accessible to the caller
	public static final String IS_ANOMALY = "isAnomaly";
	/**
	 * Unlike the upper-case keys, these two public keys are camel case, so lookups by callers must
	 * use these exact spellings.
	 */
	public static final String ANOMALIES_DETAILS = "anomaliesDetails";
}
