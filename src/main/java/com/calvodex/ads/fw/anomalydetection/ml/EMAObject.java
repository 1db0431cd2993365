/*
 * Binds the shared model-object contract to the EMA algorithm, fixed in the constructor, and
 * forwards training, update and scoring to AnomalyAnalyser. Each call passes this object's field
 * list, encoding scheme and priority with MLConstants.TIME_FIELD as the time column. Train and
 * update also pass the AUTO_LOW threshold type, so both use the same settings. Analyze and
 * bulkAnalyze then score events against a model id the caller supplies.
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

public class EMAObject extends AnomalyDetectionModelObject {

    /**
     * Setting the algorithm here, before any other call, means every request sent to
     * AnomalyAnalyser carries EMA.
     */
    public EMAObject() {
        setMLAlgorithm(Model.MLAlgorithm.EMA);
    }

    @Override
    public String train(List<Event> data) throws Exception {
        // Passes the configured field list, unlike the RPCA variant, which passes an empty one.
        // The threshold type matches the one update uses.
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
        // Mirrors train's arguments apart from the leading model id, so field list, scheme,
        // priority and threshold type stay in step with training.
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
        // Builds a single-event Model with the same algorithm, scheme, priority and analytics id
        // as training. Fields are added one at a time in list order before AnomalyAnalyser scores
        // it.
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

        // Scores a whole batch in one call; no Model is built and no analytics id is passed.
        return AnomalyAnalyser.bulkAnalyze(data, modelId, this.getFieldList(), MLConstants.TIME_FIELD,
                this.getMLAlgorithm(), this.getEncodingScheme(), this.getPriority());
    }

    @Override
    public float nonMLAnalyze(Event datapoints, String modelId) {
        return 0;
    }
}
