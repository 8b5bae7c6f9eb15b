/*
 * Single-DES block cipher built on the JCE. Two DES/ECB ciphers without padding are made from a
 * key's first 8 bytes, one per direction. encrypt and decrypt each transform exactly one 8-byte
 * block at the given offsets, and security exceptions come back as IllegalStateException.
 */
package Kickstart3;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class DesCipher extends BlockCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public DesCipher(byte[] key) {
        super(8, 8);
        this.setKey(key);
    }

    public void setKey(byte[] key) {
        try {
            // Only key[0] to key[7] are used; a key shorter than 8 bytes makes SecretKeySpec throw
            // IllegalArgumentException.
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, 8, "DES");
            this.encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            this.decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        this.run(this.encryptCipher, src, srcOffset, dst, dstOffset);
    }

    public void decrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        this.run(this.decryptCipher, src, srcOffset, dst, dstOffset);
    }

    private void run(Cipher cipher, byte[] src, int srcOffset, byte[] dst, int dstOffset) {
        try {
            // ECB keeps no chaining state between calls, so each block is transformed on its own
            // and the same Cipher serves the next block.
            cipher.doFinal(src, srcOffset, 8, dst, dstOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
