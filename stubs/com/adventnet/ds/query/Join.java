// Stand-in for the framework's query join: baseTable.baseColumns[i] = referenceTable.referenceColumns[i].
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String baseTable;
    final String referenceTable;
    final String[] baseColumns;
    final String[] referenceColumns;
    final int joinType;

    public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        this.baseTable = baseTable;
        this.referenceTable = referenceTable;
        this.baseColumns = baseColumns;
        this.referenceColumns = referenceColumns;
        this.joinType = joinType;
    }
}
