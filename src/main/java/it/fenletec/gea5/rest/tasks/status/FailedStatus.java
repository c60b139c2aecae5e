package it.fenletec.gea5.rest.tasks.status;

/**
 * The task ended with an error. The message, which may be null, tells what went wrong.
 */
public class FailedStatus extends CompletedStatus {

    private final String errorMessage;

    public FailedStatus(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
