// Stand-in for an unidentified scheduler handle (not served): the task queue a binding works on.
package core;

import scheduler.TaskQueue;

public final class Handle {
    public final TaskQueue queue;

    public Handle(TaskQueue queue) {
        this.queue = queue;
    }
}
