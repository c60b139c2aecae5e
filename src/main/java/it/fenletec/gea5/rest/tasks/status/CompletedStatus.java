package it.fenletec.gea5.rest.tasks.status;

/**
 * The task is over, well or badly. TasksHandler starts the next task only after one of these.
 */
public abstract class CompletedStatus extends Status {
}
