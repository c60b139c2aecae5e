package it.fenletec.walk_by.bluetooth.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.aflak.bluetooth.reader.SocketReader;

/**
 * Socket reader for the Bluetooth library: each read returns the bytes received up to a delimiter
 * byte, the delimiter left out. The delimiter is the line feed.
 */
public class DelimiterReader extends SocketReader {

    private static final int DELIMITER = '\n';

    public DelimiterReader(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public byte[] read() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != DELIMITER) {
            if (b == -1) {
                throw new IOException("Stream closed");
            }
            buffer.write(b);
        }
        return buffer.toByteArray();
    }
}
