/*
 * Inflates a whole zlib buffer into one byte array, 1024 bytes at a time, and ends the Inflater in
 * every case.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the zlib data of packed maps and of the skill list.
 */
public final class ByteDecoder {

    public byte[] decode(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The output buffer starts at four times the input size only as a first guess; it grows as
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // inflate returns 0 when the input ran out before the stream ended; without this
                // check the loop would spin forever on cut-off data.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("\u0414\u0430\u043d\u043d\u044b\u0435 \u043e\u0431\u0440\u0435\u0437\u0430\u043d\u044b");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
