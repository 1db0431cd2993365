// Stand-in helper (no framework class): builds and runs the SQL of the query stand-ins on PostgreSQL.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names stay unquoted, so PostgreSQL folds them to lower case; column names are given back in
 * upper case. Values are bound as parameters, converted to the type of the live column.
 */
public final class QuerySql {

    /** A column of a live table. */
    public static final class LiveColumn {
        public final String table;      // live table name
        public final String name;       // upper case
        public final String type;       // PostgreSQL type name, e.g. "bigint", "character varying"
        public final int length;        // -1 when the type has none
        public final boolean nullable;
        public final String sequence;   // sequence of an identity or serial column, else null

        LiveColumn(String table, String name, String type, int length, boolean nullable, String sequence) {
            this.table = table;
            this.name = name;
            this.type = type;
            this.length = length;
            this.nullable = nullable;
            this.sequence = sequence;
        }
    }

    private static final String COLUMNS_SQL =
            "SELECT c.relname, a.attname, format_type(a.atttypid, NULL), a.atttypmod, a.attnotnull,"
            + " pg_get_serial_sequence(quote_ident(n.nspname) || '.' || quote_ident(c.relname), a.attname)"
            + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
            + " JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
            + " WHERE n.nspname = current_schema() AND lower(c.relname) = lower(?) AND c.relkind IN ('r', 'p')"
            + " ORDER BY c.relname, a.attnum";

    private final Connection connection;
    private final Map<String, Map<String, LiveColumn>> cache = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    private QuerySql(Connection connection) {
        this.connection = connection;
    }

