/*
 * Loads anomaly-detection reports and their base models from the database and maintains the entity
 * and inner-model tables they rely on. getAllReportObjects builds one AnomalyDetectionReport per
 * report ID, and buildBaseModels turns each model row linked to a report into an
 * AnomalyDetectionModelObject subclass through buildBaseModel. getIDInfo resolves an entity name
 * to its ID and type, inserting a new entity row when none exists for the report. Inner model IDs
 * are stored per base model, entity ID and entity type. Most methods catch their own exceptions,
 * log them and return what they have so far, or an empty or null value, instead of throwing.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.db.DBOperations;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionReport;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Model;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DBServerUtil {
    
    /**
     * Private constructor: the class offers only static methods.
     */
    private DBServerUtil()
    {
    	
    }

	/**
	 * Returns a map from report ID to report object, pairing each ID in the reports table with its
	 * info JSON from the AnomalyDetectionInterface implementation. IDs are read in ascending
	 * order, but the HashMap keeps no order.
	 */
	public static Map<Integer, AnomalyDetectionReport> getAllReportObjects()
	  {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionReports"));
	    query.addSelectColumn(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"));
	    query.setRange(new Range(1, -1));
	    query.addSortColumn(new SortColumn(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"), true));
	    
	    Connection conn = null;
	    DataSet dataset = null;
	    Map<Integer, AnomalyDetectionReport> reportHash = new HashMap<>();
	    try 
	    {
	      AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
	      Map<Integer, JSONObject> reportsInfoMap = anomalyDetectionInterface.anomalyDetectionReportsInfoMap();
	      // A null map from the implementation is treated as empty, so every report then gets a
	      // new empty JSONObject.
	      if (reportsInfoMap == null) 
	      {
	        reportsInfoMap = new HashMap<>();
	      }
	      conn = RelationalAPI.getInstance().getConnection();
	      dataset = RelationalAPI.getInstance().executeQuery(query, conn);
	      while (dataset.next()) 
	      {
	        // The single selected column is read as a string and parsed; a non-numeric value
	        // throws, which ends the loop through the catch.
	        Integer reportId = Integer.parseInt(dataset.getAsString(1));
	        reportHash.put(reportId, new AnomalyDetectionReport(reportId, reportsInfoMap.getOrDefault(reportId, new JSONObject())));
	      }
	      
	    } 
	    catch (Exception e) 
	    {
	        LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching AnomalyDetectionReports, StackTrace : " + LogWriter.getStackTrace(e));
	        // On failure the reports read so far are returned, and the finally block still closes
	        // the dataset and connection on this early return.
	        return reportHash;
	    }
	    finally 
	    {
	      DBUtil.safeClose(null, dataset, null, null, conn);
	    }
	    return reportHash;
	  }
	
	 /**
     * Method to create the base models of the report
     *
     * @param reportId
     * @return list of base model objects
     */
    public static List<AnomalyDetectionModelObject> buildBaseModels(int reportId) {
        List<AnomalyDetectionModelObject> anomalydetectionModelObjects = new ArrayList<>();
        try {
            // The inner join keeps only models that have a source mapping; the criteria then limit
            // them to mappings whose PARENT_ID is this report and whose module type is anomaly
            // detection.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionModelTable"));
            selectQuery.addSelectColumn(Column.getColumn("FwAnomalyDetectionModelTable", "*"));
            selectQuery.addJoin(new Join("FwAnomalyDetectionModelTable", "FwAnomalyDetectionSourceMapping", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "PARENT_ID"), reportId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_ANOMALY_DETECTION, QueryConstants.EQUAL)));
            
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator rowIterator = dataObject.getRows("FwAnomalyDetectionModelTable");
            while (rowIterator.hasNext()) 
            {
                Row baseModelRow = (Row) rowIterator.next();
                // An exception while reading any row stops the loop, and the objects built before
                // it are returned.
                AnomalyDetectionModelObject anomalydetectionModelObject = buildBaseModel(reportId, baseModelRow);
                anomalydetectionModelObjects.add(anomalydetectionModelObject);
            }
        } catch (Exception e) 
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in Build BaseModels, StackTrace: "+ LogWriter.getStackTrace(e));
        }
        return anomalydetectionModelObjects;
    }
    
    /**
     * Returns the model table row with this BASE_MODEL_ID (the first one if several match), or
     * null when none match or the query fails.
     */
    public static Row getBaseModelRow( long baseModelID )
    {
        Row baseModelRow = null;
        try
        {
            Criteria cri = new Criteria( Column.getColumn( "FwAnomalyDetectionModelTable","BASE_MODEL_ID" ), baseModelID, QueryConstants.EQUAL );
            DataObject dataObject = CommonUtil.getPersistence().get( "FwAnomalyDetectionModelTable", cri );
            if( !dataObject.isEmpty() )
            {
                baseModelRow = dataObject.getFirstRow( "FwAnomalyDetectionModelTable" );
            }
        }
        catch( Exception ex )
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching BaseModel, StackTrace : "+LogWriter.getStackTrace( ex ));
        }
        return baseModelRow;
    }

    /**
     * Unboxes each ID column with an int cast, so a null or non-Integer value in ALGORITHM_ID,
     * BASE_MODEL_ID, ENCODING_SCHEME_ID, PRIORITY_ID or ENTITY_TYPE throws here, outside any try,
     * and reaches the caller. FEATURE_LIST may be null.
     */
    public static AnomalyDetectionModelObject buildBaseModel(int reportId, Row row) {
        return buildBaseModel(reportId,
                (int) row.get("ALGORITHM_ID"),
                (int) row.get("BASE_MODEL_ID"),
                (int) row.get("ENCODING_SCHEME_ID"),
                (int) row.get("PRIORITY_ID"),
                (String) row.get("FEATURE_LIST"),
                (int) row.get("ENTITY_TYPE"));
    }

    /**
     * Chooses the subclass from algorithmID, then copies the remaining values onto it and loads
     * its unique keys.
     */
    public static AnomalyDetectionModelObject buildBaseModel(int reportId, int algorithmID, int baseModelID, int encodingSchemeID, int priorityID, String featureObj, int entityType) {
        AnomalyDetectionModelObject anomalydetectionModelObject = null;
        try
        {
            // Only these three algorithm IDs create an object; for any other ID the variable stays
            // null, the next setter call throws, the catch logs it and null is returned.
            if (algorithmID == MLConstants.RPCA_ALGORITHM_ID) 
            {
                anomalydetectionModelObject = new RPCAObject();
            } 
            else if (algorithmID == MLConstants.MARKOV_CHAIN_ALGORITHM_ID) 
            {
                anomalydetectionModelObject = new MarkovObject();
            } 
            else if (algorithmID == MLConstants.EMA_NONSEASONAL_ALGORITHM_ID) 
            {
                anomalydetectionModelObject = new EMANonSeasonalObject();
            }

            LogWriter.ANOMALY_DETECTION_LOGGER.info("Base model ID - " + baseModelID);
            
            anomalydetectionModelObject.setBaseModelID(baseModelID);
            anomalydetectionModelObject.setAnalyticsID(reportId);

            // An encodingSchemeID that matches no case leaves the scheme null.
            switch (encodingSchemeID) {
                case MLConstants.ENCODING_NULL:
                    anomalydetectionModelObject.setEncodingScheme(Model.EncodingScheme.NULL);
                    break;
                case MLConstants.ENCODING_TIME:
                    anomalydetectionModelObject.setEncodingScheme(Model.EncodingScheme.TIME);
                    break;
                case MLConstants.ENCODING_TIME_PROCESS:
                    anomalydetectionModelObject.setEncodingScheme(Model.EncodingScheme.TIME_PROCESS);
                    break;
                case MLConstants.ENCODING_TIME_EVENT:
                    anomalydetectionModelObject.setEncodingScheme(Model.EncodingScheme.TIME_EVENT);
                    break;
                default:
                    break;
            }

            switch (priorityID) {
                // PRIORITY_NULL falls through to VERY_LOW, so a model stored without a priority
                // gets the lowest one; IDs that match no case leave priority null.
                case MLConstants.PRIORITY_NULL:
                case MLConstants.PRIORITY_VERY_LOW:
                    anomalydetectionModelObject.setPriority(Model.Priority.VERY_LOW);
                    break;
                case MLConstants.PRIORITY_HIGH:
                    anomalydetectionModelObject.setPriority(Model.Priority.HIGH);
                    break;
                case MLConstants.PRIORITY_MEDIUM:
                    anomalydetectionModelObject.setPriority(Model.Priority.MEDIUM);
                    break;
                case MLConstants.PRIORITY_LOW:
                    anomalydetectionModelObject.setPriority(Model.Priority.LOW);
                    break;
                default:
                    break;
            }
            
            // A null feature list leaves fieldList empty.
            if (featureObj != null) 
            {
                // Splits on commas without trimming: "cpu,mem" adds cpu and mem, "cpu, mem" adds
                // cpu and " mem", and an empty string adds one empty field.
                String[] featureList = featureObj.split(",");
                for (String feature : featureList) 
                {
                    anomalydetectionModelObject.addField(feature);
                }
            }
            anomalydetectionModelObject.setEntityType(entityType);
            // Runs a separate query for the unique keys of each model that is built.
            anomalydetectionModelObject.setUniqueKeys(baseModelUniqueKeys(baseModelID));
        }
        catch( Exception ex )
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Creating AnomalyDetectionModelobject in BuildBaseModel, StackTrace : "+LogWriter.getStackTrace( ex ));
        }
        return anomalydetectionModelObject;
    }

    /**
     * Method get UniqueKeys list of the basemodel
     *
     * @param baseModelID
     * @return baseModelUniqueKeys
     */
    private static List<Map<String, Object>> baseModelUniqueKeys(int baseModelID) {
        try {
            // The left join keeps mappings even when no unique-key row matches, which then gives a
            // null UNIQUE_KEY; rows come sorted by ascending PRIORITY.
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionModelUniqueKeyMapping"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionEntityUniqueKey", "UNIQUE_KEY"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionModelUniqueKeyMapping", "PRIORITY"));
            query.setCriteria(new Criteria(Column.getColumn("FwAnomalyDetectionModelUniqueKeyMapping", "BASE_MODEL_ID"), baseModelID, QueryConstants.EQUAL));
            query.addJoin(new Join("FwAnomalyDetectionModelUniqueKeyMapping", "FwAnomalyDetectionEntityUniqueKey", new String[]{"UNIQUE_KEY_ID"}, new String[]{"UNIQUE_KEY_ID"}, Join.LEFT_JOIN));
            query.addSortColumn(new SortColumn(Column.getColumn("FwAnomalyDetectionModelUniqueKeyMapping", "PRIORITY"), true));
            return DBOperations.queryDataAsList(query);
        } 
        catch (Exception e) 
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching basemodel UniqueKeys, StackTrace : "+ LogWriter.getStackTrace(e));
        }
        // Reached only after a logged failure, returning an empty list.
        return new ArrayList<>();
    }
    
    /**
     * Looks up the inner model for one base model, entity ID and entity type, and returns MODEL_ID
     * from the first matching row as a string, or an empty string when none match or the lookup
     * fails.
     */
    public static String getInnerModelID(long baseModelID, long entityID, int entityType) 
    {
        String innerModelID = "";
        try 
        {
            Criteria baseModelCri = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelTable", "BASE_MODEL_ID"), baseModelID, QueryConstants.EQUAL);
            Criteria entityIDCri = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelTable", "ENTITY_ID"), entityID, QueryConstants.EQUAL);
            Criteria entityTypeCri = new Criteria(Column.getColumn("FwAnomalyDetectionInnerModelTable", "ENTITY_TYPE"), entityType, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("FwAnomalyDetectionInnerModelTable", baseModelCri.and(entityIDCri).and(entityTypeCri));
            if (! dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("FwAnomalyDetectionInnerModelTable");
                innerModelID = row.get("MODEL_ID").toString();
            }
        } 
        catch (Exception ex) 
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while Get InnerModelId, StackTrace : " + LogWriter.getStackTrace(ex));
        }
        return innerModelID;
    }
    
    /**
     * Inserts one row per call without looking for an existing one, so repeating a call for the
     * same triple adds another row while getInnerModelID reads only the first. A failed insert is
     * logged and not reported to the caller.
     */
    public static void addInnerModelID(long baseModelID, long entityID, int entityType, String innerModelID)
    {
        try 
        {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("FwAnomalyDetectionInnerModelTable");

            row.set("BASE_MODEL_ID", baseModelID);
            row.set("ENTITY_ID", entityID);
            row.set("ENTITY_TYPE", entityType);
            row.set("MODEL_ID", innerModelID);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (Exception ex) 
        {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while creating InnerModel :  " + LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Package-private entry point that logs the result at fine level and returns it; reportId is
     * widened to long for getEntityDetails.
     */
    static JSONObject getIDInfo(String entityName, int reportId, long baseModelID)
    {
        JSONObject idInfo = getEntityDetails(entityName, reportId, baseModelID);
        LogWriter.ANOMALY_DETECTION_LOGGER.fine("idInfo : " + idInfo);
        return idInfo;
    }

    /**
     * Static synchronized, so calls within this JVM run the lookup and the possible insert one at
     * a time, which keeps two threads from both inserting the same entity name.
     */
    private static synchronized JSONObject getEntityDetails(String entityName, long reportId, long baseModelID) {
        LogWriter.ANOMALY_DETECTION_LOGGER.info("In getEntityDetails with entityName : " + entityName);
        JSONObject entityDetails = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionUniqueEntities"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionUniqueEntities", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionUniqueEntities", "ENTITY_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionUniqueEntities", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false);
            criteria = criteria.and(Column.getColumn("FwAnomalyDetectionEventEntityMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            // Entities are tied to a report by a left join on SOURCE with the event-entity
            // mapping, and the criterion on its REPORT_ID narrows the match to this report.
            query.addJoin(new Join("FwAnomalyDetectionUniqueEntities", "FwAnomalyDetectionEventEntityMapping", new String[]{"SOURCE"}, new String[]{"SOURCE"}, Join.LEFT_JOIN));
            Map<String, Object> entityInfo = DBOperations.queryDataAsMap(query);
            // An empty result means no entity with this name is linked to the report.
            if (entityInfo.isEmpty()) 
            {
                // If addNewEntity also finds no mapping, the result ends up holding only
                // ENTITY_NAME.
                entityDetails = addNewEntity(entityName, reportId, baseModelID);
            } 
            else 
            {
                entityDetails.put("ENTITY_ID", entityInfo.get("ENTITY_ID"));
                entityDetails.put("ENTITY_TYPE", entityInfo.get("ENTITY_TYPE"));
            }
            // Added on both paths; an exception thrown before this line leaves the returned object
            // without the name.
            entityDetails.put("ENTITY_NAME", entityName);
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while fetching EntityDetails, StackTrace : "+ LogWriter.getStackTrace(e));
        }
        return entityDetails;
    }

    /**
     * Finds the SOURCE and ENTITY_TYPE for this report and base model, inserts a new entity row
     * with them and returns its ENTITY_ID and ENTITY_TYPE. Returns an empty JSONObject when no
     * mapping matches or the insert fails.
     */
    private static JSONObject addNewEntity(String entityName, long reportId, long baseModelId)
    {
        JSONObject entityDetails = new JSONObject();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwAnomalyDetectionEventEntityMapping"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionEventEntityMapping", "SOURCE"));
            query.addSelectColumn(Column.getColumn("FwAnomalyDetectionModelTable", "ENTITY_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("FwAnomalyDetectionEventEntityMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("FwAnomalyDetectionModelTable", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("FwAnomalyDetectionSourceMapping", "MODULE_TYPE_ID"), MLConstants.MODULE_ANOMALY_DETECTION, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            // Path runs from the report's event-entity mapping to its source mapping (REPORT_ID to
            // PARENT_ID) and then to the model table by SOURCE_MAP_ID, filtered to the
            // anomaly-detection module.
            query.addJoin(new Join("FwAnomalyDetectionEventEntityMapping", "FwAnomalyDetectionSourceMapping", new String[]{"REPORT_ID"}, new String[]{"PARENT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FwAnomalyDetectionSourceMapping", "FwAnomalyDetectionModelTable", new String[]{"SOURCE_MAP_ID"}, new String[]{"SOURCE_MAP_ID"}, Join.INNER_JOIN));
            Map<String, Object> reportMapInfo = DBOperations.queryDataAsMap(query);
            if (reportMapInfo.isEmpty()) 
            {
                LogWriter.ANOMALY_DETECTION_LOGGER.info("UEABReport not present in EVENT_ENTITY_MAPPING");
            } 
            else 
            {
                DataObject dataobj = new WritableDataObject();
                Row row = new Row("FwAnomalyDetectionUniqueEntities");
                // Fills generated columns before the insert, which is why ENTITY_ID can be read
                // back from this same row after add.
                DataAccess.generateValues(row);
                row.set("ENTITY_NAME", entityName);
                row.set("SOURCE", reportMapInfo.get("SOURCE"));
                row.set("ENTITY_TYPE", reportMapInfo.get("ENTITY_TYPE"));
                dataobj.addRow(row);
                CommonUtil.getPersistence().add(dataobj);
                // The cast expects the generated ENTITY_ID to be a Long.
                long entityId = (Long) row.get("ENTITY_ID");
                entityDetails.put("ENTITY_ID", entityId);
                entityDetails.put("ENTITY_TYPE", reportMapInfo.get("ENTITY_TYPE"));
            }
        } catch (Exception e) {
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while create new Entity, StackTrace : "+ LogWriter.getStackTrace(e));
        }
        return entityDetails;
    }
}
