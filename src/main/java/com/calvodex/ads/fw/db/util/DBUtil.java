/*
 * Closes JDBC and DataSet resources left open by a database call, working from the innermost to
 * the outermost: result set, data set, statements, then the connection that produced them. Every
 * public method hands each resource to the same private close, which handles one resource at a
 * time, so a failure on one still lets the later ones close.
 */
package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.DataSet;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;

import java.sql.Connection;

/**
 * Closes what a database call opened. Each argument may be null; a failure is logged, not thrown.
 */
public class DBUtil {

    private DBUtil() {
    }

    /**
     * Result set first and connection last, so each object is closed before the one it came from.
     */
    public static void safeClose(AutoCloseable resultSet, AutoCloseable statement, Connection connection) {
        close(resultSet);
        close(statement);
        close(connection);
    }

    public static void safeClose(AutoCloseable resultSet, DataSet dataSet, AutoCloseable statement, AutoCloseable preparedStatement, Connection connection) {
        close(resultSet);
        close(dataSet);
        close(statement);
        close(preparedStatement);
        close(connection);
    }

    /**
     * For reads done through a DataSet that needed no separate statement.
     */
    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
        close(dataSet);
        close(connection);
    }

    private static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (Exception e) {
            // The stack trace goes into the message text because the logger call here takes only a
            // string.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception while closing " + closeable + ", StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
}
