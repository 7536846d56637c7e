package kd.isc.kem.api.encrypt;

/**
 * Webhook encryption service: random strings, the authenticated callback URL of a connection and
 * symmetric encryption by JCE transformation.
 */
public interface KemEncryptionService {

    /**
     * A random string of count letters and digits.
     */
    String getRandomStr(int count);

    /**
     * The signed webhook URL of the connection.
     */
    String getBaseAuthUrl(Long connectLinkId);

    String encryptBase64(String transformation, String keyBase64, String ivBase64, String originalStr);

    byte[] decryptBase64(String transformation, String keyBase64, String ivBase64, String encryptBase64);

    byte[] encrypt(String transformation, byte[] key, byte[] iv, byte[] originalData);

    byte[] decrypt(String transformation, byte[] key, byte[] iv, byte[] encrypt);
}
