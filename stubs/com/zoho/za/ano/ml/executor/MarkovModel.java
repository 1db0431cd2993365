// Stand-in for the ML engine's Markov chain model: how often each value follows each value at each position of the field sequence.
package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MarkovModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /** A transition taking less than this share of what follows its value is rare. */
    private static final double RARE = 0.05;
    private static final int TOP_N = 5;

    private final List<String> fields;
    /** position -> value at position -> next value -> count. */
    private final Map<Integer, Map<String, Map<String, Long>>> transitions = new HashMap<>();

    MarkovModel(List<String> fields) {
        this.fields = new ArrayList<>(fields);
    }

    /** The event's values in field order; the time field as its hour slot (weekend slots shifted). */
    private List<String> sequence(Event event, String timeField) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            String value = event.get(field);
            if (field.equalsIgnoreCase(timeField) && value != null) {
                value = String.valueOf(TimeEncoder.encodeTimestamp(value, null, AnomalyAnalyser.zone(), 60, AnomalyAnalyser.weekends, null));
            }
            values.add(String.valueOf(value));
        }
        return values;
    }

    synchronized void learn(List<Event> events, String timeField) {
        for (Event event : events) {
            List<String> values = sequence(event, timeField);
            for (int i = 0; i < values.size() - 1; i++) {
                transitions.computeIfAbsent(i, k -> new HashMap<>())
                        .computeIfAbsent(values.get(i), k -> new HashMap<>())
                        .merge(values.get(i + 1), 1L, Long::sum);
            }
        }
    }

    synchronized List<Score> score(List<Event> events, String timeField) {
        List<Score> scores = new ArrayList<>();
        for (Event event : events) {
            List<String> values = sequence(event, timeField);
            Score score = new Score();
            double worst = 0;
            Map<String, List<String>> topN = new HashMap<>();
            for (int i = 0; i < values.size() - 1; i++) {
                Map<String, Long> next = transitions.getOrDefault(i, new HashMap<>()).getOrDefault(values.get(i), new HashMap<>());
                long total = 0;
                for (long c : next.values()) {
                    total += c;
                }
                long seen = next.getOrDefault(values.get(i + 1), 0L);
                double share = total == 0 ? 0 : (double) seen / total;
                if (seen == 0) {
                    worst = 1;
                } else if (share < RARE) {
                    worst = Math.max(worst, 1 - share);
                }
                List<String> top = new ArrayList<>(next.keySet());
                top.sort((a, b) -> Long.compare(next.get(b), next.get(a)));
                topN.put(i + "-" + event.get(fields.get(i)), new ArrayList<>(top.subList(0, Math.min(TOP_N, top.size()))));
            }
            score.setScore(worst);
            score.setTopNEvents(topN);
            scores.add(score);
        }
        return scores;
    }
}
