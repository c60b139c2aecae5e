package it.fenletec.wmbus;

import it.fenletec.wmbus.utils.HexUtilsDecode;

/**
 * Hex text helpers. Conversions are jMBus's: upper-case, two characters per byte, no separators.
 */
public class HexUtils {

    public static String bytesToHex(byte[] bytes) {
        return org.openmuc.jmbus.HexUtils.bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return org.openmuc.jmbus.HexUtils.hexToBytes(hex);
    }

    /**
     * "AA BB CC": bytes separated by one space.
     */
    public static String bytesToHexWithSpaces(byte[] bytes) {
        return bytesToHex(bytes).replaceAll("(..)(?!$)", "$1 ");
    }

    public static String getDate(String hex) {
        return HexUtilsDecode.getDate(hex);
    }
}
