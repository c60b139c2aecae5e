package com.honeywell.mobility.print;

/**
 * Stand-in for the Honeywell mobility print SDK (not served by any registry): a step of a print
 * job, by the message types the app reads.
 */
public class PrintProgressEvent {
    public static final int START_DOCUMENT = 1;
    public static final int END_DOCUMENT = 4;
    public static final int FINISHED = 7;
    public static final int COMPLETE = 8;

    private final int messageType;

    PrintProgressEvent(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }
}
