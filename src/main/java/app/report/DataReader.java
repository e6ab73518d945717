/*
 * Reads an encrypted report file that ends with a 13-byte footer made of a 9-byte tag and a 4-byte
 * payload offset. decryptReport reads the footer first to learn the offset, then treats everything
 * from that offset up to the footer as Base64 text. That text is decoded and decrypted with
 * DesCipher using the class key. Read and decryption errors give null instead of an exception, and
 * an empty result also gives null.
 */
package app.report;

import android.content.Context;
import android.util.Base64;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataReader {
    private static String key = "REPLACE_WITH_REPORT_KEY";
    private final int recordTypeA = 1001;
    private final int recordTypeB = 1002;
    private final int recordTypeC = 1003;
    /**
     * Set by readFooter, which must run before readPayload. It stays 0 if reading the footer
     * fails.
     */
    private int payloadOffset;


    private String footerTag;

    // The footer holds a 9-byte tag followed by the little-endian offset of the payload.
    private void readFooter(RandomAccessFile reader, int footerSize) {
        try {
            // The footer starts footerSize bytes before the end of the file.
            int offset = (int) reader.length() - footerSize;
            byte[] tagBytes = new byte[9];
            byte[] offsetBytes = new byte[4];

            reader.seek(offset);
            reader.read(tagBytes, 0, tagBytes.length);
            this.footerTag = new String(tagBytes, "UTF-8");

            reader.read(offsetBytes, 0, offsetBytes.length);
            ByteBuffer buffer = ByteBuffer.wrap(offsetBytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Little-endian, so the offset bytes 10 00 00 00 give an offset of 16.
            this.payloadOffset = buffer.getInt();
        } catch (Exception ignored) {
        }
    }

    private byte[] readPayload(RandomAccessFile reader, int payloadSize) {
        String secretKey = DataReader.key;
        DesCipher cipher;

        try {
            cipher = new DesCipher(secretKey);
            byte[] payloadBytes = new byte[payloadSize];
            reader.seek(this.payloadOffset);
            reader.read(payloadBytes, 0, payloadBytes.length);
            // The stored payload is Base64 text, so it is turned into a string and decoded before
            // decryption.
            String encryptedPayload = new String(payloadBytes, "UTF-8");
            return cipher.decrypt(Base64.decode(encryptedPayload, Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decryptReport(Context context, String filePath) {
        try {
            RandomAccessFile reader = new RandomAccessFile(filePath, "r");
            this.readFooter(reader, 13);
            // The payload runs from payloadOffset up to the start of the 13-byte footer. For
            // example, a 1000-byte file with offset 100 gives 1000 - 100 - 13 = 887 bytes.
            int payloadSize = (int) reader.length() - this.payloadOffset - 13;
            byte[] data = this.readPayload(reader, payloadSize);
            reader.close();

            // A null payload makes this check throw, and the catch turns that into a null return,
            // the same result as an empty payload.
            if (data.length > 0) {
                return data;
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
