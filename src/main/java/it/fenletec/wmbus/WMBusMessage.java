package it.fenletec.wmbus;

import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import org.openmuc.jmbus.SecondaryAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * A wireless M-Bus telegram (EN 13757-4, CRCs removed): L, C, the link-layer address (M, ID,
 * version, type), then the application layer from the CI field on, which jMBus decodes.
 */
public class WMBusMessage {
    private final SecondaryAddress secondaryAddress;
    private final VariableDataStructure variableDataResponse;
    private final Integer signalStrength;

    private WMBusMessage(SecondaryAddress secondaryAddress, VariableDataStructure variableDataResponse, Integer signalStrength) {
        this.secondaryAddress = secondaryAddress;
        this.variableDataResponse = variableDataResponse;
        this.signalStrength = signalStrength;
    }

    /**
     * Reads the telegram out of what the radio sent. Bytes after the telegram's own length are
     * ignored. keys maps a device id (e.g. "12345678") to its AES key and may be null.
     */
    public static WMBusMessage decode(byte[] buffer, Integer signalStrength, Map<String, byte[]> keys,
                                      RadioModel radioModel, DecryptionLogCallback callback) throws DecodingException {
        int offset = telegramStart(buffer, radioModel);
        if (buffer.length < offset + 11 || buffer.length < offset + 1 + (buffer[offset] & 0xFF)) {
            throw new DecodingException("Telegram too short: " + HexUtils.bytesToHex(buffer));
        }
        int length = buffer[offset] & 0xFF;
        SecondaryAddress address = SecondaryAddress.newFromWMBusHeader(buffer, offset + 2);
        Map<SecondaryAddress, byte[]> keyMap = new HashMap<>();
        String deviceId = address.getDeviceId().toString();
        if (keys != null && keys.containsKey(deviceId)) {
            keyMap.put(address, keys.get(deviceId));
        }
        VariableDataStructure vds = new VariableDataStructure(buffer, offset + 10, length - 9, address, keyMap, callback);
        return new WMBusMessage(address, vds, signalStrength);
    }

    /**
     * The 169 MHz payload is the bare telegram; only its address is read here, the encrypted
     * body is decoded by DecodeMaddalena169.
     */
    public static WMBusMessage decode169(byte[] payload) throws DecodingException {
        return decode(payload, null, null, RadioModel.MADDALENA_169, null);
    }

    /**
     * The MBWBLUE reply is 01 FE LEN CMD then the telegram: CMD 0x10 is followed by the telegram's
     * L field (0xFF = none), the gen3 CMD 0x40 by one more byte. Other radios hand the telegram
     * over bare.
     */
    private static int telegramStart(byte[] buffer, RadioModel radioModel) {
        if (radioModel == RadioModel.MBWBLUE && buffer.length > 3) {
            return buffer[3] == 0x40 ? 5 : 4;
        }
        return 0;
    }

    public SecondaryAddress getSecondaryAddress() {
        return secondaryAddress;
    }

    public VariableDataStructure getVariableDataResponse() {
        return variableDataResponse;
    }

    @Override
    public String toString() {
        return "address: " + secondaryAddress + (signalStrength == null ? "" : ", signal: " + signalStrength)
                + ", data: " + variableDataResponse;
    }
}
