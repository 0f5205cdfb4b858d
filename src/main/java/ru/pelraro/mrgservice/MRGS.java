package ru.pelraro.mrgservice;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.Charset;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The services' helpers: a symmetric cipher for saved files (AES, its key the MD5 of the given
 * key), md5, ids and time.
 */
class MRGS {

    static byte[] encode(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * null for data that does not decrypt with this key.
     */
    static byte[] decode(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The MD5 of any key is 16 bytes, so the cipher always runs as AES-128 whatever the
            // given key's length.
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or cut data usually fails the padding check here; callers get null, not
            // an exception.
            MRGSLog.error("MRGS crypt: " + e.getMessage());
            return null;
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("utf-8")));
            // %032x keeps leading zeros, so a digest starting with byte 0x0f gives "0f..." and
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Seconds since 1970.
     */
    static long timeUnix() {
        // Truncates toward zero: 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
