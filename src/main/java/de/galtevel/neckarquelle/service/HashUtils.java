/*
 * Computes the SHA-1 digest of a string's ISO-8859-1 bytes and renders it as 40 lowercase hex
 * characters, with SHA1 as the only public method.
 */
package de.galtevel.neckarquelle.service;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private final static String source = "de.example.epaper.20120310_320004";
    private final static String expected = "33a7e33a81f44748f71675d80a1600884e4e4377";
    private final static String algorithm = "SHA-1";
    private final static String encoding = "iso-8859-1";

    /**
     * generates a lowercase hex SHA-1 string of the input,
     * or returns the input unchanged if hashing fails
     */

    public static String SHA1(String input) {
        // Any exception is swallowed, including the NullPointerException for a null input, so null
        // input comes back as null.
        try {
            return _SHA1(input);
        } catch(Exception ex) {
        }
        return input; // otherwise
    }

    private static String _SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // ISO-8859-1 encodes each char as exactly one byte, so text.length() equals the byte
        // count.
        messageDigest.update(text.getBytes(encoding), 0, text.length());
        return convertToHex(messageDigest.digest());
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        int nibble;
        int hexDigit;

        for (byte b : data) {
            // The byte is sign-extended to int before >>>, but masking with 0x0f still leaves just
            // the high nibble; e.g. -1 gives 15.
            nibble = (b >>> 4) & 0x0f;
            for (int i = 0; i <= 1; i++) {
                if ((nibble >= 0) && (nibble <= 9)) {
                    hexDigit = nibble + '0';
                } else {
                    // Adding 87 maps 10..15 to 'a'..'f'; e.g. byte 0x3F emits '3', then 15+87=102,
                    // which is 'f'.
                    hexDigit = nibble + 87;
                }

                buf.append((char) hexDigit);
                // The second pass takes the low nibble, so the high nibble is always emitted
                // first.
                nibble = b & 0x0f;
            }
        }
        return buf.toString();
    }

}
