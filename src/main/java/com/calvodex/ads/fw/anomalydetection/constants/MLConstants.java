/*
 * Collects the fixed values shared by the machine learning code: integer codes for encodings,
 * priorities, entity scope, pattern kinds, anomaly types and algorithms, string keys, HTML message
 * templates with brace placeholders, and a few values read at startup. The fields set through
 * GeneralUtil, System.getProperty and ZoneId are not compile-time constants, so they are computed
 * once when the class is first initialized. If any of them throws, MLConstants fails to load with
 * ExceptionInInitializerError and every later use throws NoClassDefFoundError.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;

import java.io.File;
import java.time.ZoneId;

/**
 * <p>
 * MLConstants provides all the constants used in machine learning algorithms.
 *
 */
public class MLConstants
{
	/**
	 * Private, so the class cannot be instantiated or subclassed from outside.
	 */
	private MLConstants()
	{

	}

	/**
	 * A fixed zone instead of the JVM default, so code using it gets the same zone whatever the
	 * host's own default is.
	 */
	public static final ZoneId PRODUCT_ZONE_ID = ZoneId.of("Asia/Kolkata");
	
	/**
	 * These continue the ENCODING_NULL and ENCODING_TIME codes declared below, giving four
	 * distinct encoding codes from 0 to 3.
	 */
	public static final int ENCODING_TIME_PROCESS = 2;
	public static final int ENCODING_TIME_EVENT = 3;

	/**
	 * Priority rises as the number falls, from HIGH at 1 to VERY_LOW at 4, with 0 kept for no
	 * priority.
	 */
	public static final int PRIORITY_NULL = 0;
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_MEDIUM = 2;
	public static final int PRIORITY_LOW = 3;
	public static final int PRIORITY_VERY_LOW = 4;

	public static final double MINIMUM_SCORE = 0.2;

	public static final int USER_BASED = 0;
	public static final int ENTITY_BASED = 1;

	public static final int PATTERN_MISMATCH = 1;
	public static final int PATTERN_RARE = 2;

	public static final int TIME_BASED_ANOMALY = 1;
	public static final int COUNT_BASED_ANOMALY = 2;
	public static final int PATTERN_BASED_ANOMALY = 3;

	public static final int RPCA_ALGORITHM_ID = 1;
	public static final int MARKOV_CHAIN_ALGORITHM_ID = 2;
	public static final int EMA_NONSEASONAL_ALGORITHM_ID = 3;

	public static final int ENCODING_NULL = 0;
	public static final int ENCODING_TIME = 1;
	
	/**
	 * Read from system parameters during class initialization, so a later change to the parameter
	 * is not seen until the class is loaded again.
	 */
	public static final String EVENT_ID_FIELD = GeneralUtil.getSysParams("EVENT_ID_FIELD");
	public static final String TIME_FIELD = GeneralUtil.getSysParams("TIME_FIELD");
	
	public static final String ANALYZE = "Analyze";
	public static final String TRAINING = "Training";
	public static final String RE_TRAINING = "ReTraining";
	
	public static final String FIELD_NAME = "fieldName";
	public static final String FIELD_VALUE = "fieldValue";
	
	public static final String SPLIT_COMMA = ",";

	public static final String ANOMALY_TYPE = "ANOMALY_TYPE";
	public static final String ACTUAL_VALUE = "ACTUAL_VALUE";
	public static final String EXPECTED_VALUE = "EXPECTED_VALUE";
	public static final String MATCHED_SEQUENCE = "MATCHED_SEQUENCE";
	public static final String BASE_MODEL_PATTERN = "BASE_MODEL_PATTERN";
	
	public static final String ANOMALY_ID = "ANOMALY_ID";
	/**
	 * The leading space is part of the value, so it can follow a number directly, as in 12 +
	 * EVENTS giving "12 events".
	 */
	public static final String EVENTS = " events";
	
	/**
	 * Placeholders such as {ACTUAL_VALUE} and {EXPECTED_VALUE} use the same text as the
	 * ACTUAL_VALUE and EXPECTED_VALUE keys above, as do {BASE_MODEL_PATTERN} and
	 * {MATCHED_SEQUENCE} below; the count template labels the expected value Threshold rather than
	 * Expected.
	 */
	public static final String TIME_BASED_ANOMALY_ENTITY = "<b>Entity :</b> {ENTITY_NAME}<br><b>Obtained :</b> {ACTUAL_VALUE}<br><b>Expected :</b> {EXPECTED_VALUE}</p></div>";
	public static final String COUNT_BASED_ANOMALY_ENTITY = "<b>Entity :</b> {ENTITY_NAME}<br><b>Obtained :</b> {ACTUAL_VALUE}<br><b>Threshold :</b> {EXPECTED_VALUE}</p></div>";
	
	public static final String PATTERN_BASED_ANOMALY_MISMATCH = "<b>Pattern :</b> {BASE_MODEL_PATTERN}<br><b>Obtained :</b> {MATCHED_SEQUENCE}<br><b>Expected :</b> {EXPECTED_VALUE}</p></div>";
	public static final String PATTERN_BASED_ANOMALY_RARE = "<b>Pattern :</b> {BASE_MODEL_PATTERN}<br><b>Obtained :</b> {MATCHED_SEQUENCE}<br>This is a rare pattern hence marked as anomaly</p></div>";
	
	/**
	 * Held as a string; 24 hours times 60 minutes gives 1440.
	 */
	public static final String MINUTES_OF_A_DAY = "1440";
	
	public static final String LAST_DAY = "LAST_DAY";
	public static final String WEEKENDS = "WEEKENDS";
	public static final String TRAIN_FROM = "TRAIN_FROM";
	public static final String TRAIN_UPTO = "TRAIN_UPTO";
	public static final String ANALYZE_HOURS = "ANALYZE_HOURS";
	public static final String MAX_FETCH_SIZE = "MAX_FETCH_SIZE";
	
	//Modules
	public static final Long MODULE_ANOMALY_DETECTION = GeneralUtil.getModule("ANOMALY_DETECTION");
	public static final Long MODULE_SMART_THRESHOLD = GeneralUtil.getModule("SMART_THRESHOLD");
	
	/**
	 * Parsed with Integer.parseInt at class load: a value of "5000" gives 5000, while non-numeric
	 * text throws NumberFormatException and MLConstants fails to initialize.
	 */
	public static final int SYSTEM_PARAM_MAX_NO_OF_TRAIN_POINTS = Integer.parseInt(GeneralUtil.getSysParams("MAX_NO_OF_TRAIN_POINTS"));
	
	/**
	 * Built from the server.home system property plus store and model folders joined with the
	 * platform separator, so /opt/srv becomes /opt/srv/store/model on Unix; an unset property is
	 * concatenated as the text null.
	 */
	public static final String ML_STORE_PATH = System.getProperty("server.home") + File.separator + "store" + File.separator + "model";
}
