/*
 * Compares hash_crc32's table and direct sums over the default encoding, and its UTF-8 sum, with
 * java.util.zip.CRC32 as lowercase hex without leading zeros, and checks two Utils hex helpers.
 */
package com.sellanex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.zip.CRC32;
import org.junit.Test;

public class hash_crc32Test {

    private static String ref(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return Long.toHexString(c.getValue()); // no leading zeros, like the library
    }

    // Growing prefixes reach every table index and give some sums below 0x10000000.
    @Test
    public void matchesJavaUtilZip() {
        StringBuilder s = new StringBuilder("Привет, мир ü €");
        for (int i = 0; i < 2500; i++) {
            // i * 37 % 95 stays within the 95 printable ASCII characters, and since 37 and 95
            // share no factor, every one of them occurs.
            String t = s.append((char) (32 + i * 37 % 95)).toString();
            assertEquals(ref(t.getBytes()), hash_crc32.crc32_table_sum(t));
            assertEquals(ref(t.getBytes()), hash_crc32.crc32_direct_sum(t));
            assertEquals(ref(t.getBytes(UTF_8)), hash_crc32.getHashOfStr_utf(t));
        }
        assertEquals("0", hash_crc32.getHashOfStr_utf(""));
    }

    @Test
    public void hexHelpers() {
        // An odd-length hex string is read as if a zero led it, with case ignored: "aBc" gives
        // 0x0a and 0xbc.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, Utils.hex2byte("aBc"));
        assertEquals("000abcff", Utils.toHEX1(new byte[] {0, 0x0a, (byte) 0xbc, -1}));
    }
}
