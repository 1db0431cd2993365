/*
 * Exercises the temporary-table helpers of DBOperations on a scratch table holding BIGINT,
 * VARCHAR, DOUBLE and BOOLEAN columns. createTable copies the target's definition under a suffixed
 * name, keeping its columns, primary key, index and column length. updateDB then merges the copy's
 * rows into the target by ID, where -1, '-' and null leave the target's value alone. dropTempTable
 * removes only the copy. A merge that breaks a unique index must throw and leave the target's
 * first row as it was.
 */
package com.calvodex.ads.fw.anomalydetection.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.anomalydetection.TestReports;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBOperationsTempTableTest {

    private static final String TARGET = "T3BulkTarget";
    /**
     * createTable is given the suffix "_tmp", so the copy is named after the target plus that
     * suffix.
     */
    private static final String TEMP = TARGET + "_tmp";

    @BeforeEach
    void createTarget() throws Exception {
        // Dropping both tables first removes leftovers from a run that stopped before @AfterEach,
        // which would otherwise make CREATE TABLE fail.
        dropTables();
        TestReports.execute("CREATE TABLE " + TARGET + " (ID BIGINT PRIMARY KEY, COUNT_VALUE BIGINT, LABEL VARCHAR(50), RATIO DOUBLE PRECISION, FLAG BOOLEAN)");
        // The copy must reproduce this one index, as the getIndexes size check asserts.
        TestReports.execute("CREATE INDEX " + TARGET + "_label ON " + TARGET + " (LABEL)");
    }

    @AfterEach
    void dropTables() throws Exception {
        TestReports.execute("DROP TABLE IF EXISTS " + TEMP);
        TestReports.execute("DROP TABLE IF EXISTS " + TARGET);
    }

    @Test
    void tempCopyUpdatesTargetAndIsDropped() throws Exception {
        DBOperations.createTable(TARGET, "_tmp", null, true, false);
        assertTrue(DBOperations.isTableExists(TEMP));
        TableDefinition copy = MetaDataUtil.getTableDefinitionByName(TEMP);
        assertEquals(List.of("ID", "COUNT_VALUE", "LABEL", "RATIO", "FLAG"), copy.getColumnNames());
        assertEquals(List.of("ID"), copy.getPrimaryKey().getColumnList());
        assertEquals(1, copy.getIndexes().size());
        // The VARCHAR(50) length is carried over to the copy, not widened or dropped.
        assertEquals(50, copy.getColumnDefinitionByName("LABEL").getMaxLength());

        insert(TARGET, 1L, 10L, "a", 0.5, true);
        insert(TARGET, 2L, 20L, "b", 1.5, false);
        // -1, '-' and null in the copy mean "keep the target's value".
        insert(TEMP, 1L, -1L, "x", 2.5, null);
        // Row 2 merges as follows. COUNT_VALUE 30 replaces 20, "-" keeps label "b", the null RATIO
        // keeps 1.5, and FLAG true replaces false.
        insert(TEMP, 2L, 30L, "-", null, true);

        DBOperations.updateDB(TARGET, TEMP, List.of("ID", "COUNT_VALUE", "LABEL", "RATIO", "FLAG"));

        Map<Long, Row> rows = rowsById();
        assertEquals(List.of(10L, "x", 2.5, true), values(rows.get(1L)));
        assertEquals(List.of(30L, "b", 1.5, true), values(rows.get(2L)));

        // Only the temporary table goes; the target must survive the drop.
        DBOperations.dropTempTable(TEMP);
        assertFalse(DBOperations.isTableExists(TEMP));
        assertTrue(DBOperations.isTableExists(TARGET));
    }

    @Test
    void failedUpdateIsReported() throws Exception {
        // The unique index is created before createTable, so it exists on the target when the copy
        // is made.
        TestReports.execute("CREATE UNIQUE INDEX " + TARGET + "_unique ON " + TARGET + " (LABEL)");
        DBOperations.createTable(TARGET, "_tmp", null, false, false);
        insert(TARGET, 1L, 10L, "a", 0.5, true);
        insert(TARGET, 2L, 20L, "b", 1.5, false);
        // Both target rows would be labelled "x", which the unique index refuses.
        insert(TEMP, 1L, 10L, "x", 0.5, true);
        insert(TEMP, 2L, 20L, "x", 1.5, false);

        assertThrows(Exception.class, () -> DBOperations.updateDB(TARGET, TEMP, List.of("ID", "COUNT_VALUE", "LABEL", "RATIO", "FLAG")));
        // Row 1 still holds its original values after the exception, so the failed merge left no
        // change on it.
        assertEquals(List.of(10L, "a", 0.5, true), values(rowsById().get(1L)));
    }

    /**
     * Rows are written through the persistence API rather than SQL, so they follow the same row
     * path the module uses.
     */
    private static void insert(String table, Long id, Long count, String label, Double ratio, Boolean flag) throws Exception {
        Row row = new Row(table);
        row.set("ID", id);
        row.set("COUNT_VALUE", count);
        row.set("LABEL", label);
        row.set("RATIO", ratio);
        row.set("FLAG", flag);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
    }

    /**
     * Reads every target row and keys it by its ID column, so each assertion can pick its row
     * regardless of the order returned.
     */
    private static Map<Long, Row> rowsById() throws Exception {
        Map<Long, Row> rows = new HashMap<>();
        Iterator<Row> iterator = CommonUtil.getPersistence().get(TARGET, null).getRows(TARGET);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            rows.put((Long) row.get("ID"), row);
        }
        return rows;
    }

    /**
     * Returns the four non-key values in column order, matching the expected lists above.
     */
    private static List<Object> values(Row row) {
        return List.of(row.get("COUNT_VALUE"), row.get("LABEL"), row.get("RATIO"), row.get("FLAG"));
    }
}
