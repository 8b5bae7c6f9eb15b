/*
 * Stores a key size and turns a string key into key bytes through makeKey, then hands them to the
 * subclass's byte-array setKey.
 */
package Kickstart3;

abstract class KeyedCipher extends CipherBase {
    public int keySize;

    public KeyedCipher(int keySize) {
        this.keySize = keySize;
    }

    public int keySize() {
        return keySize;
    }

    public abstract void setKey(byte[] key);

    public void setKey(String key) {
        byte[] keyBuffer = this.makeKey(key);
        this.setKey(keyBuffer);
    }

    /**
     * The buffer length is keySize, or the string's length when keySize is 0, whichever way
     * KSEngine.testMode is set.
     */
    public byte[] makeKey(String key) {
        byte[] keyBuffer;
        if (!KSEngine.testMode) {
            if (this.keySize == 0) {
                keyBuffer = new byte[key.length()];
                if (KSEngine.testMode) {
                    keyBuffer = new byte[this.keySize];
                }
            } else {
                keyBuffer = new byte[this.keySize];
            }
        } else {
            keyBuffer = new byte[this.keySize == 0 ? key.length() : this.keySize];
        }

        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = 0;
        }

        // fold the characters of the key string into the buffer
        int pos = 0;
        // The low eight bits of each char are XORed into the buffer in a cycle: with keySize 4,
        // "abcdef" gives 'a'^'e', 'b'^'f', 'c', 'd'.
        for (int i = 0; i < key.length(); i++) {
            keyBuffer[pos] ^= (byte) key.charAt(i);
            pos = (pos + 1) % keyBuffer.length;
        }
        return keyBuffer;
    }
}
