package com.seldelor.platform.util;

import java.util.Base64;

/**
 * Base64 text for binary values (blobs in XML, encrypted settings).
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        // The output has no line breaks; decode accepts both this and wrapped text.
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
