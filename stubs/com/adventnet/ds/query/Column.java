// Stand-in for the framework's query column: a table column, MIN/MAX of one, or "column + value".
package com.adventnet.ds.query;

public class Column {
    final String tableName;
    final String columnName;
    String function;              // "MIN" or "MAX", else null
    Operation.operationType operation;
    Object operand;
    int type = java.sql.Types.OTHER;

    private Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /** columnName "*" stands for every column of the table. */
    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column minimum() {
        Column c = new Column(tableName, columnName);
        c.function = "MIN";
        return c;
    }

    public Column maximum() {
        Column c = new Column(tableName, columnName);
        c.function = "MAX";
        return c;
    }

    /** The value of column combined with value, e.g. ADD gives "column + value". */
    public static Column createOperation(Operation.operationType operationType, Column column, Object value) {
        Column c = new Column(column.tableName, column.columnName);
        c.operation = operationType;
        c.operand = value;
        return c;
    }

    /** java.sql.Types of the result; the value is converted to the live column's type anyway. */
    public void setType(int type) {
        this.type = type;
    }

    public String getTableAlias() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
