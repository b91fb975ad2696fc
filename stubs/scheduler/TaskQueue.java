// Stand-in for an unidentified task queue (not served): tasks wait in pendingTasks and run from
// the head (TaskRunner kind 10) until a task sets blocker.
package scheduler;

import java.util.ArrayList;

import queue.QueuedTask;

public final class TaskQueue {
    public final ArrayList<QueuedTask> pendingTasks = new ArrayList<>();
    public Object blocker;

    /** True while work remains: tasks wait, or a blocker holds the queue. */
    public boolean isActive() {
        return blocker != null || !pendingTasks.isEmpty();
    }
}
