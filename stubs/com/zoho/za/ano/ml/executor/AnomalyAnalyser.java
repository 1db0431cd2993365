// Stand-in for the ML engine's entry point: trains, updates, stores and scores RPCA, Markov chain and non-seasonal EMA models.
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AnomalyAnalyser {

    static AnomalyAnalyzerConfig config;
    static List<DayOfWeek> weekends = new ArrayList<>();
    static final Map<String, String> properties = new HashMap<>();
    private static final String MODEL_FILE = "model.ser";
    private static final Map<String, Serializable> models = new ConcurrentHashMap<>();

    public static void init(AnomalyAnalyzerConfig analyzerConfig) {
        config = analyzerConfig;
    }

    public static void setMLProperty(String name, String value) {
        properties.put(name, value);
        if ("WEEKENDS".equals(name)) {
            List<DayOfWeek> days = new ArrayList<>();
            if (value != null) {
                for (String day : value.split(",")) {
                    if (!day.trim().isEmpty()) {
                        days.add(DayOfWeek.valueOf(day.trim().toUpperCase()));
                    }
                }
            }
            weekends = days;
        }
    }

    static String newModelId() {
        return UUID.randomUUID().toString();
    }

    static File modelFolder(String modelId) {
        File folder = new File(config.getModelStorePath(), modelId);
        folder.mkdirs();
        return folder;
    }

    public static String train(List<Event> events, List<String> fields, String timeField, Model.MLAlgorithm algorithm,
            Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType thresholdType) throws Exception {
        Serializable model;
        if (algorithm == Model.MLAlgorithm.RPCA) {
            model = new RpcaModel(scheme, priority);
        } else if (algorithm == Model.MLAlgorithm.MARKOV_CHAIN) {
            model = new MarkovModel(fields);
        } else {
            throw new UnsupportedOperationException("No such model in this stand-in: " + algorithm);
        }
        String modelId = newModelId();
        learn(model, events, timeField);
        store(modelId, model);
        return modelId;
    }

    public static void update(String modelId, List<Event> events, List<String> fields, String timeField, Model.MLAlgorithm algorithm,
            Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType thresholdType) throws Exception {
        Serializable model = load(modelId);
        learn(model, events, timeField);
        store(modelId, model);
    }

    public static Score analyze(Model model, String timeField) throws Exception {
        return bulkAnalyze(Collections.singletonList(model.getEvent()), model.getModelId(), model.getFields(), timeField,
                model.getAlgorithm(), model.getScheme(), model.getPriority()).get(0);
    }

    public static List<Score> bulkAnalyze(List<Event> events, String modelId, List<String> fields, String timeField,
            Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority) throws Exception {
        Serializable model = load(modelId);
        if (model instanceof RpcaModel) {
            return ((RpcaModel) model).score(events, timeField);
        }
        return ((MarkovModel) model).score(events, timeField);
    }

    private static void learn(Serializable model, List<Event> events, String timeField) {
        if (model instanceof RpcaModel) {
            ((RpcaModel) model).learn(events, timeField);
        } else {
            ((MarkovModel) model).learn(events, timeField);
        }
    }

    /** Writes the model to <store>/<id>/model.ser and keeps it in memory. */
    private static void store(String modelId, Serializable model) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(modelFolder(modelId), MODEL_FILE)))) {
            synchronized (model) {
                out.writeObject(model);
            }
        }
        models.put(modelId, model);
    }

    /** The model in memory, else read back from its folder. */
    private static Serializable load(String modelId) throws IOException, ClassNotFoundException {
        Serializable model = models.get(modelId);
        if (model == null) {
            File file = new File(new File(config.getModelStorePath(), modelId), MODEL_FILE);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                model = (Serializable) in.readObject();
            }
            models.put(modelId, model);
        }
        return model;
    }

    static ZoneId zone() {
        return config == null || config.getZoneId() == null ? ZoneId.systemDefault() : config.getZoneId();
    }

    public static String train(List<Event> events, String timeField, int size, int interval, String analyticsModelId,
            int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        return EMANonSeasonalModels.train(events, timeField, size, interval, analyticsModelId, startTime, endTime, days, flag);
    }

    public static void update(String modelId, List<Event> events, String timeField, int size, int interval, String analyticsModelId,
            int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        EMANonSeasonalModels.update(modelId, events, timeField, size, interval, analyticsModelId, startTime, endTime, days, flag);
    }

    public static List<Score> bulkAnalyze(List<Event> events, String modelId, String timeField, int size, int interval,
            String analyticsModelId, int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        return EMANonSeasonalModels.bulkAnalyze(events, modelId, timeField, size, interval, analyticsModelId, startTime, endTime, days, flag);
    }

    public static void syncModel(String modelId, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme) {
        try {
            if (algorithm == Model.MLAlgorithm.EMA_NONSEASONAL) {
                EMANonSeasonalModels.syncModel(modelId);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
