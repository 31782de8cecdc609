/*
 * Encrypts and decrypts byte arrays or hex strings with a 16-byte key, using a word-mixing block
 * cipher in ECB, CFB or CTR mode, and computes a CBC-based MAC. The public encrypt and decrypt
 * methods pick a mode by name and call a private mode method. That method pads or unpads through
 * encoding_padding and runs each BLOCK_SIZE chunk through the private byte-array encrypt or
 * decrypt. Those methods pack bytes into 32-bit words, run the word cipher and unpack the result.
 * The key in in_key and BLOCK_SIZE are shared instance state, so setKey changes every later call.
 */
package com.sellanex;

public class block_xxtea {
  /**
   * Bytes per cipher block. Every mode splits, pads and counts in this unit, and IVs are copied
   * for this many bytes. The default of 8 gives two 32-bit words per block.
   */
  private int BLOCK_SIZE = 8;
  /**
   * Key bytes used by every mode. The byte[] constructor and setKey copy into this array, while
   * the hex forms replace it with the array from Utils.hex2byte.
   */
  private byte [] in_key = new byte[16];

  public block_xxtea (){
  }
  public block_xxtea (int block_size){
    BLOCK_SIZE = block_size;
  }
  public block_xxtea (int block_size, String key_in_hex){
    BLOCK_SIZE = block_size;
    // 32 hex digits make 16 bytes. The message reports the length times 4 as bits, so 30 digits
    // gives "not 120".
    if (key_in_hex.length()!=32) throw new IllegalArgumentException("block_xxtea(): Incorrect key length! Must be 128 bit, not "+String.valueOf(key_in_hex.length()*4));
    else in_key = Utils.hex2byte(key_in_hex);
  }
  public block_xxtea (int block_size, byte [] key_in_bytes){
    BLOCK_SIZE = block_size;
    if (key_in_bytes.length != 16) throw new IllegalArgumentException("block_xxtea(): Incorrect key length! Must be 128 bit, not "+String.valueOf(key_in_bytes.length*8));
    else for (int i=0; i<16; i++){
      in_key[i] = key_in_bytes[i];
    }
  }

  /**
   * Replaces the key for all later calls on this instance, with the same length rule as the
   * constructors.
   */
  public void setKey (String key_in_hex){
    if (key_in_hex.length()!=32) throw new IllegalArgumentException("block_xxtea(): Incorrect key length! Must be 128 bit, not "+String.valueOf(key_in_hex.length()*4));
    else in_key = Utils.hex2byte(key_in_hex);
  }
  public void setKey (byte [] key_in_bytes){
    if (key_in_bytes.length != 16) throw new IllegalArgumentException("block_xxtea(): Incorrect key length! Must be 128 bit, not "+String.valueOf(key_in_bytes.length*8));
    else for (int i=0; i<16; i++){
      in_key[i] = key_in_bytes[i];
    }
  }

  /**
   * Packs both data and key into fresh int arrays, so the caller's arrays are left as they are.
   * The result is a new byte array of 4 bytes per word. Empty input is returned as is.
   */
  private byte[] encrypt(byte[] v, byte[] key) {
    return (v.length == 0 ? v : toByteArray(encrypt(toIntArray(v, false), toIntArray(key, false)), false));
  }

  private byte[] decrypt(byte[] v, byte[] key) {
    return (v.length == 0 ? v : toByteArray(decrypt(toIntArray(v, false), toIntArray(key, false)), false));
  }

