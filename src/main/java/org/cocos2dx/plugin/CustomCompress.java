/*
 * Both methods run a Deflater or an Inflater through an 8 KB buffer into a growing byte array,
 * then end the stream to release its native memory. Inflation stops at the stream's end marker, so
 * any bytes that follow it are ignored.
 */
package org.cocos2dx.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (RFC 1950) compression of voice clips on the wire.
 */
public class CustomCompress {
    public static byte[] zlibDeflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The capacity is only a size hint, and the array grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Throws IOException when data is not a whole zlib stream.
     */
    public static byte[] zlibInflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while more input is needed means the data ended early, and no preset
                // dictionary is ever supplied; without this check both cases would loop forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("zlib data is truncated");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException("not zlib data: " + e.getMessage(), e);
        } finally {
            // Frees the native inflater on every path, including the ones that throw.
            inflater.end();
        }
        return out.toByteArray();
    }
}
