/*
 * Binds the shared model-object contract to the Markov chain algorithm, fixed in the constructor,
 * and forwards training, update and scoring to AnomalyAnalyser. Every call passes this object's
 * field list, encoding scheme and priority, with MLConstants.TIME_FIELD as the time column. Train
 * and update share the AUTO_LOW threshold type, so a model is updated under the settings it was
 * built with. Analyze and bulkAnalyze score events against a model id the caller supplies.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.time.DayOfWeek;
import java.util.List;

public class MarkovObject extends AnomalyDetectionModelObject {

    /**
     * Setting the algorithm first means each later AnomalyAnalyser request is made as a Markov
     * chain model.
     */
    public MarkovObject() {
        setMLAlgorithm(Model.MLAlgorithm.MARKOV_CHAIN);
    }

    @Override
    public String train(List<Event> data) throws Exception {
        // The field list here sets which event fields, in which order, form the sequence the model
        // learns.
        return AnomalyAnalyser.train(data, this.getFieldList(), MLConstants.TIME_FIELD, this.getMLAlgorithm(),
                this.getEncodingScheme(), this.getPriority(), MarkovParameters.ThresholdType.AUTO_LOW);
    }

    @Override
    public String train(List<Event> data, int noOfTrainPoints, int aggregationInterval, String innerModelId,
            int startTimeInHrs, int endTimeInHrs, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception {
        return null;
    }

    @Override
    public void update(List<Event> data, String modelId) throws Exception {
        // Same arguments as train apart from the leading model id, keeping the field order,
        // scheme, priority and threshold type consistent between the two.
        AnomalyAnalyser.update(modelId, data, this.getFieldList(), MLConstants.TIME_FIELD, this.getMLAlgorithm(),
                this.getEncodingScheme(), this.getPriority(), MarkovParameters.ThresholdType.AUTO_LOW);
    }

    @Override
    public void update(List<Event> data, String modelId, int noOfTrainPoints, int aggregationInterval,
            String innerModelId, int startTimeInHrs, int endTimeInHrs, DayOfWeek[] daysOfWeek,
            boolean isBusinessHours) throws Exception {
    }

    @Override
    public Score analyze(Event data, String modelId) throws Exception {
        // Builds a one-event Model with the same algorithm, scheme, priority and analytics id used
        // in training. Fields are added in list order, matching the order training used, before
        // AnomalyAnalyser scores it.
        Model model = new Model();
        model.setAlgorithm(this.getMLAlgorithm());
        model.setAnalyticsID(getAnalyticsID());
        model.setEvent(data);
        model.setModelId(modelId);
        model.setPriority(this.getPriority());
        model.setScheme(getEncodingScheme());
        this.getFieldList().forEach(field -> {
            model.addField(field);
        });

        return AnomalyAnalyser.analyze(model, MLConstants.TIME_FIELD);
    }

    @Override
    public List<Score> bulkAnalyze(List<Event> data, String modelId) throws Exception {

        // Scores the batch in a single call; no Model is built and no analytics id is passed.
        return AnomalyAnalyser.bulkAnalyze(data, modelId, this.getFieldList(), MLConstants.TIME_FIELD,
                this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority());

    }

    @Override
    public float nonMLAnalyze(Event datapoints, String modelId) {
        return 0;
    }
}
