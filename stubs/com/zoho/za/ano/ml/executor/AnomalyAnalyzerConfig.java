// Stand-in for the ML engine's start-up settings.
package com.zoho.za.ano.ml.executor;

import java.time.ZoneId;

public class AnomalyAnalyzerConfig {

    private int maxAllowedThreads;
    private String modelStorePath;
    private ZoneId zoneId;
    private String propertiesFilePath;

    public void setMaxAllowedThreads(int maxAllowedThreads) { this.maxAllowedThreads = maxAllowedThreads; }
    public int getMaxAllowedThreads() { return maxAllowedThreads; }
    public void setModelStorePath(String modelStorePath) { this.modelStorePath = modelStorePath; }
    public String getModelStorePath() { return modelStorePath; }
    public void setZoneId(ZoneId zoneId) { this.zoneId = zoneId; }
    public ZoneId getZoneId() { return zoneId; }
    public void setPropertiesFilePath(String propertiesFilePath) { this.propertiesFilePath = propertiesFilePath; }
    public String getPropertiesFilePath() { return propertiesFilePath; }
}
