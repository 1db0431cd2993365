/*
 * Helps tests share one known database state and inspect it. prepare rebuilds the example report
 * through ExampleHost and resets the product's events and received anomalies. loseModel redirects
 * stored inner models, and rows, execute and statement run plain SQL with positional parameters.
 * number turns any numeric column value into a long.
 */
package com.calvodex.ads.fw.anomalydetection;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import example.ExampleHost;
import example.ExampleProduct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Sets the test database up as the example host does, and reads rows back by plain SQL.
 */
public class TestReports {

    /**
     * The same query parameters ExampleHost gives its report, naming the example product's source.
     */
    public static final JSONObject QUERY = new JSONObject().put("SOURCE", ExampleProduct.SOURCE);

    /** The example's windows, its report stored afresh (and no other), its events generated from now. */
    public static ExampleProduct prepare() throws Exception {
        ExampleHost.setWindows();
        // Report 2 is removed because other tests may have stored it; addReport already clears
        // report 1 itself.
        ExampleHost.removeReport(2);
        ExampleHost.addReport(ExampleHost.REPORT_ID, QUERY);
        // The cast holds only while product.conf names ExampleProduct.
        ExampleProduct product = (ExampleProduct) ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
        // The product's constructor generated events from its own creation time; regenerating ties
        // the events to the current window.
        product.generate(System.currentTimeMillis());
        // Drops anomalies received in earlier tests, so assertions see only this run.
        product.received.clear();
        return product;
    }

    /** Points the user's inner model of the example report's base model of this encoding at a model that the engine does not hold. */
    public static void loseModel(String user, int encoding) throws Exception {
        // Parameters are, in order, the new id, the report id as a long, the encoding and the user
        // name. Each call uses a fresh random id, so two lost models never share one.
        execute("UPDATE FwAnomalyDetectionInnerModelTable SET MODEL_ID = ? WHERE MODEL_ID IN (SELECT i.MODEL_ID FROM FwAnomalyDetectionInnerModelTable i"
                + " JOIN FwAnomalyDetectionModelTable m ON m.BASE_MODEL_ID = i.BASE_MODEL_ID JOIN FwAnomalyDetectionSourceMapping s ON s.SOURCE_MAP_ID = m.SOURCE_MAP_ID"
                + " JOIN FwAnomalyDetectionUniqueEntities e ON e.ENTITY_ID = i.ENTITY_ID WHERE s.PARENT_ID = ? AND m.ENCODING_SCHEME_ID = ? AND e.ENTITY_NAME = ?)",
                "lost-" + UUID.randomUUID(), (long) ExampleHost.REPORT_ID, encoding, user);
    }

    /** Column names in upper case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = statement(connection, sql, params)) {
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        // Labels are upper-cased so that callers can look up columns in one case
                        // whatever case the database reports; a repeated label keeps the last
                        // value.
                        row.put(result.getMetaData().getColumnLabel(i).toUpperCase(), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static void execute(String sql, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = statement(connection, sql, params)) {
            // The update count is discarded; callers check the effect with their own queries.
            statement.executeUpdate();
        }
    }

    /**
     * The caller owns the returned statement and must close it, as both callers do by
     * try-with-resources.
     */
    public static PreparedStatement statement(Connection connection, String sql, Object... params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, so array element i binds to index i + 1.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Drivers may return Integer, Long or BigDecimal for a number column; a non-numeric value
     * throws ClassCastException.
     */
    public static long number(Object value) {
        return ((Number) value).longValue();
    }
}
