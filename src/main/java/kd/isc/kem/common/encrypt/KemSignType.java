/*
 * Signs webhook requests, chosen by code "0" or "1". sign joins timestamp, nonce and body with
 * newlines and returns the Base64 HMAC-SHA256 of that UTF-8 text under the UTF-8 key. UNSIGN
 * returns empty text. Failures are wrapped in KemException.
 */
package kd.isc.kem.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Signature of webhook requests. HMAC_SHA256 signs "timestamp\nnonce\nbody" with the key and
 * gives the MAC in Base64.
 */
public enum KemSignType {
    /**
     * The null algorithm is what makes sign return "".
     */
    UNSIGN("0", null),
    HMAC_SHA256("1", "HmacSHA256");

    private final String code;
    private final String algorithm;

    KemSignType(String code, String algorithm) {
        this.code = code;
        this.algorithm = algorithm;
    }

    public String getCode() {
        return code;
    }

    public static KemSignType getSignType(String code) {
        String c = code == null ? null : code.trim();
        // The code must match exactly after trimming, so "1" gives HMAC_SHA256, while null or "2"
        // throw.
        return Arrays.stream(values()).filter(it -> it.code.equals(c)).findFirst()
                .orElseThrow(() -> new KemException(KemCommonError.CommonError, "sign type “" + code + "” is not supported"));
    }

    /**
     * The signature of the request; "" for UNSIGN.
     */
    public String sign(String key, String timestamp, String nonce, String body) {
        if (algorithm == null) {
            return "";
        }
        String text = timestamp + "\n" + nonce + "\n" + body;
        try {
            // A new Mac is made for each call, so concurrent signing shares no state.
            Mac mac = Mac.getInstance(algorithm);
            // An empty key makes SecretKeySpec throw IllegalArgumentException, which is caught
            // below.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KemException(e, KemCommonError.CommonError, algorithm + ": " + e.getMessage());
        }
    }
}
