package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the platform's encrypter factory; its encrypter stores a secret as the lower-case
 * hex SHA-256 of its UTF-8 text, so the same secret always gives the same stored form.
 */
public class EncrypterFactory {

    private static final Encrypter SHA256 = text -> {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    };

    public static Encrypter getEncrypter() {
        return SHA256;
    }
}
