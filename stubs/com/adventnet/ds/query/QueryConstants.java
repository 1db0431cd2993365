// Stand-in for the framework's criteria comparators.
package com.adventnet.ds.query;

public final class QueryConstants {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;
    public static final int NOT_IN = 9;

    private QueryConstants() {
    }
}
