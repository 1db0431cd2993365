// Stand-in for the framework's query result set: rows of a select, column names in upper case, columns numbered from 1.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;
    private final List<String> columnNames;

    DataSet(Statement statement, ResultSet resultSet, List<String> columnNames) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.columnNames = columnNames;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int index) {
        return columnNames.get(index - 1);
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public String getAsString(int index) throws SQLException {
        Object value = getValue(index);
        return value == null ? null : value.toString();
    }

    public String getAsString(String columnName) throws SQLException {
        return getAsString(indexOf(columnName));
    }

    public Long getAsLong(String columnName) throws SQLException {
        Object value = getValue(indexOf(columnName));
        if (value == null) {
            return null;
        }
        return value instanceof Number n ? n.longValue() : Long.parseLong(value.toString().trim());
    }

    private int indexOf(String columnName) throws SQLException {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw new SQLException("No column " + columnName + " in the result");
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
