/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, passing ciphertext as Base64
 * of the UTF-8 bytes. Both directions build the same key from the fixed seed, so aesDecrypt
 * reverses aesEncrypt. Null and empty text are returned unchanged, and crypto failures become
 * KDBizException.
 */
package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * AES encryption of the values the product stores encrypted (such as data source credentials), as
 * Base64 text.
 */
public final class EncryptUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String KEY_SEED = "kd.epm.eb.common.utils.EncryptUtils";

    private EncryptUtils() {
    }

    public static String aesEncrypt(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String aesDecrypt(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes of the SHA-256 digest of the seed form a 128-bit AES key, recomputed
        // on each call.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
    }
}
