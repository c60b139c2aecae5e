/*
 * Plain unit tests, without Robolectric, of the wireless M-Bus telegram decoder.
 * WMBusMessage.decode parses the header and secondary address. A separate decode on the variable
 * data response then parses the data records, given compact-frame schemes when a frame needs them.
 * The cases cover a plain telegram, the same telegram behind an MBWBLUE reply header, and a
 * compact frame rebuilt from its scheme or refused without one. They also cover a truncated input
 * and an encrypted telegram with no key.
 */
package it.fenletec.wmbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import it.fenletec.wmbus.config.RadioModel;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class WMBusMessageTest {
    // L C M("MAD") ID(12345678) ver type CI(7A) ACC STS(00) CW(0000), VOLUME 12345.678 m3, ERROR_FLAGS 5
    private static final String TELEGRAM = "184424347856341201077A2A0000000C137856341201FD1705";

    @Test
    public void plainTelegramIsDecoded() throws DecodingException {
        // Header decoding and record decoding are separate steps: the records are read only after
        // getVariableDataResponse().decode.
        WMBusMessage message = WMBusMessage.decode(HexUtils.hexToBytes(TELEGRAM), null, null, RadioModel.MADDALENA_UNICO, null);
        // No schemes are passed; this telegram decodes without any.
        message.getVariableDataResponse().decode(null);

        assertEquals("12345678", message.getSecondaryAddress().getDeviceId().toString());
        assertEquals("MAD", message.getSecondaryAddress().getManufacturerId());
        assertEquals(0, message.getVariableDataResponse().getStatus());
        List<DataRecord> records = message.getVariableDataResponse().getDataRecords();
        assertEquals(DataRecord.Description.VOLUME, records.get(0).getDescription());
        // Compared with a 1e-9 tolerance, because the scaled value is a double.
        assertEquals(12345.678, records.get(0).getScaledDataValue(), 1e-9);
        assertEquals(DataRecord.Description.ERROR_FLAGS, records.get(1).getDescription());
        assertEquals("5", records.get(1).getDataValue().toString());
    }

    @Test
    public void mbwblueReplyCarriesTheTelegramAfterItsHeader() throws DecodingException {
        // The reply puts four bytes before the telegram and three after it. With the MBWBLUE model
        // the decoder must skip them.
        byte[] reply = HexUtils.hexToBytes("01FEFF10" + TELEGRAM + "000000");
        WMBusMessage message = WMBusMessage.decode(reply, null, null, RadioModel.MBWBLUE, null);
        message.getVariableDataResponse().decode(null);

        assertEquals("12345678", message.getSecondaryAddress().getDeviceId().toString());
        assertEquals(12345.678, message.getVariableDataResponse().getDataRecords().get(0).getScaledDataValue(), 1e-9);
    }

    @Test
    public void compactFrameIsRebuiltFromItsScheme() throws DecodingException {
        // CI 79, format signature ABCD, CRC, then only the volume's data
        byte[] compact = HexUtils.hexToBytes("1244243478563412010779ABCD000078563412");
        // The scheme is looked up by the frame's format signature, ABCD, and supplies the record
        // layout the compact frame leaves out.
        Map<String, List<DifVifKamstrup>> schemes = Map.of("ABCD", List.of(new DifVifKamstrup("4", "0C", "13")));

        WMBusMessage message = WMBusMessage.decode(compact, null, null, RadioModel.MADDALENA_UNICO, null);
        message.getVariableDataResponse().decode(schemes);
        assertEquals(12345.678, message.getVariableDataResponse().getDataRecords().get(0).getScaledDataValue(), 1e-9);

        // With an empty scheme map the signature is unknown, so record decoding must throw.
        WMBusMessage unknown = WMBusMessage.decode(compact, null, null, RadioModel.MADDALENA_UNICO, null);
        assertThrows(DecodingException.class, () -> unknown.getVariableDataResponse().decode(Map.of()));
    }

    @Test
    public void truncatedTelegramIsRejected() {
        // Cut to 15 bytes, the telegram already fails at the header decode, before any record
        // decoding.
        byte[] truncated = HexUtils.hexToBytes(TELEGRAM.substring(0, 30));
        assertThrows(DecodingException.class,
                () -> WMBusMessage.decode(truncated, null, null, RadioModel.MADDALENA_UNICO, null));
    }

    @Test
    public void encryptedTelegramWithoutKeyReportsTheDecryptionError() throws DecodingException {
        // same telegram, CW 0x0510: mode 5, one encrypted block
        String encrypted = "1E4424347856341201077A2A00100500112233445566778899AABBCCDDEEFF";
        StringBuilder reported = new StringBuilder();
        // reported::append collects any error text the decoder reports.
        WMBusMessage message = WMBusMessage.decode(HexUtils.hexToBytes(encrypted), null, null, RadioModel.MADDALENA_UNICO, reported::append);

        // Without a key, record decoding throws, and the report callback must have received some
        // text.
        assertThrows(DecodingException.class, () -> message.getVariableDataResponse().decode(null));
        assertEquals(false, reported.toString().isEmpty());
    }
}
