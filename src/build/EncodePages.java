import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Build step: writes each page of the pages folder into the classes folder in the form that
 * GameScreen.readEncryptedResource reads (a 4-byte big-endian length, then every byte inverted).
 * Usage: java EncodePages.java SOURCE_DIR TARGET_DIR
 */
public class EncodePages {
    public static void main(String[] args) throws Exception {
        encode(new File(args[0]), new File(args[1]));
    }

    /**
     * Recurses into subfolders, mirroring the tree under target. A source that is not a readable
     * folder (listFiles gives null) writes nothing.
     */
    private static void encode(File source, File target) throws Exception {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File out = new File(target, files[i].getName());
            if (files[i].isDirectory()) {
                encode(files[i], out);
                continue;
            }
            byte[] page = Files.readAllBytes(files[i].toPath());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buffer);
            // The length is the plain page size and is not inverted; only the page bytes are.
            data.writeInt(page.length);
            for (int j = 0; j < page.length; j++) {
                // XOR with 255 inverts every bit, and writeByte keeps the low 8 bits, so 0x12 is
                // written as 0xED.
                data.writeByte(page[j] ^ 255);
            }
            // Made only when a file is written, so a folder with no files gets no copy.
            target.mkdirs();
            try (FileOutputStream file = new FileOutputStream(out)) {
                file.write(buffer.toByteArray());
            }
        }
    }
}
