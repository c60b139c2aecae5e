/*
 * Listener for connection, channel open and close, raw payloads and parsed readings from
 * Maddalena169.
 */
package it.fenletec.maddalena_169;

import java.util.Date;
import java.util.Map;

public interface Maddalena169Callback {
    void usbConnected();

    void usbChannelOpen();

    void usbChannelClosed();

    void snifferMaddalena169(Date data, String message, String matricolaRadio);

    void saveReadingParsed(Map<String, String> map);

}
