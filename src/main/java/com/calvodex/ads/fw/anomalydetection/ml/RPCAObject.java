/*
 * Binds the shared model-object contract to the RPCA algorithm, fixed in the constructor, and
 * forwards training, update and scoring to AnomalyAnalyser with MLConstants.TIME_FIELD as the time
 * column. Train and update pass an empty field list and a null threshold type, and analyze adds no
 * fields to its Model. Only bulkAnalyze passes this object's field list. Every call carries the
 * object's encoding scheme and priority.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

public class RPCAObject extends AnomalyDetectionModelObject {

    /**
     * Fixing the algorithm here means each request sent to AnomalyAnalyser is made as RPCA.
     */
    public RPCAObject() {
        setMLAlgorithm(Model.MLAlgorithm.RPCA);
    }

    @Override
    public String train(List<Event> data) throws Exception {
        // A fresh empty list is passed instead of getFieldList, and null stands in for the
        // threshold type used by the Markov and EMA variants.
        return AnomalyAnalyser.train(data, new ArrayList<String>(), MLConstants.TIME_FIELD, this.getMLAlgorithm(),
                this.getEncodingScheme(), this.getPriority(), null);
    }

    @Override
    public String train(List<Event> data, int noOfTrainPoints, int aggregationInterval, String innerModelId,
            int startTimeInHrs, int endTimeInHrs, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception {
        return null;
    }

    @Override
    public void update(List<Event> data, String modelId) throws Exception {
        // Matches train's arguments apart from the leading model id, including the empty field
        // list and the null threshold type.
        AnomalyAnalyser.update(modelId, data, new ArrayList<String>(), MLConstants.TIME_FIELD, this.getMLAlgorithm(),
                this.getEncodingScheme(), this.getPriority(), null);
    }

    @Override
    public void update(List<Event> data, String modelId, int noOfTrainPoints, int aggregationInterval,
            String innerModelId, int startTimeInHrs, int endTimeInHrs, DayOfWeek[] daysOfWeek,
            boolean isBusinessHours) throws Exception {
    }

    @Override
    public Score analyze(Event inp, String modelId) throws Exception {

        // Built like the other variants' Models, with algorithm, scheme, priority and analytics
        // id, but no fields are added before scoring.
        Model model = new Model();
        model.setAlgorithm(this.getMLAlgorithm());
        model.setAnalyticsID(getAnalyticsID());
        model.setEvent(inp);
        model.setModelId(modelId);
        model.setPriority(this.getPriority());
        model.setScheme(getEncodingScheme());

        return AnomalyAnalyser.analyze(model, MLConstants.TIME_FIELD);
    }

    @Override
    public List<Score> bulkAnalyze(List<Event> data, String modelId) throws Exception {

        // This is the only call in this class that passes the configured field list.
        return AnomalyAnalyser.bulkAnalyze(data, modelId, this.getFieldList(), MLConstants.TIME_FIELD,
                this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority());

    }

    @Override
    public float nonMLAnalyze(Event datapoints, String modelId) {
        return 0;
    }
}
