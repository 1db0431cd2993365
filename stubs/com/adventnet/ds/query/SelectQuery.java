// Stand-in for the framework's select query.
package com.adventnet.ds.query;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);
}
