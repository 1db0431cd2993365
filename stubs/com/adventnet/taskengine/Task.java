// Stand-in for the framework scheduler's task: the host runs executeTask on each schedule.
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
