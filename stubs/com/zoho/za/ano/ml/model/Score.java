// Stand-in for the ML engine's result of scoring one event.
package com.zoho.za.ano.ml.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Score {

    private double score;
    private double actualValue;
    private double expectedValue;
    private double threshold;
    private Map<String, List<String>> topNEvents = new HashMap<>();
    private long nextIntervalTimeStamp;
    private boolean fromCurrentInterval = true;

    public double getScore() { return score; }
    public void setScore(double score) { this.score = score; }
    public double getActualValue() { return actualValue; }
    public void setActualValue(double actualValue) { this.actualValue = actualValue; }
    public double getExpectedValue() { return expectedValue; }
    public void setExpectedValue(double expectedValue) { this.expectedValue = expectedValue; }
    public double getThreshold() { return threshold; }
    public void setThreshold(double threshold) { this.threshold = threshold; }
    public Map<String, List<String>> getTopNEvents() { return topNEvents; }
    public void setTopNEvents(Map<String, List<String>> topNEvents) { this.topNEvents = topNEvents; }
    public long getNextIntervalTimeStamp() { return nextIntervalTimeStamp; }
    public void setNextIntervalTimeStamp(long nextIntervalTimeStamp) { this.nextIntervalTimeStamp = nextIntervalTimeStamp; }
    public boolean isFromCurrentInterval() { return fromCurrentInterval; }
    public void setFromCurrentInterval(boolean fromCurrentInterval) { this.fromCurrentInterval = fromCurrentInterval; }
}
