// Stand-in for the ML engine's RPCA model of one entity: activity per time slot (TIME, TIME_PROCESS) or events per slot and day (TIME_EVENT).
package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RpcaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Model.EncodingScheme scheme;
    private final int width;
    /** TIME / TIME_PROCESS: events seen per slot (-1 = weekend). */
    private final Map<Integer, Long> slotCounts = new HashMap<>();
    /** TIME_EVENT: events seen per "day|slot". */
    private final Map<String, Long> daySlotCounts = new HashMap<>();
    /** TIME_EVENT: events analysed per "day|slot", across calls, apart from the trained counts. */
    private final Map<String, Long> analysedCounts = new HashMap<>();

    RpcaModel(Model.EncodingScheme scheme, Model.Priority priority) {
        this.scheme = scheme;
        this.width = slotWidth(priority);
    }

    static int slotWidth(Model.Priority priority) {
        if (priority == null) {
            return 60;
        }
        switch (priority) {
            case VERY_LOW: return 120;
            case MEDIUM: return 30;
            case HIGH: return 15;
            default: return 60;
        }
    }

    /** Slot of the time under this model's width in the configured zone, -1 on a weekend day. */
    private int slot(String time) {
        double encoded = TimeEncoder.encodeTimestamp(time, null, AnomalyAnalyser.zone(), width, AnomalyAnalyser.weekends, null);
        return (int) TimeEncoder.decodeWeekends(encoded, width);
    }

    private String daySlot(String time) {
        return Instant.ofEpochMilli(Long.parseLong(time.trim())).atZone(AnomalyAnalyser.zone()).toLocalDate() + "|" + slot(time);
    }

    synchronized void learn(List<Event> events, String timeField) {
        for (Event event : events) {
            String time = event.get(timeField);
            if (time == null) {
                continue;
            }
            if (scheme == Model.EncodingScheme.TIME_EVENT) {
                daySlotCounts.merge(daySlot(time), 1L, Long::sum);
            } else {
                slotCounts.merge(slot(time), 1L, Long::sum);
            }
        }
    }

    synchronized List<Score> score(List<Event> events, String timeField) {
        List<Score> scores = new ArrayList<>();
        double threshold = threshold();
        for (Event event : events) {
            Score score = new Score();
            String time = event.get(timeField);
            if (time != null) {
                if (scheme == Model.EncodingScheme.TIME_EVENT) {
                    long count = analysedCounts.merge(daySlot(time), 1L, Long::sum);
                    score.setActualValue(count);
                    score.setExpectedValue(threshold);
                    score.setThreshold(threshold);
                    score.setScore(count > threshold ? Math.min(1, 0.2 + (count - threshold) / count) : 0);
                } else {
                    int slot = slot(time);
                    score.setActualValue(slot);
                    score.setExpectedValue(mostUsedSlot());
                    score.setScore(activityScore(slot));
                }
            }
            scores.add(score);
        }
        return scores;
    }

    /** 1 for a slot never used, falling to 0 once the slot holds half the mean count of the used slots. */
    private double activityScore(int slot) {
        long count = slotCounts.getOrDefault(slot, 0L);
        if (count == 0) {
            return 1;
        }
        long total = 0;
        for (long c : slotCounts.values()) {
            total += c;
        }
        double half = 0.5 * total / slotCounts.size();
        return Math.max(0, 1 - count / half);
    }

    private int mostUsedSlot() {
        int best = -1;
        long bestCount = -1;
        for (Map.Entry<Integer, Long> entry : slotCounts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /** Mean plus two deviations of the events per slot and day, rounded up, at least 1. */
    private double threshold() {
        if (daySlotCounts.isEmpty()) {
            return 1;
        }
        double mean = 0;
        for (long c : daySlotCounts.values()) {
            mean += c;
        }
        mean /= daySlotCounts.size();
        double var = 0;
        for (long c : daySlotCounts.values()) {
            var += (c - mean) * (c - mean);
        }
        double deviation = Math.sqrt(var / daySlotCounts.size());
        return Math.max(1, Math.ceil(mean + 2 * deviation));
    }
}
