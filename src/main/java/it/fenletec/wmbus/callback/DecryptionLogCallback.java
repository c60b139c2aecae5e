package it.fenletec.wmbus.callback;

/**
 * Told by the decoder when a telegram's payload can't be decrypted (no key, wrong key).
 */
public interface DecryptionLogCallback {
    void onDecryptionError(String message);
}
