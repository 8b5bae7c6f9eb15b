/*
 * JUnit tests that check TripleDes and CbcMode against the JDK's DESede ciphers, using a fixed
 * 16-byte key and message. They also check how makeKey turns a string into key bytes.
 */
package Kickstart3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherTest {

    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] PLAIN = "sixteen byte msg".getBytes();

    /**
     * Builds the 24-byte key DESede takes by repeating the first 8 bytes as the third part, so the
     * first and third DES keys are equal.
     */
    static byte[] jdkKey() {
        byte[] key = new byte[24];
        System.arraycopy(KEY, 0, key, 0, 16);
        System.arraycopy(KEY, 0, key, 16, 8);
        return key;
    }

    @Test
    public void tripleDesMatchesDesedeAndDecryptsBack() throws Exception {
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(jdkKey(), "DESede"));
        // Only the first 8-byte block is compared, because TripleDes.encrypt fills an 8-byte
        // output here.
        byte[] expected = jdk.doFinal(PLAIN, 0, 8);

        TripleDes cipher = new TripleDes(KEY);
        byte[] encrypted = new byte[8];
        cipher.encrypt(PLAIN, encrypted);
        assertArrayEquals(expected, encrypted);

        byte[] decrypted = new byte[8];
        cipher.decrypt(encrypted, decrypted);
        assertArrayEquals(new String(PLAIN, 0, 8).getBytes(), decrypted);
    }

    @Test
    public void cbcChainsBlocksAsDesedeCbc() throws Exception {
        byte[] iv = "initvect".getBytes();
        Cipher jdk = Cipher.getInstance("DESede/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(jdkKey(), "DESede"), new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(PLAIN);

        CbcMode cbc = new CbcMode(new TripleDes(KEY));
        cbc.setIv(iv);
        byte[] encrypted = new byte[16];
        cbc.encrypt(PLAIN, 0, encrypted, 0);
        // Two block calls must equal one JDK CBC pass over 16 bytes, so the instance has to carry
        // the first ciphertext block into the second call.
        cbc.encrypt(PLAIN, 8, encrypted, 8);
        assertArrayEquals(expected, encrypted);

        // A separate instance set to the same IV does the decryption, starting its chain from the
        // IV again.
        CbcMode back = new CbcMode(new TripleDes(KEY));
        back.setIv(iv);
        byte[] decrypted = new byte[16];
        back.decrypt(encrypted, 0, decrypted, 0);
        back.decrypt(encrypted, 8, decrypted, 8);
        assertArrayEquals(PLAIN, decrypted);
    }

    @Test
    public void makeKeyFoldsLongKeyOntoItsStart() {
        // The 18-byte string is folded to 16 bytes: bytes past 16 are XORed onto the start, so 'X'
        // and 'Y' change key[0] and key[1], and the rest keep their characters.
        byte[] key = new TripleDes(KEY).makeKey("0123456789abcdefXY");
        assertEquals(16, key.length);
        assertEquals((byte) ('0' ^ 'X'), key[0]);
        assertEquals((byte) ('1' ^ 'Y'), key[1]);
        assertEquals((byte) '2', key[2]);
        assertEquals((byte) 'f', key[15]);
    }

    @Test
    public void makeKeyInTestModeSizesAKeyOfNoFixedSizeByItsString() {
        KeyedCipher open = new KeyedCipher(0) {
            public void setKey(byte[] key) {
            }
        };
        // testMode is a static flag, so the finally block resets it even when the assertion fails.
        KSEngine.testMode = true;
        try {
            assertArrayEquals("abc".getBytes(), open.makeKey("abc"));
        } finally {
            KSEngine.testMode = false;
        }
    }
}
