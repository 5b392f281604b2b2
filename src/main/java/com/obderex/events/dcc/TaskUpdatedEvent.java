/*
 * Holder for one TaskData; DownloadsFragment uses its arrival only to schedule a refresh.
 */
package com.obderex.events.dcc;

import com.obderex.dcc.TaskData;

public class TaskUpdatedEvent {
    public TaskData task;

    public TaskUpdatedEvent(TaskData task) {
        this.task = task;
    }
}
