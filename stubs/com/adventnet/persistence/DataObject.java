// Stand-in for the framework's data object: rows of several tables, with rows to add and rows to delete.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
    /** The row is inserted by the next add or update of this object. */
    void addRow(Row row);

    boolean isEmpty();

    Iterator<Row> getRows(String tableName);

    /** null when the object has no row of the table. */
    Row getFirstRow(String tableName);

    /** Marks rows of the table to be deleted by the next update; only a null criteria (all rows) is supported. */
    void deleteRows(String tableName, Criteria criteria);
}
