// Stand-in for the host platform: AES decryption with this installation's key (derived from the tenant id); text
// encrypted with another installation's key does not decrypt.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;

public class EncrypterFactory {
    private static final Encrypter AES = new Encrypter();

    public static Encrypter getAesEncrypter() {
        return AES;
    }

    public static class Encrypter {
        private SecretKeySpec key() throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("kd.bos.stub:" + RequestContext.get().getTenantId()).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        }

        /** Decrypts Base64 AES text; other text, or text from another key, gives an error. */
        public String decrypt(String encrypted) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, key());
                return new String(c.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
            }
        }
    }
}
