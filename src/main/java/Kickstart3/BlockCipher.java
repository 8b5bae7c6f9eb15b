/*
 * Adds a fixed block size to KeyedCipher's key size; subclasses supply the offset-based encrypt
 * and decrypt, and the two-argument forms call them at offset zero in both arrays.
 */
package Kickstart3;

abstract class BlockCipher extends KeyedCipher {
    public int blockSize;

    public BlockCipher(int keySize, int blockSize) {
        super(keySize);
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return this.blockSize;
    }

    public abstract void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset);

    public abstract void decrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset);

    public void encrypt(byte[] src, byte[] dst) {
        this.encrypt(src, 0, dst, 0);
    }

    public void decrypt(byte[] src, byte[] dst) {
        this.decrypt(src, 0, dst, 0);
    }
}
