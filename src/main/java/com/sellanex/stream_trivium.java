/*
 * Generates a Trivium keystream and XORs it into data. setKey and setIV turn 20 hex characters
 * (via Utils.hex2byte) or 10 bytes into 80-entry bit arrays. init copies these into the 288-bit
 * state s and runs warm-up rounds, and each encrypt call then draws eight round() outputs per
 * byte. Calls must come in the order setKey, setIV, init, then encrypt. encrypt never resets s, so
 * successive calls continue one keystream, and decrypting means running init again and encrypting
 * the ciphertext.
 */
package com.sellanex;

import java.util.Arrays;

// Потоковый шифр Trivium: 80-битные ключ и IV, состояние 288 бит
public class stream_trivium {

    private int key[];
    private int iv[];


    private int[] s;
    private int[] t;


    public stream_trivium(){
        key = null;
        iv = null;
        s = null;
        t = null;

        key = new int[80];
        iv = new int[80];
        s = new int[288];

        t = new int[3];
    }


    public void setKey(String s){

        // A wrong length only prints to stderr; the key bits set earlier stay in use, and on a new
        // object these are all zeros.
        if (s.length() != 20) {

            System.err.println("setKey(): Invalid key length! Must be 80 bit, not "+s.length()*4); // 1 hex ( 0-f) symbol = 4 bit
        }
        else{

            byte tmp[] = Utils.hex2byte(s);

            this.setKey(tmp);
        }
    }

    public void setKey(byte s[]){

        if (s.length != 10){
            System.err.println("setKey(): Invalid key length! Must be 80 bit, not "+s.length*8); // 1 byte = 8 bit
        }
        else{
            int i = 0;
            int j = 0;
            for(i = 0;i != 10;i++){
                for(j = 0;j != 8;j++){
                    // Bits are stored most significant first: the byte 0x80 at i=0 sets key[0] to
                    // 1 and key[1..7] to 0.
                    key[i*8+7-j] = getIthBit(s[i] & (0xFF), j);
                }
            }
        }
    }

    public void setIV(String s){

        if (s.length() != 20) {

            System.err.println("setIv(): Invalid key length! Must be 80 bit, not "+s.length()*4); // 1 hex ( 0-f) symbol = 4 bit
        }
        else{

            byte tmp[] = Utils.hex2byte(s);

            this.setIV(tmp);
        }
    }

    public void setIV(byte s[]){

        if (s.length != 10){
            System.err.println("setIV(): Invalid key length! Must be 80 bit, not "+s.length*8); // 1 byte = 8 bit
        }
        else{
            int i = 0;
            int j = 0;
            for(i = 0;i != 10;i++){
                for(j = 0;j != 8;j++){
                    iv[i*8+7-j] =  getIthBit(s[i] & (0xFF), j);
                }
            }
        }
    }

    public void init(){
        int i = 0;

        Arrays.fill(s, 0);

        for(i=0;i<80;i++){
            s[i] = key[i];

        }
        for(i=93;i<173;i++){
            s[i] = iv[i-93];
        }
        for(i=285; i<288;i++){
            s[i] = 1;
        }

        // Runs 4*288 = 1152 rounds and discards their outputs before any keystream is used.
        for(i = 0; i != 4*288;i++){
            this.round();
        }
    }

    private int round()
    {
        t[0] = s[65] ^ s[92];
        t[1] = s[161] ^ s[176];
        t[2] = s[242] ^ s[287];

        int z = t[0] ^ t[1] ^ t[2];

        t[0] = t[0] ^ (s[90] & (s[91])) ^ s[170];
        t[1] = t[1] ^ (s[174] & (s[175])) ^ s[263];
        t[2] = t[2] ^ (s[285] & (s[286])) ^ s[68];

        // rotate state
        int i = 0;
        // Each register shifts up one cell and takes feedback from another register at its start:
        // s[0] from t[2], s[93] from t[0] and s[177] from t[1].
        for(i = 92; i > 0; i--)
        {
            s[i] = s[i-1];
        }
        s[0] = t[2];
        for(i = 176; i > 93; i--)
        {
            s[i] = s[i-1];
        }
        s[93] = t[0];
        for(i = 287; i > 177; i--)
        {
            s[i] = s[i-1];
        }
        s[177] = t[1];

        return z;
    }

    private int getIthBit(int k,int i){
        int ret = (k >> i) & 0x01;
        return ret;
    }


    public String encrypt(String s){

        byte[] tmp=Utils.hex2byte(s);
        for(int i = 0; i < tmp.length; i++)
        {
            int k = 0;
            int j = 0;
            for(j = 0; j < 8; j++)
            {
                int l = this.round();

                // The first round's bit lands in bit 7 of k and the eighth round's bit in bit 0.
                k ^= l << (7-j);
            }
            k &= 0xFF;
            tmp[i] ^= k;
        }
        return Utils.toHEX1(tmp);
    }

    public byte[] encrypt(byte[] s){
        // Writes into a new array and leaves the input array untouched. The String version instead
        // XORs its decoded hex in place and re-encodes it with Utils.toHEX1.
        byte[] tmp=new byte[s.length];
        for(int i = 0; i < tmp.length; i++)
        {
            int k = 0;
            int j = 0;
            for(j = 0; j < 8; j++)
            {
                int l = this.round();

                k ^= l << (7-j);
            }
            k &= 0xFF;
            tmp[i] = (byte) (s[i] ^ k);
        }
        return tmp;
    }

}
