/*
 * Static byte-array helpers for block-cipher code: XOR of two ranges into a third, range copy,
 * zero fill and random fill. One SecureRandom held by the class serves every randomBlock call.
 */
package Kickstart3;

import java.security.SecureRandom;

abstract class CipherBase {
    private static SecureRandom random = new SecureRandom();

    public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] dst, int dstOff, int len) {
        for (int i = 0; i < len; i++) {
            // dst may be a or b at the same offset, because each byte is read before it is
            // written.
            dst[dstOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
        }
    }

    public static void copyBlock(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static void copyBlock(byte[] src, byte[] dst) {
        copyBlock(src, 0, dst, 0, src.length);
    }

    public static void zeroBlock(byte[] block) {
        for (int i = 0; i < block.length; i++) {
            block[i] = 0;
        }
    }

    public static void randomBlock(byte[] block) {
        random.nextBytes(block);
    }
}
