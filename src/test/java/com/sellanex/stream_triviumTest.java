/*
 * Tests for stream_trivium showing that calling init again restarts the keystream so a second
 * encryption undoes the first, that string key and IV setters match their hex2byte byte forms, and
 * that a one-byte change to key or IV alters the ciphertext.
 */
package com.sellanex;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class stream_triviumTest {

    /**
     * Builds a fresh cipher each call, in setKey, setIV, init order, so output starts at the
     * keystream's first byte.
     */
    private static byte[] enc(byte[] key, byte[] iv, byte[] p) {
        stream_trivium t = new stream_trivium();
        t.setKey(key);
        t.setIV(iv);
        t.init();
        return t.encrypt(p);
    }

    @Test
    public void encryptAgainAfterInitGivesPlainText() {
        stream_trivium t = new stream_trivium();
        t.setKey("0123456789abcdef0123");
        t.setIV("fedcba98765432100000");
        t.init();
        byte[] p = Utils.StringToBytes_utf("Trivium round trip"), c = t.encrypt(p);
        String hc = t.encrypt("00ff10"); // the keystream continues
        assertFalse(Arrays.equals(p, c));
        assertArrayEquals(c, enc(Utils.hex2byte("0123456789abcdef0123"),
                Utils.hex2byte("fedcba98765432100000"), p));
        // Rewinds the keystream, so encrypting c reapplies the same stream and gives back p, and
        // hc lines up with the bytes after it.
        t.init();
        assertArrayEquals(p, t.encrypt(c));
        assertEquals("00ff10", t.encrypt(hc));
    }

    @Test
    public void keyAndIvChangeKeystream() {
        // Zero key and IV give the baseline; each later call changes only byte 9.
        byte[] key = new byte[10], iv = new byte[10], p = new byte[16], c = enc(key, iv, p);
        key[9] = 1;
        assertFalse(Arrays.equals(c, enc(key, iv, p)));
        key[9] = 0;
        iv[9] = 1;
        assertFalse(Arrays.equals(c, enc(key, iv, p)));
    }
}
