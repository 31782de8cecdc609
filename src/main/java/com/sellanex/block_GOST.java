/*
 * Implements the GOST 28147-89 64-bit block cipher with a 256-bit key and runs it in ECB, CFB, CTR
 * and CBC modes over byte arrays, or over strings converted through Utils.hex2byte and
 * Utils.toHEX1. setKey turns 32 key bytes into eight little-endian 32-bit subkeys. The per-block
 * encrypt and decrypt methods set the shared forEncryption flag and then call GOST28147Func, which
 * picks the subkey order from that flag and applies 32 rounds of GOST28147_mainStep. The mode
 * methods add or strip padding through encoding_padding, split the data into 8-byte blocks and
 * chain them. The public encrypt and decrypt choose ECB, CFB or CTR by name, while CBC is used
 * only by cbcmac; invalid mode arguments are printed to standard error and yield null.
 */
package com.sellanex;

public class block_GOST {

    /**
     * Direction flag shared between the block methods and GOST28147Func. encrypt and decrypt set
     * it immediately before each call, and generateWorkingKey also overwrites it, so its value
     * only matters right after one of the block methods sets it.
     */
    private boolean forEncryption;
    /**
     * Cipher block of 8 bytes (64 bits); every mode splits its data into 8-byte blocks, and CFB
     * and CTR reject an IV of any other length.
     */
    private final int BLOCK_SIZE = 8;
    /**
     * Eight 32-bit subkeys. encryptKey and decryptKey are built from the same key bytes by the
     * same code, so they hold the same words, and direction is decided only by the round order in
     * GOST28147Func.
     */
    private int[] encryptKey =null;
    private int[] decryptKey = null;
    /**
     * 32-byte key installed by the constructor and by setKey with an empty string.
     */
    private byte[] defaultKey = new byte[] {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    // substitution table: eight consecutive 16-entry S-boxes
    private byte[] sBox = new byte[] {4, 10, 9, 2, 13, 8, 0, 14, 6, 11, 1, 12, 7, 15, 5, 3, 14, 11, 4, 12, 6,
            13, 15, 10, 2, 3, 8, 1, 0, 7, 5, 9, 5, 8, 1, 13, 10, 3, 4, 2,
            14, 15, 12, 7, 6, 0, 9, 11, 7, 13, 10, 1, 0, 8, 9, 15,
            14, 4, 6, 12, 11, 2, 5, 3, 6, 12, 7, 1, 5, 15, 13, 8, 4, 10, 9, 14, 0, 3, 11, 2,
            4, 11, 10, 0, 7, 2, 1, 13, 3, 6, 8, 5, 9, 12, 15, 14,
            13, 11, 4, 1, 3, 15, 5, 9, 0, 10, 14, 7,
            6, 8, 2, 12, 1, 15, 13, 0, 5, 7, 10, 4, 9, 2, 3, 14, 6, 11, 8, 12};

    public block_GOST()
    {
            // Installing a key here means the working keys are set before any block is processed,
            // even if setKey is never called.
            setKey(defaultKey);
    }

    public void setKey(byte[] userKey)
    {
            // The length is checked before either working key is replaced, so a rejected key
            // leaves the previous keys in force. Example: a 16-byte key is reported as 128 bit in
            // the message.
            if (userKey.length != 32) {
                    throw new IllegalArgumentException("setKey(): Invalid key length! Must be 256 bit, not " + String.valueOf(userKey.length*8));
            }
            encryptKey=generateWorkingKey(true, userKey);
            decryptKey=generateWorkingKey(false, userKey);
    }

    public void setKey(String userKey)
    {
            // An empty string selects defaultKey; any other string is decoded by Utils.hex2byte
            // and must yield exactly 32 bytes, or the byte-array overload throws
            // IllegalArgumentException.
            if ("".equals(userKey)) {
                setKey(defaultKey);
            } else {
                setKey(Utils.hex2byte(userKey));
            }
    }

    /**
     * Processes one 8-byte block read from in at inOff and written to out at outOff, and returns
     * the number of bytes written.
     */
    private int encrypt(byte[] in, int inOff, byte[] out, int outOff)
    {
            if (encryptKey == null || decryptKey == null) {
                    System.err.println("GOST28147 engine not initialised");
            }

            if (in.length != BLOCK_SIZE) {
            }

            if (out.length != BLOCK_SIZE) {
            }

            // The flag must be set before GOST28147Func runs, because it reads the flag to choose
            // the subkey order.
            forEncryption = true;
            GOST28147Func(encryptKey, in, inOff, out, outOff);

            return BLOCK_SIZE;
    }

    /**
     * Encrypts the first eight bytes of in into a new array and leaves in unchanged.
     */
    private byte[] encrypt(byte[] in)
    {
            byte[] tmp = new byte[BLOCK_SIZE];
            encrypt(in, 0, tmp, 0);
            return tmp;
    }

    /**
     * Inverse of the block encrypt: it uses the same subkey words, with the reversed order
     * selected by clearing forEncryption.
     */
    private int decrypt(byte[] in, int inOff, byte[] out, int outOff)
    {
            if (encryptKey == null || decryptKey == null) {
                    System.err.println("GOST28147 engine not initialised");
            }

            if (in.length != BLOCK_SIZE) {

            }

            if (out.length != BLOCK_SIZE) {

            }

            forEncryption = false;
            GOST28147Func(decryptKey, in, inOff, out, outOff);
            return BLOCK_SIZE;
    }

    private byte[] decrypt(byte[] in)
    {
            byte[] tmp = new byte[BLOCK_SIZE];
            decrypt(in, 0, tmp, 0);
            return tmp;
    }

    public void reset()
    {
    }

    /**
     * Splits the 32 key bytes into eight words, with word i taken little-endian from bytes 4i to
     * 4i+3. The forEncryption argument only updates the field; the returned array does not depend
     * on it.
     */
    private int[] generateWorkingKey(boolean forEncryption, byte[] userKey)
    {
            this.forEncryption = forEncryption;

            if (userKey.length != 32) {
                    throw new IllegalArgumentException("Key length invalid. Key needs to be 32 byte - 256 bit!!!");
            }

            int[] key = new int[8];
            for (int i = 0; i != 8; i++) {
                    key[i] = bytesToint(userKey, i * 4);
            }

            return key;
    }

    //
    // GOST 28147 round function
    //
    private int GOST28147_mainStep(int n1, int key)
    {
            // Nibble i of the sum indexes S-box i at offset 16*i, and the lookup is shifted back
            // to nibble position i before the rotate. The & 0xF mask after the arithmetic shift
            // discards sign-extended bits, so a negative sum still gives indices 0 to 15 within
            // each box.
            int	cm = (key + n1);                        // CM1 - add key modulo 2**32
            int	om = (sBox[0 + (cm >> (0 * 4) & 0xF)]) << (0 * 4);          // S1
            om += (sBox[16 + (cm >> (1 * 4) & 0xF)]) << (1 * 4);          // S2
            om += (sBox[32 + (cm >> (2 * 4) & 0xF)]) << (2 * 4);          // S3
            om += (sBox[48 + (cm >> (3 * 4) & 0xF)]) << (3 * 4);          // S4
            om += (sBox[64 + (cm >> (4 * 4) & 0xF)]) << (4 * 4);          // S5
            om += (sBox[80 + (cm >> (5 * 4) & 0xF)]) << (5 * 4);          // S6
            om += (sBox[96 + (cm >> (6 * 4) & 0xF)]) << (6 * 4);          // S7
            om += (sBox[112 + (cm >> (7 * 4) & 0xF)]) << (7 * 4);          // S8

            return om << 11 | om >>> (32 - 11);       // rotate left by 11
    }

    private void GOST28147Func(int[] workingKey, byte[] in, int inOff, byte[] out, int outOff)
    {
            // N1 is read from the first four input bytes and N2 from the next four, both
            // little-endian. Each round sets N1 to N2 XOR f(N1, subkey) and moves the old N1 into
            // N2.
            int N1, N2,tmp;
            N1 = bytesToint(in, inOff);
            N2 = bytesToint(in, inOff + 4);

            // Encryption uses subkeys K0 to K7 three times and then K7 down to K1, which makes 31
            // rounds; the 32nd round below uses K0 and completes the reversed pass.
            if (forEncryption) {
                    for (int k = 0; k < 3; k++)  // 1-24 steps
                {
                            for (int j = 0; j < 8; j++) {
                                    tmp = N1;
                                    N1 = N2 ^ GOST28147_mainStep(N1, workingKey[j]); // CM2
                                    N2 = tmp;
                            }
                    }
                    for (int j = 7; j > 0; j--)    // 25-31 steps
                {
                            tmp = N1;
                            N1 = N2 ^ GOST28147_mainStep(N1, workingKey[j]);     // CM2
                            N2 = tmp;
                    }
            } else {
                    // Decryption runs the mirror order: K0 to K7 once, then K7 to K0 three times.
                    // The break stops before the last K0 so that the final step supplies it, again
                    // giving 8 + 8 + 8 + 7 = 31 rounds before step 32.
                    for (int j = 0; j < 8; j++) {
                            tmp = N1;
                            N1 = N2 ^ GOST28147_mainStep(N1, workingKey[j]); // CM2
                            N2 = tmp;
                    }
                    for (int k = 0; k < 3; k++) {
                            for (int j = 7; j >= 0; j--) {
                                    if (k == 2 && j == 0) {
                                            break;
                                    }

                                    tmp = N1;
                                    N1 = N2 ^ GOST28147_mainStep(N1, workingKey[j]); // CM2
                                    N2 = tmp;
                            }
                    }
            }

            // The last round updates N2 without swapping the halves. Because of this, running the
            // reversed subkey order on a ciphertext exactly undoes encryption.
            N2 = N2 ^ GOST28147_mainStep(N1, workingKey[0]);	// 32 step

            // The halves are written back in the same little-endian layout they were read in, N1
            // first.
            intTobytes(N1, out, outOff);
            intTobytes(N2, out, outOff + 4);
    }

    private int bytesToint(byte[] in, int inOff)
    {
            // Each byte is masked after shifting because Java sign-extends bytes; without the
            // masks a byte such as 0x80 would set all the higher bits. Example: bytes 01 02 03 04
            // give 0x04030201.
            return ((in[inOff + 3] << 24) & 0xff000000) 		+ ((in[inOff + 2] << 16) & 0xff0000) 	+
                    ((in[inOff + 1] << 8) & 0xff00) 			+ (in[inOff] & 0xff);
    }

    private void intTobytes(int num, byte[] out, int outOff)
    {
            // Inverse of bytesToint: the low byte goes to outOff and the high byte to outOff+3.
            out[outOff + 3] = (byte)(num >>> 24);
            out[outOff + 2] = (byte)(num >>> 16);
            out[outOff + 1] = (byte)(num >>> 8);
            out[outOff] = (byte)num;
    }

    /**
     * After applying the named padding, each 8-byte block is encrypted independently with the same
     * key, so identical plaintext blocks give identical ciphertext blocks.
     */
    private byte[] encrypt_ecb(byte[] hplain, String padding)
    {
        byte[] plain,round_plain,round_result;

        byte[] result=null;

        if (padding.compareTo("ANSI")==0) plain=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) plain=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) plain=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            // Without padding the input must already be whole blocks: 16 bytes gives two rounds,
            // while 12 bytes prints an error and returns null.
            if (hplain.length % BLOCK_SIZE!=0) {
                System.err.println("encrypt_ecb(): Incorrect plain text length. Use padding.");
                return result;
            }
            plain=hplain;
        }
        else
        {
            System.err.println("encrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            return result;
        }

        int rounds=plain.length/BLOCK_SIZE;

        round_plain=new byte[BLOCK_SIZE];
        result=new byte[plain.length];

        for (int i=0;i<rounds;i++)
        {
            // round_plain is reused for every block, and encrypt returns a fresh array each time,
            // so result is filled by copying.
            for (int j=0;j<BLOCK_SIZE;j++) round_plain[j]=plain[i*BLOCK_SIZE+j];
            round_result=encrypt(round_plain);
            for (int j=0;j<BLOCK_SIZE;j++) result[i*BLOCK_SIZE+j]=round_result[j];
        }

        return result;
    }

    private String encrypt_ecb(String hplain, String padding)
    {
        // Decodes the input string, runs the byte-array version and encodes its result.
        return Utils.toHEX1(encrypt_ecb(Utils.hex2byte(hplain),padding));
    }





    /**
     * Every whole block is decrypted first and padding is stripped only afterwards, because the
     * padding sits at the end of the last decrypted block.
     */
    private byte[] decrypt_ecb(byte[] hplain, String padding)
    {
        byte[] plain,round_plain,round_result;

        plain=new byte[hplain.length];

        // rounds is rounded down, so trailing bytes that do not fill a block stay zero in plain;
        // the empty-padding branch then rejects such input.
        int rounds=hplain.length/BLOCK_SIZE;

        round_plain=new byte[BLOCK_SIZE];

        for (int i=0;i<rounds;i++)
        {
            for (int j=0;j<BLOCK_SIZE;j++) round_plain[j]=hplain[i*BLOCK_SIZE+j];
            round_result=decrypt(round_plain);
            for (int j=0;j<BLOCK_SIZE;j++) plain[i*BLOCK_SIZE+j]=round_result[j];
        }

        byte[] result;

        if (padding.compareTo("ANSI")==0) result=encoding_padding.remove_ansix923padding(plain,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) result=encoding_padding.remove_pkcs7padding(plain,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) result=encoding_padding.remove_iso10126padding(plain,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0)
            {
                System.err.println("decrypt_ecb(): Incorrect plain text length. Use padding.");
                result=null;
            }
            else result=plain;
        }
        else
        {
            System.err.println("decrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            result=null;
        }

        return result;
    }


    private String decrypt_ecb(String hplain, String padding)
    {
        return Utils.toHEX1(decrypt_ecb(Utils.hex2byte(hplain),padding));
    }





    /**
     * CFB encryption: each keystream block is the encryption of the previous ciphertext block,
     * starting with the IV. The plaintext block is XORed in, and the result becomes both the
     * output and the next feedback.
     */
    private byte[] encrypt_cfb(byte[] hplain, byte[] iv, String padding)
    {
        byte[] result=null;

        // CFB needs exactly one block of IV, eight bytes.
        if (iv.length != BLOCK_SIZE) {
            System.err.println("encrypt_cfb(): Incorrect iv length - must be 128 bit (now is "+ String.valueOf(iv.length*8)+").");
            return result;
        }

        byte[] c0,c1,plain;

        if (padding.compareTo("ANSI")==0) plain=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) plain=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) plain=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0) {
                System.err.println("encrypt_cfb(): Incorrect plain text length. Use padding.");
                return result;
            }
            plain=hplain;
        }
        else
        {
            System.err.println("encrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            return result;
        }

        int rounds=plain.length/BLOCK_SIZE;

        c0=new byte[BLOCK_SIZE];
        result=new byte[plain.length];

        for (int i=0;i<BLOCK_SIZE;i++) c0[i]=iv[i];

        for (int i=0;i<rounds;i++)
        {
            c1=encrypt(c0);
            for (int j=0;j<BLOCK_SIZE;j++)
            {
                c1[j]^=plain[i*BLOCK_SIZE+j];
                c0[j]=c1[j];
                result[i*BLOCK_SIZE+j]=c1[j];
            }
        }

        return result;
    }

    private String encrypt_cfb(String hplain, String iv, String padding)
    {
        return Utils.toHEX1(encrypt_cfb(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
    }







    /**
     * CFB decryption also calls the forward block encrypt, because the keystream is the encryption
     * of the feedback. Here the feedback is the received ciphertext block.
     */
    private byte[] decrypt_cfb(byte[] hplain, byte[] iv, String padding)
    {
        byte[] c0,c1,result;

        if (iv.length != BLOCK_SIZE) {
            System.err.println("decrypt_cfb(): Incorrect iv length - must be 128 bit (now is "+ String.valueOf(iv.length*8)+").");
            return null;
        }

        result=new byte[hplain.length];

        int rounds=hplain.length/BLOCK_SIZE;

        c0=new byte[BLOCK_SIZE];

        for ( int i=0;i<BLOCK_SIZE;i++) c0[i]=iv[i];
        for (int i=0;i<rounds;i++)
        {
            c1=encrypt(c0);
            for ( int j=0;j<BLOCK_SIZE;j++)
            {
                result[i*BLOCK_SIZE+j]=(byte)(c1[j]^hplain[i*BLOCK_SIZE+j]);
                // Feedback must be the ciphertext block before the XOR, matching what encryption
                // fed back; using the decrypted output would desynchronise every later block.
                c0[j]=hplain[i*BLOCK_SIZE+j];
            }
        }

        // Padding is removed only after the whole stream is decrypted.
        if (padding.compareTo("ANSI")==0) result=encoding_padding.remove_ansix923padding(result,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) result=encoding_padding.remove_pkcs7padding(result,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) result=encoding_padding.remove_iso10126padding(result,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0) {
                System.err.println("decrypt_cfb(): Incorrect plain text length. Use padding.");
                result=null;
            }
        }
        else
        {
            System.err.println("decrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            result=null;
        }

        return result;
    }

    private String decrypt_cfb(String hplain, String iv, String padding)
    {
        return Utils.toHEX1(decrypt_cfb(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
    }





    /**
     * CTR encryption: the counter starts as a copy of the IV, and each block XORs the encryption
     * of the counter into the plaintext before the counter is incremented. The caller's IV array
     * is not modified.
     */
    private byte[] encrypt_ctr(byte[] hplain, byte[] iv, String padding)
    {
        byte[] result=null;

        if (iv.length != BLOCK_SIZE) {
            System.err.println("encrypt_ctr(): Incorrect iv length - must be 128 bit (now is "+ String.valueOf(iv.length*8)+").");
            return result;
        }

        byte[] c0,c1,plain;

        if (padding.compareTo("ANSI")==0) plain=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) plain=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) plain=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0)
            {
                System.err.println("encrypt_ctr(): Incorrect plain text length. Use padding.");
                return result;
            }
            plain=hplain;
        }
        else
        {
            System.err.println("encrypt_ctr(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            return result;
        }

        int rounds=plain.length/BLOCK_SIZE;

        c0=new byte[BLOCK_SIZE];

        for ( int i=0;i<BLOCK_SIZE;i++) c0[i]=iv[i];

        result=new byte[plain.length];

        for ( int i=0;i<rounds;i++)
        {
            c1=encrypt(c0);
            for ( int j=0;j< BLOCK_SIZE;j++)
                result[i* BLOCK_SIZE +j]=(byte)((plain[i* BLOCK_SIZE +j]^c1[j])&0xff);
            // increment the big-endian counter with carry
            int j=BLOCK_SIZE;
            // Example: counter bytes ending 00 FF become 01 00. The last byte wraps to zero, so
            // the loop continues and increments the byte before it. An all-FF counter wraps to all
            // zero and stops at index 0.
            do {
                j--;
                c0[j]++;
            } while (c0[j]==0 && j>0);
        }

        return result;
    }

    private String encrypt_ctr(String hplain, String iv, String padding)
    {
        return Utils.toHEX1(encrypt_ctr(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
    }







    /**
     * CTR decryption is the same keystream XOR as encryption with the same IV; the only difference
     * is that padding is removed afterwards.
     */
    private byte[] decrypt_ctr(byte[] hplain, byte[] iv, String padding)
    {
        byte[] result;

        result=new byte[hplain.length];

        if (iv.length != BLOCK_SIZE)
        {
            System.err.println("decrypt_ctr(): Incorrect iv length - must be 128 bit (now is "+String.valueOf(iv.length*8)+").");
            return null;
        }

        int rounds=hplain.length/BLOCK_SIZE;

        byte[] c0=new byte[BLOCK_SIZE];

        for (int i=0;i<BLOCK_SIZE;i++) c0[i]=iv[i];

        byte[] c1;

        for (int i=0;i<rounds;i++)
        {
            c1=encrypt(c0);
            for (int j=0;j<BLOCK_SIZE;j++)
                result[i*BLOCK_SIZE+j]=(byte)((hplain[i*BLOCK_SIZE+j]^c1[j])&0xff);
            // increment the big-endian counter with carry
            int j=BLOCK_SIZE;
            do {
                j--;
                c0[j]++;
            } while (c0[j]==0 && j>0);
        }

        if (padding.compareTo("ANSI")==0) result=encoding_padding.remove_ansix923padding(result,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) result=encoding_padding.remove_pkcs7padding(result,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) result=encoding_padding.remove_iso10126padding(result,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0) {
                System.err.println("decrypt_ctr(): Incorrect plain text length. Use padding.");
                result=null;
            }
        }
        else
        {
            System.err.println("decrypt_ctr(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            result=null;
        }

        return result;
    }

    private String decrypt_ctr(String hplain, String iv, String padding)
    {
        return Utils.toHEX1(decrypt_ctr(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
    }






    /**
     * Mode names are matched exactly and case-sensitively, and any other name prints a message and
     * falls back to CFB. The iv argument is ignored for ECB.
     */
    public String encrypt(String hplain, String iv, String mode, String padding)
    {
        String result = new String();

        if (mode.compareTo("ECB")==0) {result=encrypt_ecb(hplain,padding);}
        else if (mode.compareTo("CFB")==0) {result=encrypt_cfb(hplain,iv,padding);}
        else if (mode.compareTo("CTR")==0) {result=encrypt_ctr(hplain,iv,padding);}
        else
        {
            System.err.println("encrypt(): Unknown mode "+ mode +". Using CFB by default.");
            result=encrypt_cfb(hplain,iv,padding);
        }

        return result;
    }

    /**
     * Byte-array counterpart with the same mode selection and fallback; a null result means the
     * chosen mode rejected its arguments.
     */
    public byte[] encrypt(byte[] hplain, byte[] iv, String mode, String padding)
    {
        byte[] result;

        if (mode.compareTo("ECB")==0) {result=encrypt_ecb(hplain,padding);}
        else if (mode.compareTo("CFB")==0) {result=encrypt_cfb(hplain,iv,padding);}
        else if (mode.compareTo("CTR")==0) {result=encrypt_ctr(hplain,iv,padding);}
        else
        {
            System.err.println("encrypt(): Unknown mode "+ mode +". Using CFB by default.");
            result=encrypt_cfb(hplain,iv,padding);
        }

        return result;
    }







    /**
     * Mirrors the string encrypt dispatch. The output is the plaintext only when the key, IV, mode
     * and padding match those used for encryption.
     */
    public String decrypt(String hplain, String iv, String mode, String padding)
    {
        String result= new String();

        if (mode.compareTo("ECB")==0) {result=decrypt_ecb(hplain,padding);}
        else if (mode.compareTo("CFB")==0) {result=decrypt_cfb(hplain,iv,padding);}
        else if (mode.compareTo("CTR")==0) {result=decrypt_ctr(hplain,iv,padding);}
        else
        {
            System.err.println("decrypt(): Unknown mode "+ mode +". Using CFB by default.");
            result=decrypt_cfb(hplain,iv,padding);
        }

        return result;
    }

    public byte[] decrypt(byte[] hplain, byte[] iv, String mode, String padding)
    {
        byte[] result;

        if (mode.compareTo("ECB")==0) {result=decrypt_ecb(hplain,padding);}
        else if (mode.compareTo("CFB")==0) {result=decrypt_cfb(hplain,iv,padding);}
        else if (mode.compareTo("CTR")==0) {result=decrypt_ctr(hplain,iv,padding);}
        else
        {
            System.err.println("decrypt(): Unknown mode "+ mode +". Using CFB by default.");
            result=decrypt_cfb(hplain,iv,padding);
        }

        return result;
    }

    /**
     * CBC: each plaintext block is XORed into the previous ciphertext block, or the IV for the
     * first block, and then encrypted. Only the first eight bytes of iv are read, so it must have
     * at least that many.
     */
    private byte[] encrypt_cbc(byte[] hplain, byte[] iv, String padding)
    {
        byte[] result=null;
        byte[] c0,plain;

        if (padding.compareTo("ANSI")==0) plain=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("PKCS")==0) plain=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("ISO")==0) plain=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
        else if (padding.compareTo("")==0)
        {
            if (hplain.length % BLOCK_SIZE!=0) {
                System.err.println("encrypt_cbc(): Incorrect plain text length. Use padding.");
                return result;
            }
            plain=hplain;
        }
        else
        {
            System.err.println("encrypt_cbc(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
            return result;
        }

        int rounds=plain.length/BLOCK_SIZE;

        c0=new byte[BLOCK_SIZE];
        result=new byte[plain.length];

        for (int i=0;i<BLOCK_SIZE;i++) c0[i]=iv[i];

        for (int i=0;i<rounds;i++)
        {
            for (int j=0;j<BLOCK_SIZE;j++) c0[j]^=plain[i*BLOCK_SIZE+j];
            // encrypt returns a new array, so c0 now holds this ciphertext block and serves as the
            // chaining value for the next block.
            c0=encrypt(c0);
            for (int j=0;j<BLOCK_SIZE;j++) result[i*BLOCK_SIZE+j]=c0[j];
        }

        return result;
    }

    /**
     * CBC-MAC: encrypts with an all-zero IV and returns only the last 8-byte ciphertext block, or
     * null when encrypt_cbc rejects the input.
     */
    public byte[] cbcmac(byte[] hplain, String padding)
    {
        byte[] iv=new byte[BLOCK_SIZE];
        for (int i=0;i<BLOCK_SIZE;i++) iv[i]=0;
        byte [] result=encrypt_cbc(hplain,iv,padding);
        if (result==null) return null;
        byte [] result2= new byte[BLOCK_SIZE];
        // Example: 24 bytes of input with no padding give three blocks, so i runs from 16 to 23
        // and copies into result2[0..7].
        for (int i=result.length-BLOCK_SIZE;i<result.length;i++) result2[i-result.length+ BLOCK_SIZE]=result[i];
        return result2;
    }
}
