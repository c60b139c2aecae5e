package it.fenletec.gea5.rest.tasks.status;

/**
 * The task ended well. The message, which may be null, is the report shown on request.
 */
public class SuccessfulStatus extends CompletedStatus {

    private final String message;

    public SuccessfulStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
