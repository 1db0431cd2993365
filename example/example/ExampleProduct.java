package example;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.zoho.za.ano.ml.model.Event;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * The example product: it serves the logon events of three users over the past eight days and
 * prints the anomalies it is handed. product.conf names it by anomalydetection.impl.
 */
public class ExampleProduct implements AnomalyDetectionInterface {

    public static final String SOURCE = "Logon";
    private static final String[] KINDS = {"", "time", "count", "pattern"};

    /** The anomalies handed to anomalyDumper, in the order they came. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private List<Event> events = new ArrayList<>();

    public ExampleProduct() {
        generate(System.currentTimeMillis());
    }

    /**
     * Each user logs on at two fixed times every day. The last 24 hours also hold an unusual hour
     * (alice at 3:25), an unusual field sequence (carol from SRV-DB01) and a burst (bob, 12 logons
     * in a quarter of an hour).
     */
    public synchronized void generate(long now) {
        long end = DateTimeUtil.floorRoundOfHour(now);
        List<Event> list = new ArrayList<>();
        for (int day = 0; day < 8; day++) {
            list.add(event(0, "alice", "ALICE-PC", lastAt(end, 9, 20, day)));
            list.add(event(0, "alice", "ALICE-PC", lastAt(end, 14, 10, day)));
            list.add(event(0, "bob", "BOB-PC", lastAt(end, 10, 5, day)));
            list.add(event(0, "bob", "BOB-PC", lastAt(end, 16, 40, day)));
            list.add(event(0, "carol", "CAROL-PC", lastAt(end, 11, 15, day)));
            list.add(event(0, "carol", "CAROL-PC", lastAt(end, 17, 50, day)));
        }
        list.add(event(0, "alice", "ALICE-PC", lastAt(end, 3, 25, 0)));
        list.add(event(0, "carol", "SRV-DB01", lastAt(end, 11, 40, 0)));
        for (int i = 0; i < 12; i++) {
            list.add(event(0, "bob", "BOB-PC", lastAt(end, 10, 6, 0) + i * 40000L));
        }
        list.sort(Comparator.comparingLong(ExampleProduct::time));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put(MLConstants.EVENT_ID_FIELD, String.valueOf(i + 1));
        }
        events = list;
    }

    /** The last time before end, less the given days, at this hour and minute of the product's zone. */
    public static long lastAt(long end, int hour, int minute, int daysBack) {
        ZonedDateTime at = Instant.ofEpochMilli(end).atZone(MLConstants.PRODUCT_ZONE_ID).with(LocalTime.of(hour, minute));
        if (at.toInstant().toEpochMilli() >= end) {
            at = at.minusDays(1);
        }
        return at.minusDays(daysBack).toInstant().toEpochMilli();
    }

    public static Event event(long id, String user, String workstation, long time) {
        Event event = new Event();
        event.put(MLConstants.EVENT_ID_FIELD, String.valueOf(id));
        event.put(MLConstants.TIME_FIELD, String.valueOf(time));
        event.put("USER_NAME", user);
        event.put("WORKSTATION", workstation);
        return event;
    }

    private static long time(Event event) {
        return Long.parseLong(event.get(MLConstants.TIME_FIELD));
    }

    private synchronized List<Event> between(long startTime, long endTime) {
        return events.stream().filter(e -> time(e) >= startTime && time(e) < endTime).collect(Collectors.toList());
    }

    @Override
    public int fetchEventsCount(long startTime, long endTime, JSONObject queryParams, String fetchFor) {
        // -1: this product holds no events of another source, so it cannot serve such a report.
        if (!SOURCE.equals(queryParams.optString("SOURCE"))) {
            return -1;
        }
        return between(startTime, endTime).size();
    }

    @Override
    public List<Event> fetchEvents(long startTime, long endTime, int from, int size, JSONObject queryParams, String fetchFor) {
        return between(startTime, endTime).stream().skip(from).limit(size).collect(Collectors.toList());
    }

    @Override
    public synchronized Event fetchEvent(long eventId) {
        return events.stream().filter(e -> e.get(MLConstants.EVENT_ID_FIELD).equals(String.valueOf(eventId))).findFirst().orElse(null);
    }

    @Override
    public boolean anomalyDumper(List<JSONObject> anomalies) {
        for (JSONObject anomaly : anomalies) {
            received.add(anomaly);
            System.out.println("Report " + anomaly.opt("ANOMALY_DETECTION_REPORT_ID") + ", " + describe(anomaly));
        }
        return true;
    }

    public static String describe(JSONObject anomaly) {
        int type = anomaly.getInt("ANOMALY_DETECTION_ANOMALY_TYPE");
        String message = anomaly.getString("ANOMALY_DETECTION_ANOMALY_MESSAGE").replace("<br>", ", ").replaceAll("<[^>]*>", "");
        return "anomaly type " + type + " (" + KINDS[type] + "): " + message;
    }
}
