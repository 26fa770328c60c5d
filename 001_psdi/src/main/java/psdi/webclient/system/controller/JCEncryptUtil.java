package psdi.webclient.system.controller;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the tokens of secured links (such as attachment links) with a key made from the
 * HTTP session's random salt, so that a link works only in the session that made it; the token
 * is URL-safe Base64.
 */
public class JCEncryptUtil
{
	private SecretKeySpec key;
	private Charset charset;

	public JCEncryptUtil(byte[] salt, String encoding)
	{
		try
		{
			// The key is the first 16 bytes of the salt's SHA-256 digest, so AES-128. The same
			// salt always gives the same key.
			key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(salt), 16), "AES");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		charset = Charset.forName(encoding);
	}

	public String URLSafeEncrypt(String text)
	{
		try
		{
			// A fresh random 12-byte nonce is made on each call, so the same text gives a
			// different token each time.
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			byte[] sealed = c.doFinal(text.getBytes(charset));
			// Token layout is the nonce, then the ciphertext with its 16-byte tag. For example, 5
			// bytes of text make 12+5+16 = 33 bytes, or 44 Base64 characters.
			byte[] token = Arrays.copyOf(nonce, nonce.length + sealed.length);
			System.arraycopy(sealed, 0, token, nonce.length, sealed.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text of a token; when the token was not made with this session's key, that of a token of
	 * no user and no address.
	 */
	public String URLSafeDecrypt(String token)
	{
		try
		{
			byte[] bytes = Base64.getUrlDecoder().decode(token);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
			return new String(c.doFinal(bytes, 12, bytes.length - 12), charset);
		}
		catch (Exception e)
		{
			// Any failure (bad Base64, too short, wrong key, altered bytes) gives this text
			// instead of an exception.
			return "user=\nurl=";
		}
	}
}
