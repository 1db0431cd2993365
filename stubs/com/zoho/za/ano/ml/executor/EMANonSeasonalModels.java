// Stand-in for the ML engine's non-seasonal EMA models (smart thresholds): counts per interval, EMA threshold.
package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EMANonSeasonalModels {

    static final String FILE_NAME = "ema_nonseasonal.json";
    /** Completed intervals needed before an event can score above 0 (at most size). */
    static final int MIN_COMPLETED_INTERVALS = 3;

    /** model id -> sub model key ("" for none, "_" + id otherwise) -> state. */
    static final Map<String, Map<String, State>> MODELS = new ConcurrentHashMap<>();

    /** The counts of one (model, sub model): interval start (epoch ms) -> events in it. */
    static class State {
        long first = -1;
        long current = -1;
        final TreeMap<Long, Integer> counts = new TreeMap<>();

        /** Counts the event; returns its interval's count so far. */
        int add(long time, long ms, int size) {
            long start = Math.floorDiv(time, ms) * ms;
            if (current < 0) {
                first = start;
            }
            current = Math.max(current, start);
            first = Math.min(first, start);
            int count = counts.merge(start, 1, Integer::sum);
            counts.headMap(current - size * ms).clear();
            return count;
        }

        /** {threshold, mean, completed intervals} from the last size completed intervals. */
        double[] threshold(long ms, int size) {
            long from = Math.max(first, current - size * ms);
            double mean = 0, var = 0;
            int n = (int) ((current - from) / ms);
            double alpha = 2.0 / (n + 1);
            for (long t = from; t < current; t += ms) {
                int x = counts.getOrDefault(t, 0);
                if (t == from) {
                    mean = x;
                    continue;
                }
                double d = x - mean;
                mean += alpha * d;
                var = (1 - alpha) * (var + alpha * d * d);
            }
            return new double[]{Math.max(1, Math.ceil(mean + 3 * Math.sqrt(var))), mean, n};
        }
    }

    public static synchronized String train(List<Event> events, String timeField, int size, int interval, String analyticsModelId,
            int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        String modelId = AnomalyAnalyser.newModelId();
        MODELS.put(modelId, new ConcurrentHashMap<>());
        count(modelId, events, timeField, size, interval, analyticsModelId);
        syncModel(modelId);
        return modelId;
    }

    public static synchronized void update(String modelId, List<Event> events, String timeField, int size, int interval, String analyticsModelId,
            int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        count(modelId, events, timeField, size, interval, analyticsModelId);
        syncModel(modelId);
    }

    public static synchronized List<Score> bulkAnalyze(List<Event> events, String modelId, String timeField, int size, int interval,
            String analyticsModelId, int startTime, int endTime, DayOfWeek[] days, boolean flag) throws Exception {
        State state = state(modelId, analyticsModelId);
        long ms = interval * 60000L;
        boolean window = (startTime != -1 && endTime != -1) || (days != null && days.length > 0);
        List<Score> scores = new ArrayList<>();
        for (Event event : events) {
            long time = Long.parseLong(event.get(timeField).trim());
            int count = state.add(time, ms, size);
            double[] t = state.threshold(ms, size);
            Score score = new Score();
            score.setActualValue(count);
            score.setThreshold(t[0]);
            score.setExpectedValue(t[1]);
            score.setNextIntervalTimeStamp(state.current + ms);
            score.setFromCurrentInterval(Math.floorDiv(time, ms) * ms == state.current);
            boolean scored = !window || inWindow(time, startTime, endTime, days) == flag;
            if (scored && t[2] >= Math.min(MIN_COMPLETED_INTERVALS, size) && count > t[0]) {
                score.setScore((count - t[0]) / count);
            }
            scores.add(score);
        }
        return scores;
    }

    /** Writes the model's states to its folder. */
    public static synchronized void syncModel(String modelId) throws Exception {
        Map<String, State> subModels = MODELS.get(modelId);
        if (subModels == null) {
            return;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, State> entry : subModels.entrySet()) {
            State s = entry.getValue();
            JSONObject counts = new JSONObject();
            s.counts.forEach((k, v) -> counts.put(String.valueOf(k), v));
            json.put(entry.getKey(), new JSONObject().put("first", s.first).put("current", s.current).put("counts", counts));
        }
        Files.writeString(new File(AnomalyAnalyser.modelFolder(modelId), FILE_NAME).toPath(), json.toString(), StandardCharsets.UTF_8);
    }

    private static void count(String modelId, List<Event> events, String timeField, int size, int interval, String analyticsModelId) throws Exception {
        State state = state(modelId, analyticsModelId);
        for (Event event : events) {
            state.add(Long.parseLong(event.get(timeField).trim()), interval * 60000L, size);
        }
    }

    /** The state of (model, sub model); a model not in memory is read back from its folder. */
    private static State state(String modelId, String analyticsModelId) throws Exception {
        Map<String, State> subModels = MODELS.get(modelId);
        if (subModels == null) {
            File file = new File(new File(AnomalyAnalyser.config.getModelStorePath(), modelId), FILE_NAME);
            if (!file.isFile()) {
                throw new Exception("No such non-seasonal EMA model: " + modelId);
            }
            subModels = new ConcurrentHashMap<>();
            JSONObject json = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            for (String key : json.keySet()) {
                JSONObject js = json.getJSONObject(key);
                State s = new State();
                s.first = js.getLong("first");
                s.current = js.getLong("current");
                JSONObject counts = js.getJSONObject("counts");
                counts.keySet().forEach(k -> s.counts.put(Long.parseLong(k), counts.getInt(k)));
                subModels.put(key, s);
            }
            MODELS.put(modelId, subModels);
        }
        return subModels.computeIfAbsent(analyticsModelId == null ? "" : "_" + analyticsModelId, k -> new State());
    }

    /** Whether the time falls in the window: hours [startTime, endTime) (wrapping past midnight), on one of the days. */
    private static boolean inWindow(long time, int startTime, int endTime, DayOfWeek[] days) {
        ZonedDateTime at = Instant.ofEpochMilli(time).atZone(AnomalyAnalyser.zone());
        int hour = at.getHour();
        boolean hourIn = startTime == -1 || endTime == -1
                || (startTime <= endTime ? hour >= startTime && hour < endTime : hour >= startTime || hour < endTime);
        boolean dayIn = days == null || days.length == 0 || Arrays.asList(days).contains(at.getDayOfWeek());
        return hourIn && dayIn;
    }
}
