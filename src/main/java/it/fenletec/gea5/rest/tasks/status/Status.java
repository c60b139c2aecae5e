package it.fenletec.gea5.rest.tasks.status;

/**
 * State of a BaseTask. A task publishes a new Status on every change: StartedStatus when it begins,
 * PartialStatus while its child tasks run, and a CompletedStatus when it is done.
 */
public abstract class Status {
}
