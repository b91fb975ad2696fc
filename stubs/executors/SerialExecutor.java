// Stand-in for an unidentified serial executor (not served): runs the tasks it is given one at a
// time, in order, on a backing executor.
package executors;

import app.callbacks.CallbackRunner;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    /** Queues the task; each queued task schedules the next when it ends (CallbackRunner kind 23). */
    @Override
    public synchronized void execute(Runnable task) {
        tasks.offer(new CallbackRunner(this, task, 23));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
