// Stand-in for the framework's metadata lookup: reads a table's definition from the live PostgreSQL catalog.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.QuerySql.LiveColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class MetaDataUtil {

    private static final String REL = "(SELECT c.oid FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
            + " WHERE n.nspname = current_schema() AND c.relname = ?)";

    /** Upper-case names of the columns listed in an int2 array (conkey, indkey) of relation rel. */
    private static String names(String keys, String rel) {
        return "ARRAY(SELECT upper(a.attname::text) FROM unnest(" + keys + ") WITH ORDINALITY k(n, o)"
                + " JOIN pg_attribute a ON a.attrelid = " + rel + " AND a.attnum = k.n ORDER BY k.o)";
    }

    private static final String PRIMARY_KEY_SQL = "SELECT con.conname, " + names("con.conkey", "con.conrelid")
            + " FROM pg_constraint con WHERE con.contype = 'p' AND con.conrelid = " + REL;

    private static final String INDEXES_SQL = "SELECT i.relname, " + names("x.indkey::int2[]", "x.indrelid")
            + " FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid WHERE NOT x.indisprimary AND x.indrelid = " + REL
            + " ORDER BY i.relname";

    private static final String FOREIGN_KEYS_SQL = "SELECT con.conname, m.relname, con.confdeltype, "
            + names("con.conkey", "con.conrelid") + ", " + names("con.confkey", "con.confrelid")
            + " FROM pg_constraint con JOIN pg_class m ON m.oid = con.confrelid WHERE con.contype = 'f' AND con.conrelid = " + REL
            + " ORDER BY con.conname";

    private MetaDataUtil() {
    }

    /** null when there is no such table (found whatever its case). */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        // This stub reads the definition from the live PostgreSQL catalog, over a new connection,
        // on every call. The framework's MetaDataUtil answers from the table metadata it has
        // already loaded and opens no connection for the lookup.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            Map<String, LiveColumn> columns = QuerySql.columns(connection, tableName);
            if (columns.isEmpty()) {
                return null;
            }
            String liveName = columns.values().iterator().next().table;
            TableDefinition definition = new TableDefinition();
            definition.setTableName(tableName);
            for (LiveColumn live : columns.values()) {
                ColumnDefinition column = new ColumnDefinition();
                column.setColumnName(live.name);
                column.setDataType(typeName(live.type));
                column.setMaxLength(live.length);
                column.setNullable(live.nullable);
                if (live.sequence != null) {
                    UniqueValueGeneration generation = new UniqueValueGeneration();
                    generation.setGeneratorName(live.sequence);
                    generation.setNameColumn(live.name);
                    column.setUniqueValueGeneration(generation);
                }
                definition.addColumnDefinition(column);
            }
            try (PreparedStatement ps = connection.prepareStatement(PRIMARY_KEY_SQL)) {
                ps.setString(1, liveName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
                        primaryKey.setName(rs.getString(1));
                        primaryKey.setTableName(tableName);
                        for (String column : (String[]) rs.getArray(2).getArray()) {
                            primaryKey.addColumnName(column);
                        }
                        definition.setPrimaryKey(primaryKey);
                    }
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(INDEXES_SQL)) {
                ps.setString(1, liveName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        IndexDefinition index = new IndexDefinition();
                        index.setName(rs.getString(1));
                        for (String column : (String[]) rs.getArray(2).getArray()) {
                            index.addColumn(column);
                        }
                        definition.addIndex(index);
                    }
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(FOREIGN_KEYS_SQL)) {
                ps.setString(1, liveName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ForeignKeyDefinition foreignKey = new ForeignKeyDefinition();
                        foreignKey.setName(rs.getString(1));
                        foreignKey.setSlaveTableName(tableName);
                        foreignKey.setMasterTableName(rs.getString(2));
                        foreignKey.setOnDelete(onDelete(rs.getString(3)));
                        String[] slave = (String[]) rs.getArray(4).getArray();
                        String[] master = (String[]) rs.getArray(5).getArray();
                        for (int i = 0; i < slave.length; i++) {
                            foreignKey.addReference(slave[i], master[i]);
                        }
                        definition.addForeignKey(foreignKey);
                    }
                }
            }
            return definition;
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
        }
    }

    private static String typeName(String type) {
        switch (type) {
            case "integer":
            case "smallint":
                return "INTEGER";
            case "bigint":
                return "BIGINT";
            case "boolean":
                return "BOOLEAN";
            case "double precision":
                return "DOUBLE";
            case "real":
                return "FLOAT";
            case "numeric":
                return "DECIMAL";
            case "text":
            case "character varying":
            case "character":
                return "CHAR";
            default:
                return type.toUpperCase();
        }
    }

    private static String onDelete(String action) {
        switch (action) {
            case "c":
                return "CASCADE";
            case "n":
                return "SET NULL";
            case "d":
                return "SET DEFAULT";
            case "r":
                return "RESTRICT";
            default:
                return null;
        }
    }
}
