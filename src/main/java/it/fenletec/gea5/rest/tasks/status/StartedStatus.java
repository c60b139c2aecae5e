package it.fenletec.gea5.rest.tasks.status;

/**
 * The task has begun and its outcome is not known yet.
 */
public class StartedStatus extends Status {
}
