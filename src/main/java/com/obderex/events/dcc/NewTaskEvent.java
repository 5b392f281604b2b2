/*
 * Mutable holder for one TaskData, set by the constructor.
 */
package com.obderex.events.dcc;

import com.obderex.dcc.TaskData;

public class NewTaskEvent {
    public TaskData task;

    public NewTaskEvent(TaskData task) {
        this.task = task;
    }
}
