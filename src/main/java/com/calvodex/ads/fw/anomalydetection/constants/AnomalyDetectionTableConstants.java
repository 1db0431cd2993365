/*
 * Names database tables and the columns listed after each of them for the anomaly detection store.
 * Table names carry a Fw prefix and are mixed case, while column names are upper case. Two
 * constants in different groups share the value MODEL_ID, so they name the same column text.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

public class AnomalyDetectionTableConstants
{

	/**
	 * Private, so the class cannot be instantiated or subclassed from outside; only its static
	 * names are used.
	 */
	private AnomalyDetectionTableConstants()
	{
		
	}
	
	public static final String REPORTS_TABLE = "FwAnomalyDetectionReports";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String QUERY_PARAMS = "QUERY_PARAMS";
    
    /**
     * These three columns follow the reports group without a table constant of their own, so which
     * table holds them is not set here.
     */
    public static final String LAST_TRAIN_TIME = "LAST_TRAIN_TIME";
    public static final String LAST_ANALYZE_TIME = "LAST_ANALYZE_TIME";
    public static final String TRAINING_COUNT = "TRAINING_COUNT";
    
    public static final String BASE_MODEL_TABLE = "FwAnomalyDetectionModelTable";
    public static final String BASE_MODEL_ID = "BASE_MODEL_ID";
    public static final String ALGORITHM_ID = "ALGORITHM_ID";
    public static final String ENCODING_SCHEME_ID = "ENCODING_SCHEME_ID";
    public static final String FEATURE_LIST = "FEATURE_LIST";
    public static final String PRIORITY_ID = "PRIORITY_ID";
    public static final String ENTITY_TYPE = "ENTITY_TYPE";
    
    public static final String INNER_MODEL_TABLE = "FwAnomalyDetectionInnerModelTable";
    /**
     * Its value is MODEL_ID, the same text as MODEL_ID in the frequency group, so either constant
     * yields the same column name.
     */
    public static final String INNER_MODEL_ID = "MODEL_ID";
    
    public static final String EVENT_ENTITY_MAPPING_TABLE = "FwAnomalyDetectionEventEntityMapping";
    public static final String SOURCE = "SOURCE";
    
    public static final String UNIQUE_KEY_TABLE = "FwAnomalyDetectionEntityUniqueKey";
    public static final String UNIQUE_KEY_ID = "UNIQUE_KEY_ID";
    public static final String UNIQUE_KEY = "UNIQUE_KEY";
    
    public static final String MODEL_UNIQUEKEY_MAPPING_TABLE = "FwAnomalyDetectionModelUniqueKeyMapping";
    /**
     * PRIORITY is a different column name from PRIORITY_ID in the base model group; the two are
     * not interchangeable.
     */
    public static final String PRIORITY = "PRIORITY"; 
    
    public static final String REPORT_STATISICS_TABLE = "FwAnomalyDetectionReportStatistics";
    public static final String INGESTED_EVENTS = "INGESTED_EVENTS";
    public static final String TRAINED_EVENTS = "TRAINED_EVENTS";
    public static final String ANALYZED_EVENTS = "ANALYZED_EVENTS"; 
    
    public static final String INNER_MODEL_FREQUENCY_TABLE = "FwAnomalyDetectionInnerModelFrequency";
    public static final String FREQUENCY = "FREQUENCY";
    public static final String MODEL_ID = "MODEL_ID"; 
    
    public static final String INNER_MODEL_COUNT_DATA_TABLE = "FwAnomalyDetectionInnerModelCountData";
    public static final String EVENT_ID = "EVENT_ID";
    /**
     * ACTUAL_VALUE and EXPECTED_VALUE here have the same text as the MLConstants keys of those
     * names, so either class's constant gives the same string.
     */
    public static final String TIME = "TIME";
    public static final String ACTUAL_VALUE = "ACTUAL_VALUE";
    public static final String EXPECTED_VALUE = "EXPECTED_VALUE";
    public static final String SCORE = "SCORE";
    
    public static final String UNIQUE_ENTITES_TABLE = "FwAnomalyDetectionUniqueEntities";
    public static final String ENTITY_ID = "ENTITY_ID";
    public static final String ENTITY_NAME = "ENTITY_NAME";
  
    /**
     * Pairs a PARAM_NAME column with a PARAM_VALUE column, a key-value layout.
     */
    public static final String ANOMALY_DETECTION_SYSTEM_PARAMS = "FwAnomalyDetectionSystemParams";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";
    
    public static final String MODULE_SOURCE_MAPPING = "FwAnomalyDetectionSourceMapping";
    public static final String SOURCE_MAP_ID = "SOURCE_MAP_ID";
    public static final String MODULE_TYPE_ID = "MODULE_TYPE_ID";
    /**
     * MODULE_TYPE_ID and PARENT_ID belong to the source mapping group, while MODULE_NAME below
     * belongs to the module table.
     */
    public static final String PARENT_ID = "PARENT_ID";
    
    public static final String MODULE_TABLE = "FwAnomalyDetectionModule";
    public static final String MODULE_NAME = "MODULE_NAME";
}
