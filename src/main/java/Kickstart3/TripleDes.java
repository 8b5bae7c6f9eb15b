/*
 * Two-key triple DES: a 16-byte key splits into two 8-byte DES keys, encrypt runs cipher1 encrypt,
 * cipher2 decrypt, then cipher1 encrypt, and decrypt undoes those steps in reverse order.
 */
package Kickstart3;

class TripleDes extends BlockCipher {
    private byte[] key1 = new byte[8];
    private byte[] key2 = new byte[8];
    private DesCipher cipher1;
    private DesCipher cipher2;
    byte[] tempBlock1 = new byte[8];
    byte[] tempBlock2 = new byte[8];

    public TripleDes(String key) {
        super(16, 8);
        // Field initializers have already run when super returns, so key1 and key2 exist here; the
        // string goes through makeKey, which folds it into 16 bytes.
        this.setKey(key);
    }

    public TripleDes(byte[] key) {
        super(16, 8);
        this.setKey(key);
    }

    public void setKey(byte[] key) {
        // The key needs at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(key, 0, this.key1, 0, 8);
        System.arraycopy(key, 8, this.key2, 0, 8);
        this.cipher1 = new DesCipher(this.key1);
        this.cipher2 = new DesCipher(this.key2);
    }

    public void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        this.cipher1.encrypt(src, srcOffset, this.tempBlock1, 0);
        this.cipher2.decrypt(this.tempBlock1, 0, this.tempBlock2, 0);
        this.cipher1.encrypt(this.tempBlock2, 0, dst, dstOffset);
    }

    public void decrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        this.cipher1.decrypt(src, srcOffset, this.tempBlock1, 0);
        this.cipher2.encrypt(this.tempBlock1, 0, this.tempBlock2, 0);
        this.cipher1.decrypt(this.tempBlock2, 0, dst, dstOffset);
    }
}