    /** Columns of the table (found whatever its case) in table order, keyed by upper-case name; empty when there is no such table. */
    public static Map<String, LiveColumn> columns(Connection connection, String table) throws SQLException {
        Map<String, LiveColumn> columns = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(COLUMNS_SQL)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                String liveTable = null;
                while (rs.next()) {
                    if (liveTable == null) {
                        liveTable = rs.getString(1);
                    } else if (!liveTable.equals(rs.getString(1))) {
                        break;   // another table whose name differs only in case
                    }
                    String type = rs.getString(3);
                    int typmod = rs.getInt(4);
                    int length = (type.startsWith("character") && typmod > 4) ? typmod - 4 : -1;
                    String name = rs.getString(2).toUpperCase();
                    columns.put(name, new LiveColumn(liveTable, name, type, length, !rs.getBoolean(5), rs.getString(6)));
                }
            }
        }
        return columns;
    }

    /** The value as the Java type of a column of the given PostgreSQL type (e.g. "42" into bigint gives 42L). */
    public static Object convert(Object value, String type) {
        if (value == null) {
            return null;
        }
        boolean text = type.equals("text") || type.startsWith("character");
        if (!text && value instanceof String s && s.isBlank()) {
            return null;
        }
        switch (type) {
            case "bigint":
                return value instanceof Number n ? n.longValue() : new BigDecimal(value.toString().trim()).longValue();
            case "integer":
            case "smallint":
                return value instanceof Number n ? n.intValue() : new BigDecimal(value.toString().trim()).intValue();
            case "double precision":
            case "real":
            case "numeric":
                return value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                String b = value.toString().trim();
                return b.equalsIgnoreCase("true") || b.equalsIgnoreCase("t") || b.equals("1");
            default:
                return text ? value.toString() : value;
        }
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /** Runs the select; the DataSet owns the statement and closes it. */
    public static DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        QuerySql sql = new QuerySql(connection);
        List<Column> out = new ArrayList<>();
        PreparedStatement ps = connection.prepareStatement(sql.select((SelectQueryImpl) query, out));
        try {
            bind(ps, sql.params);
            ResultSet rs = ps.executeQuery();
            List<String> names = new ArrayList<>();
            for (Column column : out) {
                names.add(column.columnName.toUpperCase());
            }
            return new DataSet(ps, rs, names);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * Runs the select and splits each result row by table: one Row per distinct row of each
     * selected table; a table whose selected columns are all null (an unmatched LEFT JOIN) gives none.
     */
    public static List<Row> selectRows(Connection connection, SelectQuery query) throws SQLException {
        QuerySql sql = new QuerySql(connection);
        List<Column> out = new ArrayList<>();
        String text = sql.select((SelectQueryImpl) query, out);
        Map<String, List<Integer>> byTable = new LinkedHashMap<>();
        Map<String, String> tableNames = new HashMap<>();
        for (int i = 0; i < out.size(); i++) {
            String key = out.get(i).tableName.toLowerCase();
            tableNames.putIfAbsent(key, out.get(i).tableName);
            byTable.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(text)) {
            bind(ps, sql.params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (Map.Entry<String, List<Integer>> table : byTable.entrySet()) {
                        List<Object> values = new ArrayList<>();
                        boolean allNull = true;
                        for (int i : table.getValue()) {
                            Object value = rs.getObject(i + 1);
                            allNull &= value == null;
                            values.add(value);
                        }
                        if (allNull || !seen.computeIfAbsent(table.getKey(), k -> new HashSet<>()).add(values)) {
                            continue;
                        }
                        Row row = new Row(tableNames.get(table.getKey()));
                        for (int k = 0; k < values.size(); k++) {
                            row.set(out.get(table.getValue().get(k)).columnName, values.get(k));
                        }
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    /** UPDATE ... SET col = value, or col = col + value for a Column operation. */
    public static int executeUpdate(Connection connection, UpdateQuery query) throws SQLException {
        UpdateQueryImpl update = (UpdateQueryImpl) query;
        QuerySql sql = new QuerySql(connection);
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.values.entrySet()) {
            LiveColumn target = sql.column(update.tableName, entry.getKey());
            if (entry.getValue() instanceof Column op && op.operation != null) {
                sets.add(entry.getKey() + " = " + ref(op) + " + ?");
                sql.params.add(convert(op.operand, target.type));
            } else {
                sets.add(entry.getKey() + " = ?");
                sql.params.add(convert(entry.getValue(), target.type));
            }
        }
        String text = "UPDATE " + update.tableName + " SET " + String.join(", ", sets);
        if (update.criteria != null) {
            text += " WHERE " + sql.where(update.criteria);
        }
        try (PreparedStatement ps = connection.prepareStatement(text)) {
            bind(ps, sql.params);
            return ps.executeUpdate();
        }
    }

    /** Deletes the rows of the query's table that its joins and criteria select. */
    public static int executeDelete(Connection connection, DeleteQuery query) throws SQLException {
        DeleteQueryImpl delete = (DeleteQueryImpl) query;
        QuerySql sql = new QuerySql(connection);
        String where = delete.criteria == null ? null : sql.where(delete.criteria);
        String text;
        if (delete.joins.isEmpty()) {
            text = "DELETE FROM " + delete.tableName + (where == null ? "" : " WHERE " + where);
        } else {
            StringBuilder select = new StringBuilder("SELECT " + delete.tableName + ".ctid FROM " + delete.tableName);
            joins(select, delete.joins);
            if (where != null) {
                select.append(" WHERE ").append(where);
            }
            text = "DELETE FROM " + delete.tableName + " WHERE ctid IN (" + select + ")";
        }
        try (PreparedStatement ps = connection.prepareStatement(text)) {
            bind(ps, sql.params);
            return ps.executeUpdate();
        }
    }

    /** The table's columns, looked up once per cache; a missing table is an error. */
    public static Map<String, LiveColumn> columns(Connection connection, String table, Map<String, Map<String, LiveColumn>> cache) throws SQLException {
        Map<String, LiveColumn> columns = cache.get(table.toLowerCase());
        if (columns == null) {
            columns = columns(connection, table);
            if (columns.isEmpty()) {
                throw new SQLException("No table " + table);
            }
            cache.put(table.toLowerCase(), columns);
        }
        return columns;
    }

    private LiveColumn column(String table, String column) throws SQLException {
        LiveColumn live = columns(connection, table, cache).get(column.toUpperCase());
        if (live == null) {
            throw new SQLException("No column " + column + " in table " + table);
        }
        return live;
    }

    private static String ref(Column column) {
        return column.tableName + "." + column.columnName;
    }

    private String select(SelectQueryImpl query, List<Column> out) throws SQLException {
        List<String> items = new ArrayList<>();
        for (Column column : query.columns) {
            if (column.columnName.equals("*")) {
                for (LiveColumn live : columns(connection, column.tableName, cache).values()) {
                    Column each = Column.getColumn(column.tableName, live.name);
                    items.add(ref(each));
                    out.add(each);
                }
            } else {
                items.add(column.function == null ? ref(column) : column.function + "(" + ref(column) + ")");
                out.add(column);
            }
        }
        if (items.isEmpty()) {
            throw new SQLException("No select column");
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", items));
        sql.append(" FROM ").append(query.table.getTableName());
        joins(sql, query.joins);
        if (query.criteria != null) {
            sql.append(" WHERE ").append(where(query.criteria));
        }
        for (int i = 0; i < query.sortColumns.size(); i++) {
            SortColumn sort = query.sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(ref(sort.column)).append(sort.ascending ? " ASC" : " DESC");
        }
        if (query.range != null) {
            if (query.range.numberOfObjects >= 0) {
                sql.append(" LIMIT ").append(query.range.numberOfObjects);
            }
            if (query.range.startIndex > 1) {
                sql.append(" OFFSET ").append(query.range.startIndex - 1);
            }
        }
        return sql.toString();
    }

    private static void joins(StringBuilder sql, List<Join> joins) {
        for (Join join : joins) {
            sql.append(join.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(join.referenceTable).append(" ON ");
            for (int i = 0; i < join.baseColumns.length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(join.baseTable).append('.').append(join.baseColumns[i])
                        .append(" = ").append(join.referenceTable).append('.').append(join.referenceColumns[i]);
            }
        }
    }

    private String where(Criteria criteria) throws SQLException {
        if (criteria.operator != null) {
            return "(" + where(criteria.left) + " " + criteria.operator + " " + where(criteria.right) + ")";
        }
        LiveColumn live = column(criteria.column.tableName, criteria.column.columnName);
        boolean lower = !criteria.caseSensitive && (live.type.equals("text") || live.type.startsWith("character"));
        String left = lower ? "lower(" + ref(criteria.column) + ")" : ref(criteria.column);
        String mark = lower ? "lower(?)" : "?";
        switch (criteria.comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.LESS_THAN:
                params.add(convert(criteria.value, live.type));
                String op = criteria.comparator == QueryConstants.EQUAL ? " = " : criteria.comparator == QueryConstants.NOT_EQUAL ? " <> " : " < ";
                return left + op + mark;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean in = criteria.comparator == QueryConstants.IN;
                Object[] values = criteria.value instanceof Object[] array ? array
                        : criteria.value instanceof Collection<?> list ? list.toArray() : new Object[]{criteria.value};
                if (values.length == 0) {
                    return in ? "FALSE" : "TRUE";
                }
                List<String> marks = new ArrayList<>();
                for (Object value : values) {
                    params.add(convert(value, live.type));
                    marks.add(mark);
                }
                return left + (in ? " IN (" : " NOT IN (") + String.join(", ", marks) + ")";
            default:
                throw new SQLException("Comparator " + criteria.comparator + " is not supported");
        }
    }
}
