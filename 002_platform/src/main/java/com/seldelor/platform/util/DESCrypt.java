package com.seldelor.platform.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts and decrypts property values with DES. The key is made from a password,
 * so a value can be read back only with the password it was written with.
 * Encrypted values are Base64 text, fit for a properties file.
 */
public class DESCrypt {

    /**
     * ECB with PKCS5 padding always pads to whole 8-byte blocks: a 5-byte value becomes 8 bytes of
     * ciphertext, and an 8-byte value becomes 16.
     */
    private static final String CIPHER = "DES/ECB/PKCS5Padding";

    private SecretKey key_;

    /**
     * @param password the key password; with null nothing can be encrypted or decrypted
     */
    public DESCrypt(String password) {
        // With no password key_ stays null, so encrypt returns null and decrypt throws "no key".
        if (password == null) {
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // DESKeySpec takes 8 key bytes, so only the first 8 bytes of the SHA-256 digest are
            // used. The same password always gives the same key, so any instance can read back
            // what another wrote.
            key_ = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Arrays.copyOf(digest, 8)));
        } catch (GeneralSecurityException e) {
            // This leaves the same state as a null password.
            key_ = null;
        }
    }

    /**
     * @return the encrypted value, or null if it cannot be encrypted
     */
    public String encrypt(String value) {
        try {
            // Any failure, including a null value or a missing key, gives null here instead of an
            // exception.
            return Base64Encoder.encode(crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the plain value of an encrypted one
     * @throws GeneralSecurityException if the value was not encrypted with this password
     */
    public String decrypt(String value) throws GeneralSecurityException {
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, Base64Encoder.decode(value)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not an encrypted value", e);
        }
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        if (key_ == null) {
            throw new GeneralSecurityException("no key");
        }
        // Each call gets a new Cipher, so no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key_);
        return cipher.doFinal(data);
    }
}
