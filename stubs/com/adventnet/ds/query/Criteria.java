// Stand-in for the framework's query criteria: "column comparator value" joined with AND / OR.
package com.adventnet.ds.query;

public class Criteria {
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true;
    Criteria left;
    String operator;   // "AND" / "OR" for a joined criteria
    Criteria right;

    /** IN and NOT_IN take an array of values. */
    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    /** caseSensitive false compares text in lower case. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }
}
