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
                byte[] in = pad.isEmpty() ? Arrays.copyOf(p, 16) : p;
                byte[] c = x.encrypt(in, iv, m, pad);
                assertFalse(m + pad, Arrays.equals(in, Arrays.copyOf(c, in.length)));
                assertArrayEquals(m + pad, in, x.decrypt(c, iv, m, pad));
                String h = Utils.toHEX1(in);
                assertEquals(m + pad, h, x.decrypt(x.encrypt(h, hiv, m, pad), hiv, m, pad));
            }
    }
}
