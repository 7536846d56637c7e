package kd.isc.kem.common.encrypt;

/**
 * The result of an encryption: the cipher text and the IV it was made with.
 */
public class EncryptModel<E, I> {

    private final E encrypt;
    private final I iv;

    public EncryptModel(E encrypt, I iv) {
        this.encrypt = encrypt;
        this.iv = iv;
    }

    public E getEncrypt() {
        return encrypt;
    }

    public I getIv() {
        return iv;
    }
}
