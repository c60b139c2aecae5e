package it.fenletec.gea5.rest.tasks.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a task that runs totalSteps child tasks. Each child that completes is one step; its
 * final status is kept, in order, so the parent can build its report when every step is done.
 */
public class PartialStatus extends Status {

    private final int totalSteps;
    private final List<Status> childrenStatus = new ArrayList<>();

    public PartialStatus(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    /**
     * Takes the latest status of a child. Only a CompletedStatus counts as a step: a child
     * reports StartedStatus (or its own progress) first, and those are passed over.
     */
    public void next(Status status) {
        if (status instanceof CompletedStatus) {
            childrenStatus.add(status);
        }
    }

    public int getCurrentStep() {
        return childrenStatus.size();
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /**
     * True when every child has reported, or when the last one was refused as unauthenticated:
     * TasksHandler starts no child after that one.
     */
    public boolean isDone() {
        return childrenStatus.size() == totalSteps || (!childrenStatus.isEmpty()
                && childrenStatus.get(childrenStatus.size() - 1) instanceof UnauthenticatedStatus);
    }

    public List<Status> getChildrenStatus() {
        return childrenStatus;
    }

    /**
     * The first child status that is neither failed nor successful, such as an unauthenticated
     * one; null when there is none.
     */
    public Status getFirstNotOkChildStatus() {
        for (Status status : childrenStatus) {
            if (!(status instanceof FailedStatus) && !(status instanceof SuccessfulStatus)) {
                return status;
            }
        }
        return null;
    }
}
