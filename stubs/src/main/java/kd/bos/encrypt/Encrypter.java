package kd.bos.encrypt;

/**
 * Stand-in for the platform's encrypter: encodes a secret into the form it is stored in.
 */
public interface Encrypter {

    String encode(String text);
}
