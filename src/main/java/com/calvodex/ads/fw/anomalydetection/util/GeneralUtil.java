/*
 * Static helpers for the anomaly-detection code. They read build settings from
 * server.home/conf/product.conf, read and upsert name/value rows in
 * FwAnomalyDetectionSystemParams, and look up module ids in FwAnomalyDetectionModule through
 * DBOperations or CommonUtil's persistence. Other helpers turn model priorities into hourly
 * intervals and list which intervals fall due at a given hour; every non-zero value
 * priorityToFrequency returns is one hourToFrequencyList can list. Two static fields are shared:
 * the local host string, set once at class load, and a 32-bit flag cached on first use.
 */
package com.calvodex.ads.fw.anomalydetection.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.anomalydetection.db.DBOperations;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GeneralUtil {

    /**
     * Set by the static block below in InetAddress's "hostname/address" form, and left null if the
     * lookup fails, which is only logged.
     */
    public static String localMachineIP = null;
    public static Boolean is32Bit = null;
            
    static{
        try{
            localMachineIP = InetAddress.getLocalHost().toString();

        }catch(Exception e){
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while getting LocalMachine Ip, StackTrace : "+LogWriter.getStackTrace(e));	
        }
    }   
            
    public static boolean is32BitProcess() {
        try{
            if(is32Bit == null){
                // If product.conf or the key is missing, getBuildProperty returns null and equals
                // throws NullPointerException. The catch then returns true without caching, so the
                // file is read again on every such call.
                is32Bit = getBuildProperty("product.processor_architecture").equals("32");
            }
            return is32Bit;
        }catch(Exception e){
            return true;
        }
    }
  
    /**
     * Returns null when the file is missing, the key is absent or reading fails. The file is
     * reopened on each call.
     */
    public static String getBuildProperty(String property){
        try{
            String fileHome =  System.getProperty("server.home")+File.separator+"conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome+File.separator+"product.conf");
            if(!installFile.exists()){
                return null;
            }
            try (FileInputStream installStream = new FileInputStream(installFile)) {
                installProp.load(installStream);
            }
            if(!installProp.containsKey(property)){
                return null;
            }
            return installProp.getProperty(property);
        }catch(Exception e){
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while getting Build Property, StackTrace : "+LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Null becomes "" rather than "null", and a toString that throws also yields "".
     */
    public static String toString(Object strVal) {
        try {
            if (strVal == null) {
                return "";
            }
            return strVal.toString();
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in conversion of Object to String, StackTrace : " + LogWriter.getStackTrace(e));
            return "";
        }
    }

    public static String getSysParams(String key) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionSystemParams"));
        query.addSelectColumn(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_VALUE"));
        query.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_NAME"), key, QueryConstants.EQUAL));
        Map<String, Object> resultmap = DBOperations.queryDataAsMap(query);
        // Gives "" when the result map has no PARAM_VALUE key, so callers cannot tell a missing
        // parameter from an empty one.
        return resultmap.getOrDefault("PARAM_VALUE", "").toString();
    }

    /**
     * Builds a name-to-value map from one IN query. Requested names with no row are simply absent
     * from it, and if two rows share a name, the later one overwrites the earlier.
     */
    public static Map<String, Object> getSysParams(String[] key) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionSystemParams"));
        query.addSelectColumn(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_NAME"));
        query.addSelectColumn(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_VALUE"));
        query.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_NAME"), key, QueryConstants.IN));
        List<Map<String, Object>> paramsList = DBOperations.queryDataAsList(query);
        Map<String, Object> params = new HashMap<>();
        for (Map<String, Object> param : paramsList) {
            params.put(param.get("PARAM_NAME").toString(), param.get("PARAM_VALUE"));
        }
        return params;
    }

    /**
     * Upsert keyed on a case-insensitive name match. Failures are logged and swallowed, so callers
     * get no signal that the write did not happen.
     */
    public static void updateSystemParams(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionSystemParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("FwAnomalyDetectionSystemParams", criteria);
            // A new row keeps paramName exactly as given; otherwise every row the criteria matches
            // gets the new value.
            if (dataObject.isEmpty()) {
                Row sysParamRow = new Row("FwAnomalyDetectionSystemParams");
                sysParamRow.set("PARAM_NAME", paramName);
                sysParamRow.set("PARAM_VALUE", paramValue);
                dataObject.addRow(sysParamRow);
                CommonUtil.getPersistence().add(dataObject);
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("FwAnomalyDetectionSystemParams");
                // Matched ignoring case, as the lookup above found the row.
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("PARAM_VALUE", paramValue);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while updating AnomalyDetectionSystemParams, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Tests a port by binding a ServerSocket and closing it at once. Port 0 binds any free port,
     * so it returns true. Ports above 65535 make the constructor throw, which is caught and gives
     * false. Only an IOException from close propagates.
     */
    public static boolean checkPortAvailability(int portNum) throws IOException {
	    ServerSocket sock = null;
		
	    // Make sure port number is valid
	    if (portNum < 0) return false;
		
	    try {
	        sock = new ServerSocket(portNum);
	        return true;
	    } catch (Exception ex) {
	        return false;
	    } finally {
	        if (sock != null) {
	            sock.close();
	        }
	    }
	}

    /**
     * Interval in hours between runs for each priority. Any other constant leaves 0, and a null
     * priority throws NullPointerException at the switch.
     */
    public static long priorityToFrequency(Model.Priority priority) {
        long frequency = 0;
        switch (priority) {
            case VERY_LOW: frequency = 24; break;
            case LOW: frequency = 12; break;
            case MEDIUM: frequency = 6; break;
            case HIGH: frequency = 1; break;
        }
        return frequency;
    }
    
    /**
     * Lists every interval due at this hour, always including 1. Examples: 7 gives [1]; 18 gives
     * [1, 6]; 12 gives [1, 6, 12]; 24 and 0 give [1, 6, 12, 24].
     */
    public static List<Long> hourToFrequencyList(long currentHour) {
        List<Long> hourList = new ArrayList<>();
        hourList.add(1L);
        if (currentHour % 6 == 0) hourList.add(6L);
        if (currentHour % 12 == 0) hourList.add(12L);
        if (currentHour % 24 == 0) hourList.add(24L);
        return hourList;
    }
    
    /**
     * -1 is the only value treated as invalid. The format uses the JVM's default time zone, and a
     * new SimpleDateFormat is built per call.
     */
    public static String millisToTime(long millis) {
        if (millis == -1) {
            return "Invalid time";
        }
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis));
    }
    
    public static Long getModule(String key) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionModule"));
        query.addSelectColumn(Column.getColumn("FwAnomalyDetectionModule", "MODULE_TYPE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionModule", "MODULE_NAME"), key, QueryConstants.EQUAL));
        Map<String, Object> resultmap = DBOperations.queryDataAsMap(query);
        // Returns 0 when the map has no MODULE_TYPE_ID key. The cast assumes the column is read
        // back as a Long.
        return (Long)resultmap.getOrDefault("MODULE_TYPE_ID", 0L);
    }
}
