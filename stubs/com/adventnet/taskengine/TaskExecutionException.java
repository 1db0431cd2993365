// Stand-in for the framework scheduler's task failure.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException() {
    }
}
