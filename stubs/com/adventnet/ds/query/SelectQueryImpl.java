// Stand-in for the framework's select query implementation (SQL is built by QuerySql).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table table;
    final List<Column> columns = new ArrayList<>();
    final List<Join> joins = new ArrayList<>();
    final List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }
}
