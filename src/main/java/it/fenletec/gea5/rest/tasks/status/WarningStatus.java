package it.fenletec.gea5.rest.tasks.status;

/**
 * The task ended, but something in it needs the user's attention (e.g. records to send again).
 */
public class WarningStatus extends CompletedStatus {

    private final String warningMessage;

    public WarningStatus(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }
}
