// Stand-in for the framework scheduler's task context (the module's tasks do not read it).
package com.adventnet.taskengine;

public class TaskContext {
    public TaskContext() {
    }
}
