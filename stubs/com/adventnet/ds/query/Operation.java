// Stand-in for the framework's column operation types (used by Column.createOperation).
package com.adventnet.ds.query;

public class Operation {
    public enum operationType { ADD }

    private Operation() {
    }
}
