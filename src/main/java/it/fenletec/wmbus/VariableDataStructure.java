package it.fenletec.wmbus;

import it.fenletec.wmbus.callback.DecryptionLogCallback;

import org.openmuc.jmbus.EncryptionMode;
import org.openmuc.jmbus.SecondaryAddress;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application layer of a telegram (from its CI field on). jMBus decodes the headers, the
 * mode-5 decryption and the records; a compact frame (CI 0x79) is first rebuilt into plain records
 * from the remote scheme named by its format signature.
 */
public class VariableDataStructure {
    private static final int CI_COMPACT_FRAME = 0x79;
    private static final int CI_NO_HEADER = 0x78;

    private final byte[] buffer;
    private final int offset;
    private final int length;
    private final SecondaryAddress address;
    private final Map<SecondaryAddress, byte[]> keyMap;
    private final DecryptionLogCallback callback;
    private org.openmuc.jmbus.VariableDataStructure decoded;

    VariableDataStructure(byte[] buffer, int offset, int length, SecondaryAddress address,
                          Map<SecondaryAddress, byte[]> keyMap, DecryptionLogCallback callback) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.address = address;
        this.keyMap = keyMap;
        this.callback = callback;
    }

    /**
     * Decodes the records. The schemes (format signature in hex, e.g. "EC15" -> records) are only
     * read for compact frames; a compact frame whose signature has no scheme can't be decoded.
     */
    public void decode(Map<String, List<DifVifKamstrup>> schemes) throws DecodingException {
        org.openmuc.jmbus.VariableDataStructure vds;
        if ((buffer[offset] & 0xFF) == CI_COMPACT_FRAME) {
            byte[] records = expandCompactFrame(schemes);
            vds = new org.openmuc.jmbus.VariableDataStructure(records, 0, records.length, address, keyMap);
        } else {
            vds = new org.openmuc.jmbus.VariableDataStructure(buffer, offset, length, address, keyMap);
        }
        try {
            vds.decode();
        } catch (org.openmuc.jmbus.DecodingException e) {
            if (callback != null && vds.getEncryptionMode() != null && vds.getEncryptionMode() != EncryptionMode.NONE) {
                callback.onDecryptionError(e.getMessage());
            }
            throw new DecodingException(e.getMessage(), e);
        }
        decoded = vds;
    }

    // CI, format signature (2), full-frame CRC (2), then the records' data without DIF/VIF.
    private byte[] expandCompactFrame(Map<String, List<DifVifKamstrup>> schemes) throws DecodingException {
        String signature = HexUtils.bytesToHex(new byte[]{buffer[offset + 1], buffer[offset + 2]});
        List<DifVifKamstrup> scheme = schemes == null ? null : schemes.get(signature);
        if (scheme == null) {
            throw new DecodingException("No scheme for compact frame " + signature);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CI_NO_HEADER);
        int pos = offset + 5;
        for (DifVifKamstrup record : scheme) {
            int dataLength = record.skipBytes == null ? 0 : Integer.parseInt(record.skipBytes);
            if (pos + dataLength > offset + length) {
                throw new DecodingException("Compact frame " + signature + " is shorter than its scheme");
            }
            if (record.dif != null && record.vif != null) {
                out.write(HexUtils.hexToBytes(record.dif), 0, record.dif.length() / 2);
                out.write(HexUtils.hexToBytes(record.vif), 0, record.vif.length() / 2);
                out.write(buffer, pos, dataLength);
            }
            pos += dataLength;
        }
        return out.toByteArray();
    }

    public List<DataRecord> getDataRecords() {
        List<DataRecord> records = new ArrayList<>();
        if (decoded != null) {
            for (org.openmuc.jmbus.DataRecord record : decoded.getDataRecords()) {
                records.add(new DataRecord(record));
            }
        }
        return records;
    }

    public int getStatus() {
        return decoded == null ? 0 : decoded.getStatus();
    }

    @Override
    public String toString() {
        return decoded == null ? HexUtils.bytesToHex(java.util.Arrays.copyOfRange(buffer, offset, offset + length)) : decoded.toString();
    }
}
