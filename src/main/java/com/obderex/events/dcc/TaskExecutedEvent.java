/*
 * Holder for one TaskData; DownloadsFragment inserts its task into the transfers list.
 */
package com.obderex.events.dcc;

import com.obderex.dcc.TaskData;

public class TaskExecutedEvent {
    public TaskData task;

    public TaskExecutedEvent(TaskData task) {
        this.task = task;
    }
}
