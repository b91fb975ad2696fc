// Stand-in for androidx.activity's ComponentActivity.ReportFullyDrawnExecutorImpl, private to
// androidx.activity (not reachable): runs the task it is given on the view's next animation
// frame (TaskRunner kind 19).
package components;

import android.view.View;

import app.tasks.TaskRunner;

import java.util.concurrent.Executor;

public final class DeferredRunner implements Executor {
    public final View view;
    public Runnable pendingTask;

    public DeferredRunner(View view) {
        this.view = view;
    }

    @Override
    public void execute(Runnable task) {
        pendingTask = task;
        view.postOnAnimation(new TaskRunner(this, 19));
    }
}
