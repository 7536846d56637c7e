/*
 * Encrypts and decrypts webhook bodies with AES through JCE. Each constant carries its
 * transformation and IV length and builds the matching parameter spec. Every path ends in doFinal,
 * which creates a new Cipher for the call and wraps security and argument errors in KemException.
 * The Base64 methods decode the key, IV and data first. The encryptBase64 variant without an IV
 * draws a random one and returns it with the cipher text, so the receiver can decrypt.
 */
package kd.isc.kem.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Symmetric encryption of webhook bodies. The code is the JCE transformation; the key length
 * (16, 24 or 32 bytes) picks AES-128, -192 or -256.
 */
public enum KemEncryptType {
    /**
     * CBC takes a 16-byte IV, the AES block size. An IV of any other length makes Cipher.init
     * fail, and that failure is wrapped in KemException.
     */
    AES_CBC("AES/CBC/PKCS5Padding", 16) {
        @Override
        AlgorithmParameterSpec paramSpec(byte[] iv) {
            return new IvParameterSpec(iv);
        }
    },
    /**
     * GCM uses a 12-byte nonce and a 128-bit tag that doFinal appends on encrypt and checks on
     * decrypt. An altered cipher text therefore fails with AEADBadTagException, wrapped in
     * KemException.
     */
    AES_GCM("AES/GCM/NoPadding", 12) {
        @Override
        AlgorithmParameterSpec paramSpec(byte[] iv) {
            return new GCMParameterSpec(128, iv);
        }
    };

    /**
     * One SecureRandom is shared by every constant; SecureRandom allows concurrent use.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String code;
    private final int ivLength;

    KemEncryptType(String code, int ivLength) {
        this.code = code;
        this.ivLength = ivLength;
    }

    abstract AlgorithmParameterSpec paramSpec(byte[] iv);

    public String getCode() {
        return code;
    }

    /**
     * Matches the transformation text in any case. A null code equals no constant and throws.
     */
    public static KemEncryptType getEncryptType(String code) {
        String c = code == null ? null : code.trim();
        return Arrays.stream(values()).filter(it -> it.code.equalsIgnoreCase(c)).findFirst()
                .orElseThrow(() -> new KemException(KemCommonError.CommonError, "encrypt type “" + code + "” is not supported"));
    }

    /**
     * Encrypts the UTF-8 text with a fresh random IV; cipher text and IV come back in Base64.
     */
    public EncryptModel<String, String> encryptBase64(String text, String keyBase64) {
        // The IV length comes from the constant: 16 bytes for CBC and 12 for GCM.
        byte[] iv = new byte[ivLength];
        RANDOM.nextBytes(iv);
        return encryptBase64(text, keyBase64, Base64.getEncoder().encodeToString(iv));
    }

    /**
     * Encrypts the UTF-8 text with the given IV; cipher text and IV come back in Base64.
     */
    public EncryptModel<String, String> encryptBase64(String text, String keyBase64, String ivBase64) {
        byte[] data = encrypt(text.getBytes(StandardCharsets.UTF_8), decodeBase64(keyBase64), decodeBase64(ivBase64)).getEncrypt();
        return new EncryptModel<>(Base64.getEncoder().encodeToString(data), ivBase64);
    }

    public byte[] decryptBase64(String encryptBase64, String keyBase64, String ivBase64) {
        return decrypt(decodeBase64(encryptBase64), decodeBase64(keyBase64), decodeBase64(ivBase64));
    }

    public EncryptModel<byte[], byte[]> encrypt(byte[] data, byte[] key, byte[] iv) {
        return new EncryptModel<>(doFinal(Cipher.ENCRYPT_MODE, data, key, iv), iv);
    }

    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            // Cipher objects are not thread-safe, so each call gets its own.
            Cipher cipher = Cipher.getInstance(code);
            cipher.init(mode, new SecretKeySpec(key, "AES"), paramSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, code + ": " + e.getMessage());
        }
    }

    /**
     * Surrounding whitespace is trimmed before decoding. Null is rejected with a message of its
     * own.
     */
    private static byte[] decodeBase64(String text) {
        if (text == null) {
            throw new KemException(KemCommonError.CommonError, "Base64 text must not be null");
        }
        try {
            return Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, "invalid Base64 text: " + e.getMessage());
        }
    }
}
