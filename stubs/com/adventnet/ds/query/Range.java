// Stand-in for the framework's query range: rows from start (counted from 1; 0 is also the first row), count rows (-1 = all).
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }
}
