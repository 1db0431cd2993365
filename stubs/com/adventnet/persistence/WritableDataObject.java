// Stand-in for the framework's writable data object (see DataObject).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> added = new ArrayList<>();
    final List<Row> deleted = new ArrayList<>();

    public WritableDataObject() {
    }

    WritableDataObject(List<Row> readRows) {
        rows.addAll(readRows);
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
        added.add(row);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return rowsOf(tableName).iterator();
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        if (criteria != null) {
            throw new IllegalArgumentException("Only a null criteria is supported");
        }
        for (Row row : rowsOf(tableName)) {
            rows.remove(row);
            if (!added.remove(row)) {
                deleted.add(row);
            }
        }
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> tableRows = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows;
    }

    @Override
    public String toString() {
        return "DataObject" + rows;
    }
}
