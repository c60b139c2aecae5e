/*
 * Converts a hex string to bytes and decodes a four-byte packed date-time into the
 * dd/MM/yyyy-HH:mm:ss text form.
 */
package it.fenletec.wmbus.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HexUtilsDecode {
    public static final String DATETIMEFORMAT_SNIFFER = "dd/MM/yyyy-HH:mm:ss";
    static SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat(DATETIMEFORMAT_SNIFFER);


    public static String getDate(String date) {
        byte[] buffer = hexStringToByteArray(date);
        int index = 0;
        Calendar calendar = Calendar.getInstance();
        // Bits: byte 0 minute; byte 1 hour, century bits 5-6, DST bit 7; byte 2 day and year bits
        // 0-2; byte 3 month and year bits 3-6.
        int min = buffer[index++] & 0x3f;
        int hour = buffer[index] & 0x1f;
        int yearh = (buffer[index] & 0x60) >> 5;
        int dst = (buffer[index++] & 0x80) >> 7;
        int day = buffer[index] & 0x1f;
        int year1 = (buffer[index++] & 0xe0) >> 5;
        int mon = buffer[index] & 0x0f;
        int year2 = (buffer[index++] & 0xf0) >> 1;
        // A zero century field means the 2000s: year bits 3 and high nibble 2 give 3 + 16 = 19, so
        // 2019.
        if (yearh == 0)
            yearh = 1;
        int year = 1900 + 100 * yearh + year1 + year2;
        calendar.set(year, mon - 1, day, hour, min, 0);
        if (dst == 1)
            calendar.set(Calendar.DST_OFFSET, 3600000);
        return DATA_SNIFFER_FORMAT.format(calendar.getTime());

    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Two characters make one byte; an odd length makes charAt(i + 1) throw.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
