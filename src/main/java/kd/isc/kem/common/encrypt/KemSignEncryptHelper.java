package kd.isc.kem.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Helpers for signing and encryption keys.
 */
public class KemSignEncryptHelper {

    private KemSignEncryptHelper() {
    }

    /**
     * MD5 of the UTF-8 text as lower-case hex.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new KemException(e, KemCommonError.CommonError, "MD5: " + e.getMessage());
        }
    }

    /**
     * A stored secret key back as text: keys are stored as Base64 of their UTF-8 text.
     */
    public static String decode(String key) {
        try {
            return new String(Base64.getDecoder().decode(key.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "invalid secret key: " + e.getMessage());
        }
    }
}
