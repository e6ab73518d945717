/*
 * Decrypts Triple DES data in ECB mode with PKCS7 padding, using a key derived from a string. The
 * constructor turns the string's UTF-8 bytes into a fixed-length key once, and decrypt builds a
 * fresh Cipher on each call.
 */
package app.report;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    /**
     * Public and not final, so changing it alters the key length for every later constructor call.
     */
    public static int keyLength = 24;

    private static String algorithm = "DESede";
    private static String transformation = "DESede/ECB/PKCS7Padding";
    private final SecretKeySpec key;

    // Constructor
    public DesCipher(String keyString) {

        // Generate a 24-byte key from the original "key"
        byte[] key;
        try {
            key = keyString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        // Cut or zero-filled to keyLength: a 30-byte string keeps its first 24 bytes, and a
        // 16-byte one gets 8 zero bytes appended.
        key = padKey(key, keyLength);

        this.key = new SecretKeySpec(key, algorithm );
    }

    private byte[] padKey(byte[] key, int length) {

        byte[] result = new byte[length];
        // Do the padding
        System.arraycopy(key, 0, result, 0, Math.min(key.length, length));

        return result;
    }

    public byte[] decrypt(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance( transformation );
        cipher.init( Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(input);
    }

}
