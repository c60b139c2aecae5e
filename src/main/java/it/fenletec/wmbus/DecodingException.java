package it.fenletec.wmbus;

/**
 * A telegram that can't be decoded: too short, unknown layout or no key for its encrypted part.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
