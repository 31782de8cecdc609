package com.sellanex;

import static org.junit.Assert.*;

import org.junit.Test;

public class registrTest {

    @Test
    public void moveShiftsAndAppendsNewByte() {
        byte[] init = new byte[144];
        init[0] = (byte) 0x81;
        init[1] = 0x01;
        init[72] = 0x10;
        registr r = new registr(init);
        r.move(2);
        byte[] exp = new byte[144];
        exp[70] = 0x10;
        // step 1: 0x81 ^ 0x03 ^ 0x10 = 0x92; top bit of 0x81 set, ^ 0xE7 -> 0x75
        exp[142] = 0x75;
        // step 2: 0x01 ^ 0x03 ^ 0x00 = 0x02; top bit clear
        exp[143] = 0x02;
        assertArrayEquals(exp, r.getReg());
    }

    @Test
    public void getRegReturnsACopy() {
        registr r = new registr(new byte[] {5});
        r.getReg()[0] = 9;
        assertEquals(5, r.getReg()[0]);
    }
}