    /**
     * Encrypts v in place and returns it. n is the index of the last word, so a single word (n<1)
     * is returned unchanged. A key shorter than 4 words is zero-extended. Each cycle adds delta to
     * sum and takes e from bits 2-3 of sum. It then updates every word from its two neighbours,
     * sum and the key word at (p&3)^e, treating the array as a ring so that v[n] uses v[0].
     */
    private int[] encrypt(int[] v, int[] k) {
      int z=v[v.length-1], y=v[0], sum=0, delta=0x9e3779b9, n=v.length-1, p, q ;
      if (n < 1) return v ;
      if (k.length < 4) { int [] key=new int[4]; System.arraycopy(k, 0, key, 0, k.length); k=key; }

      // The cycle count falls as the block grows. For the default 8-byte block n=1, so q=6+52/2=32
      // cycles. For a 16-byte block n=3, so q=6+13=19.
      for(q = 6 + 52/(n+1); q-->0;) {
        sum += delta;
        int e=(sum >>> 2) & 3 ;
        for (p=0; p<n; p++) {
          y = v[p+1];
          z = v[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
        }
        // After the inner loop p equals n, so the last word's key index is (n&3)^e.
        y = v[0];
        z = v[n] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
      }

      return v;
    }

    /**
     * Reverses the encrypt above: it uses the same cycle count q, starts sum at q*delta, lowers it
     * by delta each cycle, and undoes the words in reverse order from v[n] down to v[0].
     */
    private int[] decrypt(int[] v, int[] k) {
        int n=v.length-1, p;
        if (n < 1) return v ;
        if (k.length < 4) { int [] key=new int[4]; System.arraycopy(k, 0, key, 0, k.length); k=key; }
        int z=v[n], y=v[0], sum, delta=0x9e3779b9, q=6+52/(n+1), e;

        // int arithmetic wraps, so after exactly q subtractions sum is back at 0 and the loop
        // ends. With the default block this is 32 cycles, the same as encryption.
        for(sum=q*delta ; sum!=0; sum-=delta) {
          e=(sum >>> 2) & 3 ;
          for (p=n; p>0; p--) {
            z = v[p-1];
            y = v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
          }
          z = v[n];
          // p is 0 after the inner loop, so v[0] uses key index 0^e, matching the first step of
          // encryption.
          y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
        }

        return v;
    }

    /**
     * Packs bytes little-endian: byte j goes into word j/4 at bit offset 8*(j%4), so bytes 01 02
     * 03 04 become 0x04030201. The word count rounds up, so 5 bytes give 2 words with the missing
     * high bytes zero. With key true, an extra word holding the byte length is appended; the
     * callers here pass false.
     */
    private int[] toIntArray(byte[] v, boolean key) {
        int len = (v.length & 3) == 0 ? v.length >>> 2 : (v.length >>> 2) + 1;
        int[] i ;

        if(key) { i= new int[len+1]; i[len] = v.length; }
        else i = new int[len];

        // & 0xff stops sign extension, so a byte 0x80 adds 0x80 and not 0xFFFFFF80.
        for (int j = 0, k=v.length ; j < k;) i[j >>> 2] |=  (v[j]&0xff)<< ((j++ & 3) << 3);

        return i;
    }

    /**
     * Reverses toIntArray, writing 4 bytes per word, lowest byte first. With key true, the last
     * word is read as the real byte length and the output is cut to it. If that word claims more
     * bytes than the words hold, null is returned.
     */
    private byte[] toByteArray(int[] v, boolean key) {
        int len = v.length << 2;
        if (key) {
          int n = v[v.length-1];
          if (n > len) return null;
          len = n;
        }
        byte[] b = new byte[len];

        for (int i = 0; i < b.length; i++) b[i] = (byte)((v[i >>> 2] >>> ((i & 3) << 3)) & 0xff);

        return b;
    }


    /**
     * Pads according to the padding name, then encrypts each BLOCK_SIZE block on its own with
     * in_key, so equal plaintext blocks give equal ciphertext blocks. An empty name means no
     * padding; a partial last block then prints an error and returns null.
     */
    private byte[] encrypt_ecb(byte [] hplain, String padding){
      byte [] plain=null;
      byte [] result = null;

      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.add_ansix923padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.add_pkcs7padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.add_iso10126padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hplain.length%BLOCK_SIZE!=0) {System.err.println("encrypt_ecb(): Incorrect plain text length. Use padding."); return result;} //plain text must have full blocks
        plain = hplain;
      }
      else {System.err.println("encrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); return result;}

      // Padding always yields whole blocks. For example, 13 bytes with PKCS and block 8 become 16
      // bytes, giving 2 rounds.
      int rounds = plain.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      result = new byte [plain.length];

      for (int i=0;i<rounds;i++){
        for (int j=0; j<BLOCK_SIZE; j++){
          p0[j] = plain[BLOCK_SIZE*i+j];
        }

        c1 = encrypt(p0, in_key);
        for (int j=0; j<BLOCK_SIZE; j++){
          result[BLOCK_SIZE*i+j] = c1[j];
        }
      }
      return result;
    }

    /**
     * Hex wrapper: converts the input with Utils.hex2byte, encrypts it and converts the result
     * back with Utils.toHEX1.
     */
    private String encrypt_ecb(String hplain_hex, String padding){
      return (Utils.toHEX1(encrypt_ecb(Utils.hex2byte(hplain_hex), padding)));
    }

    /**
     * Decrypts each whole block first, then strips padding from the result. Bytes past the last
     * full block stay zero in result. With an empty padding name that case returns null, and an
     * unknown name also returns null after printing an error.
     */
    private byte[] decrypt_ecb(byte [] hcrypt, String padding){
      byte [] result = new byte [hcrypt.length];
      byte [] plain=null;

      int rounds = hcrypt.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      for (int i=0;i<rounds;i++){
        for (int j=0; j<BLOCK_SIZE; j++){
          p0[j] = hcrypt[BLOCK_SIZE*i+j];
        }

        c1 = decrypt(p0, in_key);
        for (int j=0; j<BLOCK_SIZE; j++){
          result[BLOCK_SIZE*i+j] = c1[j];
        }
      }

      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.remove_ansix923padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.remove_pkcs7padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.remove_iso10126padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hcrypt.length%BLOCK_SIZE!=0) {System.err.println("decrypt_ecb(): Incorrect plain text length. Use padding."); plain = null;} //plain text must have full blocks
        else plain = result;
      }
      else {System.err.println("decrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); plain = null;}

      return plain;
    }

    private String decrypt_ecb(String hcrypt_hex, String padding){
      return (Utils.toHEX1(decrypt_ecb(Utils.hex2byte(hcrypt_hex), padding)));
    }


    /**
     * CFB: each ciphertext block is the plaintext block XORed with the encryption of the previous
     * ciphertext block, starting from the first BLOCK_SIZE bytes of iv. Only the cipher's forward
     * direction is used.
     */
    private byte[] encrypt_cfb(byte [] hplain, byte [] iv, String padding){
      byte [] plain=null;
      byte [] result = null;
      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.add_ansix923padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.add_pkcs7padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.add_iso10126padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hplain.length%BLOCK_SIZE!=0) {System.err.println("encrypt_cfb(): Incorrect plain text length. Use padding."); return result;} //plain text must have full blocks
        plain = hplain;
      }
      else {System.err.println("encrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); return result;}

      int rounds = plain.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      result = new byte [plain.length];

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];
      for (int i=0;i<rounds;i++){
        c1 = encrypt(c0, in_key);

        for (int j=0; j<BLOCK_SIZE; j++){
          c1[j] = (byte)(c1[j]^plain[BLOCK_SIZE*i+j]);
          // Feeding the new ciphertext block back as c0 chains the blocks; decrypt_cfb rebuilds
          // the same c0 values from the received ciphertext.
          c0[j] = c1[j];
          result[BLOCK_SIZE*i+j] = c1[j];
        }
      }
      return result;
    }

