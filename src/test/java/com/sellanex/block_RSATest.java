package com.sellanex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class block_RSATest {

    // Whole blocks for every padding, so CFB/CTR get a full 128-byte pad block; the all-FF IV
    // makes the CTR counter wrap to zero.
    @Test
    public void roundTripEachModeAndPadding() {
        block_RSA r = new block_RSA();
        r.generateKeys();
        byte[] iv = new byte[128];
        Arrays.fill(iv, (byte) 0xFF);
        String hiv = Utils.toHEX1(iv);
        for (String m : new String[] {"ECB", "CFB", "CTR"})
            for (String pad : new String[] {"ANSI", "PKCS", "ISO", ""}) {
                byte[] in = new byte[m.equals("ECB") ? 300 : 256];
                new Random(3).nextBytes(in);
                byte[] c = r.encrypt(in, iv, m, pad);
                assertFalse(m + pad, Arrays.equals(in, Arrays.copyOf(c, in.length)));
                assertArrayEquals(m + pad, in, r.decrypt(c, iv, m, pad));
                String h = Utils.toHEX1(in);
                assertEquals(m + pad, h, r.decrypt(r.encrypt(h, hiv, m, pad), hiv, m, pad));
            }
    }

    // A ciphertext block with its top bit set must stay a positive number.
    @Test
    public void blockWithTopBitSetConvertsBack() {
        block_RSA r = new block_RSA();
        byte[] b = new byte[128];
        Arrays.fill(b, (byte) 0xC3);
        assertArrayEquals(b, r.BigIntToBytes(r.BytesToBigInt(b)));
    }
}
