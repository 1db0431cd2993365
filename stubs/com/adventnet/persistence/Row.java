// Stand-in for the framework's persistence row: one row of a table, values by (upper-case) column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    /** null when the column is not set. */
    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
