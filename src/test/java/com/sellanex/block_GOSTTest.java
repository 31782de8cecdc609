/*
 * Checks block_GOST through round trips over every mode and padding, and against BouncyCastle's
 * GOST 28147 engine and CBC-MAC. JUnit makes a new instance per test, so each test starts the
 * seeded Random afresh and gets repeatable keys and texts.
 */
package com.sellanex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class block_GOSTTest {

    private final Random rnd = new Random(1);
    /**
     * A 32-byte key, which every test fills before use.
     */
    private final byte[] key = new byte[32], iv = {1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xFF};

    @Test
    public void roundTripEachModeAndPadding() {
        byte[] p = new byte[21];
        rnd.nextBytes(key); rnd.nextBytes(p);
        block_GOST g = new block_GOST();
        g.setKey(key);
        String hiv = Utils.toHEX1(iv);
        for (String m : new String[] {"ECB", "CFB", "CTR"})
            for (String pad : new String[] {"ANSI", "PKCS", "ISO", ""}) {
                // Without padding the text is cut to 16 bytes, two whole 8-byte blocks; with
                // padding, 21 bytes leave a partial block.
                byte[] in = pad.isEmpty() ? Arrays.copyOf(p, 16) : p;
                byte[] c = g.encrypt(in, iv, m, pad);
                // Only the first in.length bytes are compared, since padding makes c longer.
                assertFalse(m + pad, Arrays.equals(in, Arrays.copyOf(c, in.length)));
                assertArrayEquals(m + pad, in, g.decrypt(c, iv, m, pad));
                String h = Utils.toHEX1(in);
                // The string overloads take hex text and a hex IV and must give back the same hex.
                assertEquals(m + pad, h, g.decrypt(g.encrypt(h, hiv, m, pad), hiv, m, pad));
            }
    }

    // BC's default S-box is the one in block_GOST; the IV makes the CTR counter carry.
    @Test
    public void matchesBouncyCastle() {
        byte[] p = new byte[24], ref = new byte[24];
        rnd.nextBytes(key); rnd.nextBytes(p);
        block_GOST g = new block_GOST();
        // This test keys through the hex setter and the others through the byte setter, so both
        // are covered.
        g.setKey(Utils.toHEX1(key));
        GOST28147Engine e = new GOST28147Engine();
        String[] modes = {"ECB", "CFB", "CTR"};
        // CFB with 64-bit feedback and SIC, BouncyCastle's counter mode, are the references for
        // CFB and CTR.
        BlockCipher[] bc = {e, CFBBlockCipher.newInstance(e, 64), SICBlockCipher.newInstance(e)};
        for (int i = 0; i < 3; i++) {
            bc[i].init(true, i == 0 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
            // 24 bytes are three whole blocks, fed one at a time because these block ciphers take
            // no padding.
            for (int j = 0; j < p.length; j += 8) bc[i].processBlock(p, j, ref, j);
            assertArrayEquals(modes[i], ref, g.encrypt(p, iv, modes[i], ""));
        }
    }

    // cbcmac chains every block through the cipher, as BC's CBC-MAC does; a text that the
    // padding can't take gives null, as encrypt does.
    @Test
    public void cbcmacMatchesBouncyCastle() {
        byte[] p = new byte[24], ref = new byte[8];
        rnd.nextBytes(key); rnd.nextBytes(p);
        block_GOST g = new block_GOST();
        g.setKey(key);
        CBCBlockCipherMac mac = new CBCBlockCipherMac(new GOST28147Engine(), 64);
        mac.init(new KeyParameter(key));
        mac.update(p, 0, p.length);
        mac.doFinal(ref, 0);
        assertArrayEquals(ref, g.cbcmac(p, ""));
        assertNull(g.cbcmac(new byte[7], ""));
    }
}
