/*
 * Wraps another BlockCipher in cipher-block chaining: each block is combined with the chaining
 * block iv before or after the inner cipher runs, and iv is then replaced, so blocks must pass
 * through in stream order. The inner cipher holds the key; this class holds only iv and a scratch
 * block.
 */
package Kickstart3;

class CbcMode extends BlockCipher {
    private BlockCipher cipher;
    private byte[] iv;
    private byte[] tempBlock;

    public CbcMode(BlockCipher cipher) {
        super(cipher.keySize(), cipher.blockSize());
        this.cipher = cipher;
        this.iv = new byte[this.blockSize()];
        zeroBlock(this.iv);
        this.tempBlock = new byte[this.blockSize()];
    }

    public void setKey(byte[] key) {
        this.cipher.setKey(key);
    }

    public void setIv(byte[] key) {
        copyBlock(key, this.iv);
    }

    /**
     * Returns the new IV so the caller can pass it to the decrypting side.
     */
    public byte[] setRandomIv() {
        byte[] key = new byte[this.blockSize()];
        randomBlock(key);
        this.setIv(key);
        return key;
    }

    public void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        xorBlock(src, srcOffset, this.iv, 0, this.tempBlock, 0, this.blockSize);
        this.cipher.encrypt(this.tempBlock, 0, dst, dstOffset);
        copyBlock(dst, dstOffset, this.iv, 0, this.blockSize);
    }

    public void decrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        this.cipher.decrypt(src, srcOffset, this.tempBlock, 0);
        xorBlock(this.tempBlock, 0, this.iv, 0, dst, dstOffset, this.blockSize);
        copyBlock(src, srcOffset, this.iv, 0, this.blockSize);
    }
}
