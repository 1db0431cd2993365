// Stand-in for the framework's relational API: PostgreSQL connections (as LogicalConnection) and selects as DataSets.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.cp.LogicalConnection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final String SCHEMA = "/anomalydetection/schema.sql";
    private static boolean schemaChecked;

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A new connection (no pooling); closing it closes the PostgreSQL connection. The first one
     * applies the module schema when any of its tables is missing.
     */
    public Connection getConnection() throws SQLException {
        Properties props = PersistenceInitializer.getDefaultDBProps();
        Connection physical = DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password", ""));
        try {
            // Applying the module schema when a connection is handed out is this stub's own step;
            // the framework's RelationalAPI creates no tables in getConnection.
            ensureSchema(physical);
        } catch (SQLException | RuntimeException e) {
            physical.close();
            throw e;
        }
        return (Connection) Proxy.newProxyInstance(LogicalConnection.class.getClassLoader(), new Class<?>[]{LogicalConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getPhysicalConnection")) {
                        return physical;
                    }
                    try {
                        return method.invoke(physical, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        return QuerySql.executeQuery(query, connection);
    }

    private static synchronized void ensureSchema(Connection connection) throws SQLException {
        if (schemaChecked) {
            return;
        }
        String script;
        try (InputStream in = RelationalAPI.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("Missing resource " + SCHEMA);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + SCHEMA, e);
        }
        boolean missing = false;
        Matcher table = Pattern.compile("(?i)CREATE TABLE (?:IF NOT EXISTS )?(\\w+)").matcher(script);
        while (!missing && table.find()) {
            missing = QuerySql.columns(connection, table.group(1)).isEmpty();
        }
        if (missing) {
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                statement.execute(script);
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        }
        schemaChecked = true;
    }
}
