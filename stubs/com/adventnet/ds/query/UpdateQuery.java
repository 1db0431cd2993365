// Stand-in for the framework's update query.
package com.adventnet.ds.query;

public interface UpdateQuery {
    /** value is a plain value, or a Column made by Column.createOperation. */
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}
