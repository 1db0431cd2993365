// Stand-in for the ML engine's analysis request: the model id, its settings and the event to score.
package com.zoho.za.ano.ml.model;

import java.util.ArrayList;
import java.util.List;

public class Model {

    public enum MLAlgorithm { RPCA, MARKOV_CHAIN, EMA, EMA_NONSEASONAL }

    public enum EncodingScheme { NULL, TIME, TIME_PROCESS, TIME_EVENT }

    public enum Priority { VERY_LOW, LOW, MEDIUM, HIGH }

    private MLAlgorithm algorithm;
    private int analyticsID;
    private Event event;
    private String modelId;
    private Priority priority;
    private EncodingScheme scheme;
    private final List<String> fields = new ArrayList<>();

    public void setAlgorithm(MLAlgorithm algorithm) { this.algorithm = algorithm; }
    public MLAlgorithm getAlgorithm() { return algorithm; }
    public void setAnalyticsID(int analyticsID) { this.analyticsID = analyticsID; }
    public int getAnalyticsID() { return analyticsID; }
    public void setEvent(Event event) { this.event = event; }
    public Event getEvent() { return event; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    public String getModelId() { return modelId; }
    public void setPriority(Priority priority) { this.priority = priority; }
    public Priority getPriority() { return priority; }
    public void setScheme(EncodingScheme scheme) { this.scheme = scheme; }
    public EncodingScheme getScheme() { return scheme; }
    public void addField(String field) { fields.add(field); }
    public List<String> getFields() { return fields; }
}
