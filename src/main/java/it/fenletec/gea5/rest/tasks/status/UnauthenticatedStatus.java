package it.fenletec.gea5.rest.tasks.status;

/**
 * The server answered 401: the credentials are no longer valid. TasksHandler stops the chain on
 * it, and TasksProgressDialog sends the user back to the activation.
 */
public class UnauthenticatedStatus extends CompletedStatus {
}