    private String encrypt_cfb(String hplain_hex, String iv_hex, String padding){
      return (Utils.toHEX1(encrypt_cfb(Utils.hex2byte(hplain_hex), Utils.hex2byte(iv_hex), padding)));
    }

    /**
     * Rebuilds the CFB keystream with encrypt, not decrypt: each block is the ciphertext XORed
     * with encrypt(previous ciphertext block), starting from iv. Padding is removed afterwards.
     */
    private byte[] decrypt_cfb(byte [] hcrypt, byte [] iv, String padding){
      byte [] result = new byte [hcrypt.length];
      byte [] plain=null;

      int rounds = hcrypt.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];
      for (int i=0;i<rounds;i++){
        c1 = encrypt(c0, in_key);
        for (int j=0; j<BLOCK_SIZE; j++){
          result[BLOCK_SIZE*i+j] = (byte)(c1[j]^hcrypt[BLOCK_SIZE*i+j]);
          // The next cipher input is the received ciphertext block, so the chain matches
          // encrypt_cfb.
          c0[j] = hcrypt[BLOCK_SIZE*i+j];
        }
      }

      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.remove_ansix923padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.remove_pkcs7padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.remove_iso10126padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hcrypt.length%BLOCK_SIZE!=0) {System.err.println("decrypt_cfb(): Incorrect plain text length. Use padding."); plain = null;} //plain text must have full blocks
        else plain = result;
      }
      else {System.err.println("decrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); plain = null;}
      return plain;
    }

    private String decrypt_cfb(String hcrypt_hex, String iv_hex, String padding){
      return (Utils.toHEX1(decrypt_cfb(Utils.hex2byte(hcrypt_hex), Utils.hex2byte(iv_hex), padding)));
    }


    /**
     * CTR: XORs each plaintext block with the encryption of a counter that starts at iv and goes
     * up by one after every block. iv must be exactly BLOCK_SIZE bytes, otherwise null is
     * returned.
     */
    private byte[] encrypt_ctr(byte [] hplain, byte [] iv, String padding){
      byte [] plain=null;
      byte [] result = null;

      if (iv.length!=BLOCK_SIZE){
        System.err.println("encrypt_ctr(): Incorrect iv length - must be 128 bit (now is "+String.valueOf(iv.length*8)+").");
        return result;
      }
      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.add_ansix923padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.add_pkcs7padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.add_iso10126padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hplain.length%BLOCK_SIZE!=0) {System.err.println("encrypt_ctr(): Incorrect plain text length. Use padding."); return result;} //plain text must have full blocks
        plain = hplain;
      }
      else {System.err.println("encrypt_ctr(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); return result;}

      int rounds = plain.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];

      result = new byte [plain.length];

      for (int i=0;i<rounds;i++){
        c1 = encrypt(c0, in_key);

        for (int j=0; j<BLOCK_SIZE; j++){
          result[BLOCK_SIZE*i+j] = (byte) ((plain[BLOCK_SIZE*i+j]^c1[j])&0xff);
        }

        // increment the big-endian counter, carrying into higher bytes
        for (int j=BLOCK_SIZE; ;){
          // Walks from the last byte toward byte 0. A byte that becomes non-zero ends the carry;
          // otherwise the carry moves to the previous byte, stopping at byte 0. Example: ...00 FF
          // becomes ...01 00, and all FF bytes wrap to all zeros.
          if (++c0[--j]!=0 || j<=0) break;
        }
      }

      return result;

    }

    private String encrypt_ctr(String hplain_hex, String iv_hex, String padding){
      return (Utils.toHEX1(encrypt_ctr(Utils.hex2byte(hplain_hex), Utils.hex2byte(iv_hex), padding)));
    }

    /**
     * Builds the same keystream as encrypt_ctr, so decryption is the same XOR. Padding is stripped
     * only after all blocks are done.
     */
    private byte[] decrypt_ctr(byte [] hcrypt, byte [] iv, String padding){
      byte [] result = new byte [hcrypt.length];

      if (iv.length!=BLOCK_SIZE){
        System.err.println("decrypt_ctr(): Incorrect iv length - must be 128 bit (now is "+String.valueOf(iv.length*8)+").");
        return null;
      }

      int rounds = hcrypt.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];
      byte [] c1 = new byte [BLOCK_SIZE];
      byte [] p0 = new byte [BLOCK_SIZE];

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];
      for (int i=0;i<rounds;i++){
        c1 = encrypt(c0, in_key);
        for (int j=0; j<BLOCK_SIZE; j++){
          result[BLOCK_SIZE*i+j] = (byte)((hcrypt[BLOCK_SIZE*i+j]^c1[j])&0xff);
        }
        // increment the big-endian counter, carrying into higher bytes
        for (int j=BLOCK_SIZE; ;){
          if (++c0[--j]!=0 || j<=0) break;
        }
      }

      if (padding.compareTo("ANSI")==0)  result = encoding_padding.remove_ansix923padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) result = encoding_padding.remove_pkcs7padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) result = encoding_padding.remove_iso10126padding(result, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hcrypt.length%BLOCK_SIZE!=0) {System.err.println("decrypt_ctr(): Incorrect plain text length. Use padding."); result = null;} //plain text must have full blocks
      }
      else {System.err.println("decrypt_ctr(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); result = null;}

      return result;
    }

    private String decrypt_ctr(String hcrypt_hex, String iv_hex, String padding){
      return (Utils.toHEX1(decrypt_ctr(Utils.hex2byte(hcrypt_hex), Utils.hex2byte(iv_hex), padding)));
    }



    //Public methods



    public String encrypt(String hplain, String iv, String mode, String padding){  //return in HEX, input in HEX
      String result = new String();
      // Mode names are compared exactly, so any other name, lower case included, prints a warning
      // and falls back to CFB. ECB ignores iv.
      if (mode.compareTo("ECB")==0)       {result=encrypt_ecb(hplain, padding);}
      else if (mode.compareTo("CFB")==0)  {result=encrypt_cfb(hplain, iv, padding);}
      else if (mode.compareTo("CTR"/*Counter mode*/)==0)   {result=encrypt_ctr(hplain, iv, padding);}
      else {System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default."); result=encrypt_cfb(hplain, iv, padding);}
      return result;
    }

    /**
     * Byte-array form of the dispatcher above, with the same fallback to CFB. A null result means
     * the chosen mode rejected the input.
     */
    public byte[] encrypt(byte[] hplain, byte[] iv, String mode, String padding){
      byte [] result;
      if (mode.compareTo("ECB")==0)       {result=encrypt_ecb(hplain, padding);}
      else if (mode.compareTo("CFB")==0)  {result=encrypt_cfb(hplain, iv, padding);}
      else if (mode.compareTo("CTR"/*Counter mode*/)==0)   {result=encrypt_ctr(hplain, iv, padding);}
      else {System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default."); result=encrypt_cfb(hplain, iv, padding);}
      return result;
    }

    public String decrypt(String hcrypt, String iv, String mode, String padding){   // return in HEX, input in HEX
      String result = new String();
      // Decryption must be given the same mode, padding name, iv and key that were used to
      // encrypt.
      if (mode.compareTo("ECB")==0)       {result=decrypt_ecb(hcrypt, padding);}
      else if (mode.compareTo("CFB")==0)  {result=decrypt_cfb(hcrypt, iv, padding);}
      else if (mode.compareTo("CTR"/*Counter mode*/)==0)   {result=decrypt_ctr(hcrypt, iv, padding);}
      else {System.err.println("decrypt(): Unknown mode "+mode+". Using CFB by default."); result=decrypt_cfb(hcrypt, iv, padding);}
            return result;
    }

    public byte[] decrypt(byte[] hcrypt, byte[] iv, String mode, String padding){
      byte [] result;
      if (mode.compareTo("ECB")==0)       {result=decrypt_ecb(hcrypt, padding);}
      else if (mode.compareTo("CFB")==0)  {result=decrypt_cfb(hcrypt, iv, padding);}
      else if (mode.compareTo("CTR"/*Counter mode*/)==0)   {result=decrypt_ctr(hcrypt, iv, padding);}
      else {System.err.println("decrypt(): Unknown mode "+mode+". Using CFB by default."); result=decrypt_cfb(hcrypt, iv, padding);}
      return result;
    }

    /**
     * CBC: each plaintext block is XORed into the running block c0, which is then encrypted. The
     * encrypted c0 becomes both the output block and the chain value for the next block. Only
     * cbcmac calls this method.
     */
    private byte[] encrypt_cbc(byte [] hplain, byte [] iv, String padding){
      byte [] plain=null;
      byte [] result = null;
      if (padding.compareTo("ANSI")==0)  plain = encoding_padding.add_ansix923padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("PKCS")==0) plain = encoding_padding.add_pkcs7padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("ISO")==0) plain = encoding_padding.add_iso10126padding(hplain, BLOCK_SIZE);  //padding
      else if (padding.compareTo("")==0){
        if (hplain.length%BLOCK_SIZE!=0) {System.err.println("encrypt_cbc(): Incorrect plain text length. Use padding."); return result;} //plain text must have full blocks
        plain = hplain;
      }
      else {System.err.println("encrypt_cbc(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS."); return result;}

      int rounds = plain.length/BLOCK_SIZE;
      byte [] c0 = new byte [BLOCK_SIZE];

      result = new byte [plain.length];

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];
      for (int i=0;i<rounds;i++){
        for (int j=0; j<BLOCK_SIZE; j++) c0[j] ^= plain[BLOCK_SIZE*i+j];
        // encrypt returns a new array, so reassigning c0 carries the chain value into the next
        // block.
        c0 = encrypt(c0, in_key);
        for (int j=0; j<BLOCK_SIZE; j++) result[BLOCK_SIZE*i+j] = c0[j];
      }
      return result;
    }

    /**
     * Runs CBC encryption with an all-zero IV and keeps only the last ciphertext block, which
     * depends on every input block. Example: 20 bytes with PKCS padding and block 8 are padded to
     * 24, and the MAC is ciphertext bytes 16 to 23. Returns null when encrypt_cbc rejects the
     * padding name or the length.
     */
    public byte[] cbcmac(byte[] hplain, String padding){
      byte [] iv = new byte[BLOCK_SIZE];
      for (int i=0;i<BLOCK_SIZE; i++) iv[i]=0;
      byte[] result = encrypt_cbc(hplain, iv, padding);
      if (result == null) return null;
      byte[] result2 = new byte[BLOCK_SIZE];
      for (int i=result.length - BLOCK_SIZE; i<result.length; i++) result2[i-result.length+BLOCK_SIZE] = result[i];
      return result2;
    }

}
