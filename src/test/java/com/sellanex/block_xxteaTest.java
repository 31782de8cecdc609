/*
 * Round-trips block_xxtea over every mode and padding, and checks cbcmac against a chain built
 * from its own ECB encryption. It also checks that keys of the wrong length make both constructors
 * and both setKey overloads throw IllegalArgumentException.
 */
package com.sellanex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class block_xxteaTest {

    @Test
    public void roundTripEachModeAndPadding() {
        Random rnd = new Random(2);
        byte[] key = new byte[16], p = new byte[21], iv = {1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xFF};
        rnd.nextBytes(key); rnd.nextBytes(p);
        block_xxtea x = new block_xxtea();
        x.setKey(Utils.toHEX1(key));
        String hiv = Utils.toHEX1(iv);
        for (String m : new String[] {"ECB", "CFB", "CTR"})
            for (String pad : new String[] {"ANSI", "PKCS", "ISO", ""}) {
                // Without padding the text is cut to 16 bytes, two whole blocks; 21 bytes leave a
                // partial block for the paddings.
                byte[] in = pad.isEmpty() ? Arrays.copyOf(p, 16) : p;
                byte[] c = x.encrypt(in, iv, m, pad);
                assertFalse(m + pad, Arrays.equals(in, Arrays.copyOf(c, in.length)));
                assertArrayEquals(m + pad, in, x.decrypt(c, iv, m, pad));
                String h = Utils.toHEX1(in);
                assertEquals(m + pad, h, x.decrypt(x.encrypt(h, hiv, m, pad), hiv, m, pad));
            }
    }

    // The tag is the last block of the CBC chain: E(E(p1) ^ p2).
    @Test
    public void cbcmacChainsEveryBlock() {
        byte[] key = new byte[16], p = new byte[16];
        new Random(4).nextBytes(key); new Random(5).nextBytes(p);
        block_xxtea x = new block_xxtea(8, key);
        // ECB with no padding on exactly one 8-byte block gives the bare block encryption of p's
        // first half, with a null IV passed.
        byte[] t = x.encrypt(Arrays.copyOf(p, 8), null, "ECB", "");
        for (int i = 0; i < 8; i++) t[i] ^= p[8 + i];
        assertArrayEquals(x.encrypt(t, null, "ECB", ""), x.cbcmac(p, ""));
        assertNull(x.cbcmac(new byte[7], ""));
    }

    // A key of the wrong length is refused, not replaced by the zero key.
    @Test
    public void wrongKeyLengthIsRefused() {
        // Fifteen and seventeen bytes, and the hex strings of one and two bytes, all differ from
        // the 16-byte key length.
        for (Runnable r : new Runnable[] {() -> new block_xxtea(8, new byte[15]), () -> new block_xxtea(8, "00"),
                () -> new block_xxtea().setKey(new byte[17]), () -> new block_xxtea().setKey("0011")})
            try {
                r.run();
                // fail() throws an AssertionError, which the catch does not take, so a call that
                // returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
    }
}
