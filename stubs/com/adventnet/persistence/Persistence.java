// Stand-in for the framework's persistence (read and write rows of the module's tables) over PostgreSQL.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.QuerySql.LiveColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Persistence {

    public Persistence() {
    }

    /** The rows of the table that the criteria (null = all) selects. */
    public DataObject get(String tableName, Criteria criteria) throws SQLException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The selected rows, split by table. */
    public DataObject get(SelectQuery query) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return new WritableDataObject(QuerySql.selectRows(connection, query));
        }
    }

    /** Inserts the rows added to the object, in one transaction. */
    public DataObject add(DataObject dataObject) throws SQLException {
        return write((WritableDataObject) dataObject, false);
    }

    /** Deletes the rows marked with deleteRows (by primary key), then inserts the added rows, in one transaction. */
    public DataObject update(DataObject dataObject) throws SQLException {
        return write((WritableDataObject) dataObject, true);
    }

    public int update(UpdateQuery query) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return QuerySql.executeUpdate(connection, query);
        }
    }

    public int delete(DeleteQuery query) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return QuerySql.executeDelete(connection, query);
        }
    }

    public void dropTable(String tableName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE " + tableName);
        }
    }

    private DataObject write(WritableDataObject dataObject, boolean withDeletes) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            Map<String, Map<String, LiveColumn>> columns = new HashMap<>();
            try {
                if (withDeletes) {
                    for (Row row : dataObject.deleted) {
                        delete(connection, row, columns);
                    }
                }
                for (Row row : dataObject.added) {
                    insert(connection, row, columns);
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
            if (withDeletes) {
                dataObject.deleted.clear();
            }
            dataObject.added.clear();
        }
        return dataObject;
    }

    /** A generated column left unset gets its value from the database, and the value is set on the row. */
    private static void insert(Connection connection, Row row, Map<String, Map<String, LiveColumn>> cache) throws SQLException {
        Map<String, LiveColumn> live = QuerySql.columns(connection, row.getTableName(), cache);
        for (String name : row.values.keySet()) {
            if (!live.containsKey(name)) {
                throw new SQLException("No column " + name + " in table " + row.getTableName());
            }
        }
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<LiveColumn> generated = new ArrayList<>();
        for (LiveColumn column : live.values()) {
            if (column.sequence != null && row.values.get(column.name) == null) {
                generated.add(column);
            } else if (row.values.containsKey(column.name)) {
                names.add(column.name);
                params.add(QuerySql.convert(row.values.get(column.name), column.type));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(row.getTableName());
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", names)).append(") VALUES (")
                    .append(String.join(", ", java.util.Collections.nCopies(names.size(), "?"))).append(')');
        }
        if (!generated.isEmpty()) {
            sql.append(" RETURNING ").append(String.join(", ", generated.stream().map(c -> c.name).toList()));
        }
        try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            QuerySql.bind(ps, params);
            if (generated.isEmpty()) {
                ps.executeUpdate();
                return;
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                for (int i = 0; i < generated.size(); i++) {
                    row.set(generated.get(i).name, rs.getObject(i + 1));
                }
            }
        }
    }

    /** Deletes by primary key; a table without one by all the row's values. */
    private static void delete(Connection connection, Row row, Map<String, Map<String, LiveColumn>> cache) throws SQLException {
        Map<String, LiveColumn> live = QuerySql.columns(connection, row.getTableName(), cache);
        List<String> keys = new ArrayList<>(row.values.keySet());
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            if (definition.getPrimaryKey() != null) {
                keys = definition.getPrimaryKey().getColumnList();
            }
        } catch (MetaDataException e) {
            throw new SQLException(e.getMessage(), e);
        }
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String key : keys) {
            Object value = row.get(key);
            if (value == null) {
                conditions.add(key + " IS NULL");
            } else {
                conditions.add(key + " = ?");
                params.add(QuerySql.convert(value, live.get(key.toUpperCase()).type));
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + row.getTableName() + " WHERE " + String.join(" AND ", conditions))) {
            QuerySql.bind(ps, params);
            ps.executeUpdate();
        }
    }
}
