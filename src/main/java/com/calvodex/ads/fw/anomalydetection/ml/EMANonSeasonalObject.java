/*
 * Binds the non-seasonal EMA algorithm to the ML library's AnomalyAnalyser. The constructor
 * records the algorithm, and the long-form train, update and bulkAnalyze overloads pass their
 * arguments straight through, adding MLConstants.TIME_FIELD as the time field.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.time.DayOfWeek;
import java.util.List;

public class EMANonSeasonalObject extends EMAObject
{
    public EMANonSeasonalObject()
    {
        // Setting the algorithm here means buildBaseModel only has to choose this class.
        setMLAlgorithm( Model.MLAlgorithm.EMA_NONSEASONAL );
    }

    @Override
    public String train( List< Event > eventObjectList, int size, int interval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean filterBHAlerts ) throws Exception
    {
        // Parameters are renamed but matched by position with the base class: size is the training
        // point count, interval the aggregation interval and filterBHAlerts the isBhEnabled flag.
        return AnomalyAnalyser.train( eventObjectList, MLConstants.TIME_FIELD, size, interval, analyticsModelId, startTime, endTime, daysOfWeek, filterBHAlerts );
    }

    @Override
    public void update( List< Event > eventObjectList, String modelID, int size, int interval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean filterBHAlerts ) throws Exception
    {
        // AnomalyAnalyser.update takes modelID before the events, the reverse of this method's own
        // order.
        AnomalyAnalyser.update( modelID, eventObjectList, MLConstants.TIME_FIELD, size, interval, analyticsModelId, startTime, endTime, daysOfWeek, filterBHAlerts);
    }
    
    @Override 
    public List< Score > bulkAnalyze( List< Event > eventObjectList, String modelId, int size, int interval, String analyticsModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean filterBHAlerts ) throws Exception
    {
        return AnomalyAnalyser.bulkAnalyze( eventObjectList, modelId, MLConstants.TIME_FIELD, size, interval, analyticsModelId, startTime, endTime, daysOfWeek, filterBHAlerts );
    }
}
