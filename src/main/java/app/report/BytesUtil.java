package app.report;

public class BytesUtil {

    /**
     * Hex text of the bytes, two upper-case digits each. Example: {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
