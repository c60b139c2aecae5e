/*
 * Runs a list of BaseTask objects one after another. start() launches the first task, and each
 * later task starts only from the status callback of the one before it. Every status is forwarded
 * to the outer listener. An empty list starts nothing and never calls the listener.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import java.util.Iterator;
import java.util.List;

public class TasksHandler implements BaseTask.StatusChangedListener {
    public interface TasksHandlerListener {
        void notifyTaskChanged(BaseTask task, Status status);
    }

    private Iterator<BaseTask> iterator;
    private TasksHandlerListener listener;

    public TasksHandler(List<BaseTask> tasks, TasksHandlerListener listener) {
        this.iterator = tasks.iterator();
        this.listener = listener;
    }

    public void start() {
        next();
    }

    private void next() {
        if (iterator.hasNext()) {
            BaseTask task = iterator.next();
            task.setStatusChangedListener(this);
            task.doWork();
        }
    }

    @Override
    public void onStatusChanged(BaseTask task, Status status) {
        listener.notifyTaskChanged(task, status);
        // Advances only on a CompletedStatus that is not also an UnauthenticatedStatus; any other
        // status leaves the remaining tasks unstarted.
        if (status instanceof CompletedStatus && iterator.hasNext() && !(status instanceof UnauthenticatedStatus))
            next();
    }
}
