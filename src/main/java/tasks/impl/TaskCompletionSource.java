/*
 * Producer side of a TaskImpl. setEmptyResult throws if the task has already completed, while
 * setException and setBooleanResult ignore a second completion.
 */
package tasks.impl;

import tasks.BitmapDescriptors;

public final class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    public final BitmapDescriptors getTask() {
        return this.task;
    }

    public final void setEmptyResult() {
        this.task.setEmptyResult();
    }

    public final void setException(Exception format) {
        this.task.trySetException(format);
    }

    public final void setBooleanResult(Boolean seconds) {
        this.task.trySetBooleanResult(seconds);
    }

}
