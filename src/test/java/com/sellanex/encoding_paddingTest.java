/*
 * Adds and removes the ANSI X.923, PKCS#7 and ISO 10126 paddings of encoding_padding, both for a
 * partial 8-byte block and for a whole 128-byte block.
 */
package com.sellanex;

import static com.sellanex.encoding_padding.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class encoding_paddingTest {

    @Test
    public void partialBlock() {
        // Three bytes in an 8-byte block need five pad bytes, so the last byte is 5 in every
        // scheme. X.923 fills with zeros, PKCS#7 repeats the count, and ISO 10126 leaves the
        // filler unchecked apart from the count.
        byte[] in = {1, 2, 3}, a = add_ansix923padding(in, 8), p = add_pkcs7padding(in, 8),
                i = add_iso10126padding(in, 8);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 5}, a);
        assertArrayEquals(new byte[] {1, 2, 3, 5, 5, 5, 5, 5}, p);
        assertEquals(8, i.length);
        assertEquals(5, i[7]);
        assertArrayEquals(in, Arrays.copyOf(i, 3));
        assertArrayEquals(in, remove_ansix923padding(a, 8));
        assertArrayEquals(in, remove_pkcs7padding(p, 8));
        assertArrayEquals(in, remove_iso10126padding(i, 8));
    }

    // A whole block gets a full pad block; with RSA's 128-byte block the pad byte is 0x80.
    @Test
    public void wholeBlockOf128() {
        byte[] in = new byte[128], a = add_ansix923padding(in, 128), p = add_pkcs7padding(in, 128),
                i = add_iso10126padding(in, 128);
        for (byte[] o : new byte[][] {a, p, i}) {
            assertEquals(256, o.length);
            assertEquals((byte) 0x80, o[255]);
        }
        // The count 128 is stored as the byte 0x80. ISO 10126's filler is checked only as not all
        // zero.
        assertArrayEquals(new byte[255], Arrays.copyOf(a, 255));
        assertEquals((byte) 0x80, p[128]);
        assertFalse(Arrays.equals(new byte[127], Arrays.copyOfRange(i, 128, 255)));
        assertArrayEquals(in, remove_ansix923padding(a, 128));
        assertArrayEquals(in, remove_pkcs7padding(p, 128));
        assertArrayEquals(in, remove_iso10126padding(i, 128));
    }
}
