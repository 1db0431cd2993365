/*
 * Holds the configuration of one base anomaly-detection model (report ID, algorithm, encoding
 * scheme, priority, entity type, feature fields and unique keys) and declares the train, update
 * and scoring operations that each algorithm subclass implements. DBServerUtil.buildBaseModel
 * first picks a subclass by algorithm ID and then fills this configuration through the
 * package-private setters. Train returns a model ID string, and update, analyze and bulkAnalyze
 * take that ID back as input. A per-object map keeps inner model IDs keyed by a unique ID.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Anomaly Detection class for ML algorithms Analyzers
 *
 */
public abstract class AnomalyDetectionModelObject {
    /**
     * Report ID this model belongs to; DBServerUtil.buildBaseModel sets it from its reportId
     * argument.
     */
    private int analyticsID;
    private long baseModelID;
    /**
     * Algorithm, encoding scheme and priority stay null until set; buildBaseModel leaves encoding
     * and priority null when the stored ID matches none of its cases.
     */
    private Model.MLAlgorithm algorithm;
    private Model.EncodingScheme scheme;
    private Model.Priority priority;
    private int entityType; 
    /**
     * Feature names in insertion order; buildBaseModel adds one entry per comma-separated item of
     * the stored feature list.
     */
    private List< String > fieldList         = new ArrayList< String >();
    /**
     * Unique-key rows, loaded by DBServerUtil sorted by ascending priority; setUniqueKeys replaces
     * the whole list reference.
     */
    private List< Map< String, Object > > uniqueKeys = new ArrayList< Map< String, Object > >();
    /**
     * Maps a unique ID to the inner model ID kept for it, filled only through setInnerModelID.
     */
    private Map< String, String > innerModelIds        = new HashMap< String, String >();
    
    int getAnalyticsID()
    {
        return analyticsID;
    }
    
    void setAnalyticsID( int anomalyDetectionReportId )
    {
        analyticsID = anomalyDetectionReportId;
    }
    
    public long getBaseModelID()
    {
        return baseModelID;
    }
    
    void setBaseModelID( long baseModelID )
    {
        this.baseModelID = baseModelID;
    }
    
    Model.MLAlgorithm getMLAlgorithm()
    {
        return algorithm;
    }
    
    void setMLAlgorithm( Model.MLAlgorithm algorithm )
    {
        this.algorithm = algorithm;
    }
    
    Model.EncodingScheme getEncodingScheme()
    {
        return scheme;
    }
    
    void setEncodingScheme( Model.EncodingScheme scheme )
    {
        this.scheme = scheme;
    }
    
    public Model.Priority getPriority()
    {
        return priority;
    }
    
    public void setPriority( Model.Priority priority )
    {
        this.priority = priority;
    }
    
    void addField( String field )
    {
        this.fieldList.add( field );
    }
    
    /**
     * Returns the live list itself, so changes made by a caller alter this object's fields.
     */
    public List< String > getFieldList()
    {
        return this.fieldList;
    }

    public void setEntityType( int entityType )
    {
        this.entityType = entityType;
    }

    public int getEntityType()
    {
        return entityType;
    }
    
    public void setUniqueKeys( List< Map< String, Object > > uniqueKeys )
    {
        this.uniqueKeys = uniqueKeys;
    }
    
    public List< Map< String, Object > > getUniqueKeys()
    {
        return uniqueKeys;
    }

    /**
     * return modelID of the model trained
     *
     * @return modelID
     * @throws Exception
     */
    public abstract String train( List< Event > eventObjectList )
            throws Exception;
    
    /**
     * Longer overload that also carries the training point count, aggregation interval, an
     * analytics model ID, start and end times, days of week and the isBhEnabled flag;
     * EMANonSeasonalObject passes them to the ML library unchanged.
     */
    public abstract String train( List< Event > eventObjectList, int noOfTrainPoints, int aggregationInterval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBhEnabled )
            throws Exception;

    /**
     * update the trained model with new events.
     *
     * @param eventObjectList
     * @param modelID
     * @throws Exception
     */
    public abstract void update( List< Event > eventObjectList, String modelID )
            throws Exception;
    
    public abstract void update( List< Event > eventObjectList, String modelID, int noOfTrainPoints, int aggregationInterval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBhEnabled )
            throws Exception;

    /**
     * return Score object for the given event Object
     *
     * @param event
     * @param modelID
     * @return Score
     * @throws Exception
     */
    public abstract Score analyze( Event event, String modelID )
            throws Exception;
    
    /**
     * Base versions return null; a subclass overrides them to score a batch, as
     * EMANonSeasonalObject does for the longer overload.
     */
    public List< Score > bulkAnalyze( List< Event > eventObjectList, String modelID ) throws Exception
    {
        return null;
    }
    
    public List< Score > bulkAnalyze( List< Event > eventObjectList, String modelID, int noOfTrainPoints, int aggregationInterval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBhEnabled ) throws Exception
    {
        return null;
    }

    /**
     * Plain indexed lookup: throws IndexOutOfBoundsException when index is negative or not below
     * list.size().
     */
    public Score getScore( List< Score > list, int index )
    {
        return list.get( index );
    }

    /**
     * return the Score float value for the given Event object
     *
     * @param event
     * @param modelID
     * @return score value
     * @throws Exception
     */
    public abstract float nonMLAnalyze( Event event, String modelID )
            throws Exception;

    /**
     * An unknown unique ID reads as an empty string rather than null, matching what
     * DBServerUtil.getInnerModelID returns when nothing is stored.
     */
    public String getInnerModelID( String uniqueId )
    {
        return innerModelIds.getOrDefault( uniqueId, "" );
    }

    /**
     * Overwrites any inner model ID already stored under the same unique ID.
     */
    public void setInnerModelID( String uniqueId, String innerModelID )
    {
        this.innerModelIds.put( uniqueId, innerModelID );
    }
}
