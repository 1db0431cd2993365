/*
 * Tests the MLUtil helpers used by both real-time and bulk analysis. These are getPatternData's
 * walk through a field sequence, valueToString's labels, and decodeMarkovTime. Test times are
 * built in PRODUCT_ZONE_ID at twenty past an hour in the first week of January 2024. day() picks a
 * weekday or weekend day from MLUtil.holidays, so the tests hold whichever days are configured as
 * weekends.
 */
package com.calvodex.ads.fw.anomalydetection.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.anomalydetection.constants.MLConstants;
import com.zoho.za.ano.ml.model.Model;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules real-time and bulk analysis rest on: pattern walk, value labels, Markov time decoding. */
class PatternRulesTest {

    /** A day of the first week of January 2024 (1 = Monday) that is, or is not, a weekend day under WEEKENDS. */
    static int day(boolean weekend) {
        for (int day = 1; day <= 7; day++) {
            if (MLUtil.holidays.contains(LocalDate.of(2024, 1, day).getDayOfWeek()) == weekend) {
                return day;
            }
        }
        // This is reached when every day of the week, or none, is a holiday, so no day of the
        // asked kind exists.
        throw new IllegalStateException("WEEKENDS " + MLUtil.holidays);
    }

    /**
     * Minute 20 keeps each time inside its hour slot, away from the slot edges.
     */
    static String millis(int day, int hour) {
        return "" + ZonedDateTime.of(2024, 1, day, hour, 20, 0, 0, MLConstants.PRODUCT_ZONE_ID).toInstant().toEpochMilli();
    }

    @Test
    void patternDataBracketsTheFirstUnexpectedValue() {
        List<String> fields = Arrays.asList("USER", "ACTION", "HOST");
        // Keys are "position-value": the list gives the values allowed at the next field after
        // that value. For example, "0-alice" means login may follow alice at field 0.
        Map<String, List<String>> top = Map.of("0-alice", List.of("login"), "1-login", List.of("web1", "web2"));
        // db9 is not among web1 and web2, so the walk stops there. It brackets db9 and reports the
        // allowed values as the expected value.
        JSONObject data = MLUtil.getPatternData(fields, Arrays.asList("alice", "login", "db9"), top);
        assertEquals("alice->login->[db9]", data.getString("MATCHED_SEQUENCE"));
        assertEquals("[web1, web2]", data.getString("EXPECTED_VALUE"));

        data = MLUtil.getPatternData(fields, Arrays.asList("alice", "login", "web2"), top);
        assertEquals("alice->login->web2", data.getString("MATCHED_SEQUENCE"));
        // Every value matched, so nothing is bracketed and the expected value is empty.
        assertEquals("", data.getString("EXPECTED_VALUE"));
    }

    @Test
    void patternDataShowsTimesAsHourLabels() {
        List<String> fields = Arrays.asList("USER", MLConstants.TIME_FIELD);
        // Expected values are encoded hour slots as the engine gives them.
        JSONObject data = MLUtil.getPatternData(fields, Arrays.asList("alice", millis(day(false), 3)), Map.of("0-alice", List.of("9.0")));
        assertEquals("alice->[(3:00 to 4:00) AM]", data.getString("MATCHED_SEQUENCE"));
        assertEquals("[(9:00 to 10:00) AM]", data.getString("EXPECTED_VALUE"));

        // A time in an expected slot matches, and the walk goes on to the next field.
        String nine = millis(day(false), 9);
        data = MLUtil.getPatternData(Arrays.asList("USER", MLConstants.TIME_FIELD, "HOST"), Arrays.asList("alice", nine, "db9"),
                Map.of("0-alice", List.of("9.0"), "1-" + nine, List.of("web1")));
        assertEquals("alice->" + nine + "->[db9]", data.getString("MATCHED_SEQUENCE"));
        assertEquals("[web1]", data.getString("EXPECTED_VALUE"));
    }

    @Test
    void valueToStringNamesWeekendsAndCounts() {
        // For type 1, -1 is the weekend marker, not an hour.
        assertEquals("Anomaly detected on weekend", MLUtil.valueToString(-1, 1, Model.Priority.LOW));
        assertEquals("(3:00 to 4:00) AM", MLUtil.valueToString(3, 1, Model.Priority.LOW));
        // For type 2, 4.7 is cut down to 4, not rounded to 5.
        assertEquals("4 events", MLUtil.valueToString(4.7, 2, Model.Priority.LOW));
    }

    @Test
    void decodeMarkovTimeGivesTheHourOrMinusOneOnWeekends() {
        assertEquals(3.0, MLUtil.decodeMarkovTime(millis(day(false), 3)));
        assertEquals(23.0, MLUtil.decodeMarkovTime(millis(day(false), 23)));
        assertEquals(-1.0, MLUtil.decodeMarkovTime(millis(day(true), 3)));
        // A value that is already an hour passes through unchanged.
        assertEquals(9.0, MLUtil.decodeMarkovTime(9.0));
        // 33 lies past the 0 to 23 hours and decodes to -1, as a weekend time does.
        assertEquals(-1.0, MLUtil.decodeMarkovTime(24.0 + 9));
    }
}
