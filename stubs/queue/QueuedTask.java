// Stand-in for an unidentified queued task (not served): the action a TaskQueue runs.
package queue;

public final class QueuedTask {
    public final Runnable action;

    public QueuedTask(Runnable action) {
        this.action = action;
    }
}
