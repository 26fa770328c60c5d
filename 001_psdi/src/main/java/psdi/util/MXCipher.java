/*
 * Builds the cipher transformation, the key spec and the initial-vector spec once, in the
 * constructor. Each encData or decData call then creates a fresh Cipher from them and runs one
 * doFinal. Strings go in and come out as UTF-8, and any JCE failure is wrapped in an
 * MXSystemException with the key cryptoerror.
 */
package psdi.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored values (crypto attributes, encrypted properties) with a
 * symmetric cipher. The algorithm, mode and padding default to DESede, CBC and PKCS5Padding;
 * the key and the initial vector are taken from the bytes of the key and spec strings.
 */
public class MXCipher
{
    private String transformation;
    private SecretKeySpec key;
    private IvParameterSpec iv;

    public MXCipher(String key, String spec) throws MXException
    {
        this(null, null, null, key, spec, null, null);
    }

    public MXCipher(String algorithm, String mode, String padding, String key, String spec, String modulus,
        String provider) throws MXException
    {
        String alg = isEmpty(algorithm) ? "DESede" : algorithm;
        transformation = alg + "/" + (isEmpty(mode) ? "CBC" : mode) + "/" + (isEmpty(padding) ? "PKCS5Padding" : padding);
        // The UTF-8 key bytes are cut or zero-padded to the algorithm's length: 24 for DESede, 8
        // for DES and 16 otherwise. For example, a 10-byte key under DESede gets 14 zero bytes
        // appended.
        int keyLen = alg.equalsIgnoreCase("DESede") ? 24 : alg.equalsIgnoreCase("DES") ? 8 : 16;
        // The IV is 8 bytes for any algorithm name starting with DES and 16 bytes otherwise. When
        // no spec is given, the IV is taken from the key string.
        int ivLen = alg.toUpperCase().startsWith("DES") ? 8 : 16;
        if (isEmpty(key))
            throw new MXSystemException("system", "cryptokeynotset");
        this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), keyLen), alg);
        this.iv = new IvParameterSpec(Arrays.copyOf((isEmpty(spec) ? key : spec).getBytes(StandardCharsets.UTF_8), ivLen));
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private byte[] run(int mode, byte[] data) throws MXException
    {
        try
        {
            Cipher c = Cipher.getInstance(transformation);
            // ECB mode takes no IV, so the IV is passed only for other modes.
            if (transformation.contains("/ECB/"))
                c.init(mode, key);
            else
                c.init(mode, key, iv);
            return c.doFinal(data);
        }
        catch (Exception e)
        {
            throw new MXSystemException("system", "cryptoerror", e);
        }
    }

    public byte[] encData(String data) throws MXException
    {
        return run(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8));
    }

    public String decData(byte[] data) throws MXException
    {
        return new String(run(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
    }
}
