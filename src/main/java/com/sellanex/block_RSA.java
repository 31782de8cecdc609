/*
 * Encrypts and decrypts byte or hex data with RSA under a 1024-bit modulus, working in 128-byte
 * blocks. Key material lives in three fields that the constructors, setKey or generateKeys fill;
 * every operation reads them. The public encrypt and decrypt methods pick ECB, CFB or CTR by name,
 * and the chosen mode pads through encoding_padding and, for hex strings, converts through Utils.
 * ECB applies RSA to each 100-byte chunk wrapped in a 28-byte random header; CFB and CTR XOR data
 * with RSA-transformed feedback or counter blocks. Errors go to stderr, and the method returns
 * null or the unpadded data instead of throwing.
 */
package com.sellanex;

/**
 *  Implements RSA with 1024 bit key and different block cipher modes,
 *  paddings.
 */
//------------------------------------------------------------------------------

public class block_RSA {
  /**
   * One RSA block is 128 bytes, the byte length of a 1024-bit modulus; every ciphertext block and
   * every CFB or CTR data block uses this size.
   */
  private static final int BLOCK_SIZE=128; // имеем 128*8=1024 бит блок
  /**
   * ECB carries 100 data bytes per block, because add_rfc2313_padding uses the first 28 of the 128
   * bytes for its header.
   */
  private static final int TEXT_BLOCK_SIZE=BLOCK_SIZE - 28; // отнимаем 24 случайных байта и 4 байта структуры rfc2313
  /**
   * One shared generator supplies the random header bytes and the primes in generateKeys for every
   * instance.
   */
  private static final java.security.SecureRandom secureRandom=new java.security.SecureRandom();

  private java.math.BigInteger privateKey  =new java.math.BigInteger("0000000000000000000000000000000000000000000000000000000000000000000000000",10);
  /**
   * Public exponent that goes with the default modulus below; the key-setting constructors, setKey
   * and generateKeys replace it.
   */
  private java.math.BigInteger publicKey   =new java.math.BigInteger("65537",10);
  private java.math.BigInteger modulus     =new java.math.BigInteger("108569219843041912459718528591979221597367984373777421071337337445860775131334548530389139859984496509521558175196171330953541233506291744713899318879210943703605998180273632902949263947067197658332697548389280076451181030998664736872115697658336613975303044203717745249190037579563927749764781491510512173463",10);
//------------------------------------------------------------------------------

  public block_RSA () {

  }
//------------------------------------------------------------------------------

  public block_RSA (String privKey, String pubKey, String mod) {
    // 256 hex digits are 128 bytes, or 1024 bits. On any other length only a message is printed,
    // and the key fields keep their previous values.
    if (mod.length()!=256) System.err.println("block_RSA(): invalid key length. Only 1024 bit keys supported.");
    else {
      // All three strings are parsed as base-16 numbers; a non-hex string throws
      // NumberFormatException.
      publicKey  = new java.math.BigInteger(pubKey, 16);
      modulus    = new java.math.BigInteger(mod   , 16);
      privateKey = new java.math.BigInteger(privKey, 16);
    }
  }
//------------------------------------------------------------------------------

  public block_RSA (java.math.BigInteger privKey, java.math.BigInteger pubKey, java.math.BigInteger mod) {
    // Stores the given numbers as they are, without the 1024-bit length check that the String
    // constructor and setKey perform.
    publicKey  = pubKey;
    modulus    = mod;
    privateKey = privKey;
  }
//------------------------------------------------------------------------------

  public void setKey(String privKey, String pubKey, String mod) {
    // Same check and parsing as the String constructor, so an existing instance can change keys. A
    // wrong modulus length leaves the old key in use.
    if (mod.length()!=256) System.err.println("block_RSA(): invalid key length. Only 1024 bit keys supported.");
    else {
      publicKey  = new java.math.BigInteger(pubKey, 16);
      modulus    = new java.math.BigInteger(mod   , 16);
      privateKey = new java.math.BigInteger(privKey, 16);
    }
  }
//------------------------------------------------------------------------------

  private byte[] add_rfc2313_padding(byte[] in) { // добавляет в начало 4 байта структуры rfc2313 и 24 случайных ненулевых байта
    // The layout is 0x00, 0x02, 24 random nonzero bytes at indices 2 to 25, zeros at 26 and 27,
    // and then 100 data bytes. The leading 0x00 0x02 keeps the integer below 3·2^1008, which is
    // smaller than any 1024-bit modulus, so modPow returns it intact after decryption.
    byte[] out=new byte[BLOCK_SIZE];
    out[0]=(byte)0x00; 
    out[1]=(byte)0x02;
    // Each byte is redrawn until it is nonzero. Index 26 is never written and stays 0 from array
    // creation.
    for (int i=2; i<26; i++)
      do { out[i]=(byte)(secureRandom.nextInt() & 0xFF); }
      while (out[i]==0);
    out[27]=(byte)0x00;
    
    // Copies exactly 100 bytes, so in must hold at least TEXT_BLOCK_SIZE bytes.
    for (int i=28; i<BLOCK_SIZE; i++) out[i]=in[i-28];

    return out;
  }
//------------------------------------------------------------------------------

  private byte[] remove_rfc2313_padding(byte[] in) { // убирает 28 байт структуры rfc2313 из начала
    byte[] out=new byte[TEXT_BLOCK_SIZE];

    // Drops the first 28 bytes of a decrypted block and keeps the last 100; the header bytes are
    // not inspected.
    for (int i=28; i<BLOCK_SIZE; i++) out[i-28]=in[i];

    return out;
  }
//------------------------------------------------------------------------------

  public void generateKeys() {
    java.math.BigInteger one=new java.math.BigInteger("1");
    java.math.BigInteger p  =new java.math.BigInteger("0");
    java.math.BigInteger q  =new java.math.BigInteger("0");
    java.math.BigInteger fi =new java.math.BigInteger("0");

    boolean is_valid_publickey=false;
    java.math.BigInteger e=new java.math.BigInteger("65537"); // standard e

    // Draws fresh p, q and e on each try until e is coprime to fi = (p−1)(q−1); only then does
    // modInverse below have a result.
    while (!is_valid_publickey) {
      p=java.math.BigInteger.probablePrime(512, secureRandom);
      q=java.math.BigInteger.probablePrime(512, secureRandom);
      fi=(p.subtract(one)).multiply(q.subtract(one));
      // The exponent chosen here is a random 512-bit probable prime rather than the 65537 set
      // before the loop, and it becomes publicKey.
      e=java.math.BigInteger.probablePrime(512, secureRandom);
      if ((fi.gcd(e)).equals(one)) is_valid_publickey = true;
    }

    publicKey=e;
    modulus=p.multiply(q);
    // The private exponent d satisfies e·d ≡ 1 mod fi, so modPow with d undoes modPow with e for
    // values below the modulus.
    privateKey=publicKey.modInverse(fi);
  }
//------------------------------------------------------------------------------

  public java.math.BigInteger[] getPublicKeys() {
    // Returns a new two-element array in the order exponent, modulus.
    java.math.BigInteger[] pubKeys={publicKey, modulus};
    return pubKeys;
  }
//------------------------------------------------------------------------------

  private java.math.BigInteger encrypt(java.math.BigInteger message) {
    // Raw RSA with the public exponent; results always fall in [0, modulus).
    return message.modPow(publicKey, modulus);
  }
//------------------------------------------------------------------------------

  public java.math.BigInteger decrypt(java.math.BigInteger encrypted) {
    // Raw RSA with the private exponent. ECB decryption reaches this through decrypt(byte[]).
    return encrypted.modPow(privateKey, modulus);
  }
//------------------------------------------------------------------------------

  public java.math.BigInteger BytesToBigInt(byte[] in)
  {
    // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or more
    // does not give a negative value.
    java.math.BigInteger tmp=new java.math.BigInteger(1, in);
    return tmp;
  }
//------------------------------------------------------------------------------

  public byte[] BigIntToBytes(java.math.BigInteger in)
  {
   // происходит преобразование: BigInteger -> hex-представление -> массив байтов
  
    byte[] tmp=Utils.hex2byte(in.toString(16));
    // Right-aligns the value in a 128-byte array, restoring leading zero bytes that toString(16)
    // drops. For example, a 126-byte value lands at indices 2 to 127. A value longer than 128
    // bytes would overrun the index.
    byte[] out=new byte[BLOCK_SIZE];

    // делаем явную чистку массива перед последующим заполнением
    for(int i=0; i<BLOCK_SIZE; i++) out[i]=(byte)0x00;
    
    // байты выравниваются по правому краю, слева остаются нули
    for(int i=0; i<tmp.length; i++) out[i+BLOCK_SIZE-tmp.length]=tmp[i];

    return out;
  }
//------------------------------------------------------------------------------

  private byte[] encrypt(byte[] in) {
    // Applies RSA with the public key to one block; any 128-byte value at or above the modulus is
    // first reduced modulo the modulus by modPow.
    return BigIntToBytes(encrypt(BytesToBigInt(in)));
  }
//------------------------------------------------------------------------------

  private byte[] decrypt(byte[] in) {
    // Inverse of the byte encrypt above for blocks that encrypt_ecb produced.
    return BigIntToBytes(decrypt(BytesToBigInt(in)));
  }
//------------------------------------------------------------------------------

  private byte[] encrypt_ecb(byte[] hplain, String padding) {
    byte[] result=null;
    byte[] plain1=null;

    // Pads to a multiple of 100 bytes, the data capacity of one ECB block, not to BLOCK_SIZE.
    if      (padding.compareTo("ANSI")==0) plain1=encoding_padding.add_ansix923padding(hplain,TEXT_BLOCK_SIZE);
    else if (padding.compareTo("PKCS")==0) plain1=encoding_padding.add_pkcs7padding(hplain,TEXT_BLOCK_SIZE);
    else if (padding.compareTo("ISO" )==0) plain1=encoding_padding.add_iso10126padding(hplain,TEXT_BLOCK_SIZE);
    else if (padding.compareTo(""    )==0) {
      // With empty padding, the input must already be a whole number of 100-byte chunks; otherwise
      // the method returns null.
      if ((hplain.length%TEXT_BLOCK_SIZE)==0) plain1=hplain;
      else { System.err.println("encrypt_ecb(): Incorrect plain text length. Use padding."); return result; }
    } else {
      System.err.println("encrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
      return result;
    }

    // Each 100-byte chunk becomes one 128-byte ciphertext block. For example, a padded length of
    // 300 gives 3 rounds and 384 output bytes.
    int rounds=plain1.length/TEXT_BLOCK_SIZE;
    byte[] round_plain=new byte[TEXT_BLOCK_SIZE];
    byte[] round_result;
    result=new byte[rounds*BLOCK_SIZE];
    byte[] plain;

    for (int i=0; i<rounds; i++) {
      for (int j=0; j<TEXT_BLOCK_SIZE; j++) round_plain[j]=plain1[i*TEXT_BLOCK_SIZE+j];

      // The random header is drawn again for every block, so the same chunk encrypts differently
      // each time.
      plain=add_rfc2313_padding(round_plain);
      round_result=encrypt(plain);
      for (int j=0; j<BLOCK_SIZE; j++) result[i*BLOCK_SIZE+j]=round_result[j];
    }
    return result;
  }
//------------------------------------------------------------------------------

  private String encrypt_ecb(String hplain, String padding) { // in hex
    return Utils.toHEX1(encrypt_ecb(Utils.hex2byte(hplain), padding));
  }
//------------------------------------------------------------------------------

  private byte[] decrypt_ecb(byte[] hplain, String padding) {
    // Whole 128-byte blocks only; trailing bytes past the last full block are ignored.
    int rounds=hplain.length/BLOCK_SIZE;
    byte[] result=new byte[rounds*TEXT_BLOCK_SIZE];
    byte[] round_plain=new byte[BLOCK_SIZE];
    byte[] round_result;
    byte[] plain1;

    for (int i=0; i<rounds; i++) {
      for (int j=0; j<BLOCK_SIZE; j++) round_plain[j]=hplain[i*BLOCK_SIZE+j];
      // Decrypts with the private key and then strips the 28-byte header, giving 100 bytes per
      // block in result.
      round_result=decrypt(round_plain);
      plain1=remove_rfc2313_padding(round_result);
      for (int j=0; j<TEXT_BLOCK_SIZE; j++) result[i*TEXT_BLOCK_SIZE+j]=plain1[j];
    }

    byte[] plain=null;
    // Padding is removed only after all blocks are joined, because it sits at the end of the last
    // 100-byte chunk.
    if      (padding.compareTo("ANSI")==0) plain=encoding_padding.remove_ansix923padding(result,TEXT_BLOCK_SIZE);
    else if (padding.compareTo("PKCS")==0) plain=encoding_padding.remove_pkcs7padding(result,TEXT_BLOCK_SIZE);
    else if (padding.compareTo("ISO" )==0) plain=encoding_padding.remove_iso10126padding(result,TEXT_BLOCK_SIZE);
    else if (padding.compareTo(""    )==0) {
      if ((result.length%TEXT_BLOCK_SIZE)==0) plain=result;
      else { System.err.println("decrypt_ecb(): Incorrect plain text length. Use padding."); plain=result; }
    } else {
      System.err.println("decrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
      plain=result;
    }
    return plain;
  }
//------------------------------------------------------------------------------

  private String decrypt_ecb(String hplain, String padding) {
    return Utils.toHEX1(decrypt_ecb(Utils.hex2byte(hplain),padding));
  }
//------------------------------------------------------------------------------

  private byte[] encrypt_cfb(byte[] hplain, byte[] iv, String padding) {
    byte[] result=null;

    // The IV must be exactly one 128-byte block, since it is the first input to encrypt.
    if (iv.length==BLOCK_SIZE) {
      byte[] plain1=null;

      // CFB pads to a multiple of 128 bytes, because data blocks here match the RSA block size.
      if      (padding.compareTo("ANSI")==0) plain1=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo("PKCS")==0) plain1=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo("ISO" )==0) plain1=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo(""    )==0) {
        if ((hplain.length%BLOCK_SIZE)==0) plain1=hplain;
        else { System.err.println("encrypt_cfb(): Incorrect plain text length. Use padding."); return result; }
      } else {
        System.err.println("encrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
        return result;
      }

      byte[] c0,c1;
      int rounds=plain1.length/BLOCK_SIZE;
      c0=new byte[BLOCK_SIZE];
      result=new byte[rounds*BLOCK_SIZE];

      // Copies the IV so the caller's array is not changed by the feedback updates below.
      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];

      for (int i=0; i<rounds; i++) {
        // The keystream block is the public-key RSA of the previous ciphertext block, or of the IV
        // in the first round.
        c1=encrypt(c0);
        for (int j=0; j<BLOCK_SIZE; j++) {
          // The ciphertext byte becomes both output and the next feedback input; decrypt_cfb
          // rebuilds the same feedback from the ciphertext.
          c1[j]=(byte)(c1[j]^plain1[i*BLOCK_SIZE+j]);
          c0[j]=c1[j];
          result[i*BLOCK_SIZE+j]=c1[j];
        }
      }
    } else {
      System.err.println("encrypt_cfb(): Incorrect iv length - must be "+BLOCK_SIZE*8+" bit (now is "+String.valueOf(iv.length*8)+").");
      return result;
    }
    return result;
  }
//------------------------------------------------------------------------------

  private String encrypt_cfb(String hplain, String iv, String padding) {
    return Utils.toHEX1(encrypt_cfb(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
  }
//------------------------------------------------------------------------------

  private byte[] decrypt_cfb(byte[] hplain, byte[] iv, String padding) {
    // result keeps the full input length, so bytes after the last whole 128-byte block stay zero.
    if (iv.length==BLOCK_SIZE) {
      byte[] result=new byte[hplain.length];
      int rounds=hplain.length/BLOCK_SIZE;
      byte[] c0=new byte[BLOCK_SIZE];
      byte[] c1;

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];

      for (int i=0; i<rounds; i++) {
        // Decryption also uses encrypt with the public exponent, regenerating the same keystream
        // as encryption; the private key is not used in CFB.
        c1=encrypt(c0);

        for (int j=0; j<BLOCK_SIZE; j++) {
          result[i*BLOCK_SIZE+j]=(byte)((c1[j]^hplain[i*BLOCK_SIZE+j]));
          // Feedback takes the ciphertext byte, not the recovered plaintext, matching what
          // encrypt_cfb fed forward.
          c0[j]=hplain[i*BLOCK_SIZE+j];
        }
      }

      // Padding is removed with the 128-byte block size that encrypt_cfb used to add it.
      if      (padding.compareTo("ANSI")==0) result=encoding_padding.remove_ansix923padding(result,BLOCK_SIZE);
      else if (padding.compareTo("PKCS")==0) result=encoding_padding.remove_pkcs7padding(result,BLOCK_SIZE);
      else if (padding.compareTo("ISO" )==0) result=encoding_padding.remove_iso10126padding(result,BLOCK_SIZE);
      else if (padding.compareTo(""    )==0) {
        if ((result.length%BLOCK_SIZE)==0) return result;
        else { System.err.println("decrypt_ecb(): Incorrect plain text length. Use padding."); return result; }
      } else {
        System.err.println("decrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
        return result;
      }
      return result;
    } else {
      System.err.println("encrypt_cfb(): Incorrect iv length - must be "+BLOCK_SIZE*8+" bit (now is "+String.valueOf(iv.length*8)+").");
      return null;
    }
  }
//------------------------------------------------------------------------------

  private String decrypt_cfb(String hplain, String iv, String padding) {
    return Utils.toHEX1(decrypt_cfb(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
  }
//------------------------------------------------------------------------------

  private byte[] encrypt_ctr(byte[] hplain, byte[] iv, String padding) {
    byte[] result=null;

    // CTR uses the IV as the starting counter value, so it must be one 128-byte block.
    if (iv.length==BLOCK_SIZE) {
      byte[] plain1=null;

      if      (padding.compareTo("ANSI")==0) plain1=encoding_padding.add_ansix923padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo("PKCS")==0) plain1=encoding_padding.add_pkcs7padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo("ISO" )==0) plain1=encoding_padding.add_iso10126padding(hplain,BLOCK_SIZE);
      else if (padding.compareTo(""    )==0) {
        if ((hplain.length%BLOCK_SIZE)==0) plain1=hplain;
        else { System.err.println("encrypt_cfb(): Incorrect plain text length. Use padding."); return result; }
      } else {
        System.err.println("encrypt_cfb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
        return result;
      }

      byte[] c0,c1;
      int rounds=plain1.length/BLOCK_SIZE;
      c0=new byte[BLOCK_SIZE];
      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];

      result=new byte[plain1.length];

      for (int i=0; i<rounds; i++) {
        // The keystream block is the public-key RSA of the current counter value; the counter
        // itself is never sent.
        c1=encrypt(c0);
        for (int j=0; j<BLOCK_SIZE; j++)
          result[i*BLOCK_SIZE+j]=(byte)((plain1[i*BLOCK_SIZE+j]^c1[j])&0xFF);

        // инкремент счётчика с переносом
        int j=BLOCK_SIZE;
        // Adds one to the counter as a big-endian number, carrying leftward while a byte wraps to
        // 0x00. For example, ...0x05 0xFF becomes ...0x06 0x00. The carry stops at byte 0.
        do {
          j--;
          c0[j]+=1;
        } while ((c0[j]==0x00) && (j>0));
      }
    } else {
      System.err.println("encrypt_cfb(): Incorrect iv length - must be "+BLOCK_SIZE*8+" bit (now is "+String.valueOf(iv.length*8)+").");
      return result;
    }
    return result;
  }
//------------------------------------------------------------------------------

  private String encrypt_ctr(String hplain, String iv, String padding) {
    return Utils.toHEX1(encrypt_ctr(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
  }
//------------------------------------------------------------------------------

  private byte[] decrypt_ctr(byte[] hplain, byte[] iv, String padding) {
    if (iv.length==BLOCK_SIZE) {
      byte[] result=new byte[hplain.length];
      int rounds=hplain.length/BLOCK_SIZE;
      byte[] c0=new byte[BLOCK_SIZE];
      byte[] c1;

      for (int i=0; i<BLOCK_SIZE; i++) c0[i]=iv[i];

      for (int i=0; i<rounds; i++) {
        // Same keystream and counter sequence as encrypt_ctr, so XOR with the ciphertext gives
        // back the padded plaintext.
        c1=encrypt(c0);
        for (int j=0; j<BLOCK_SIZE; j++)
          result[i*BLOCK_SIZE+j]=(byte)(hplain[i*BLOCK_SIZE+j]^c1[j]);

        // Must advance the counter exactly as encrypt_ctr does, or every later block will decrypt
        // wrongly.
        int j=BLOCK_SIZE;
        do { j--; c0[j]+=1; }
        while ((c0[j]==0x00) && (j>0));
      }

      if      (padding.compareTo("ANSI")==0) result=encoding_padding.remove_ansix923padding(result,BLOCK_SIZE);
      else if (padding.compareTo("PKCS")==0) result=encoding_padding.remove_pkcs7padding(result,BLOCK_SIZE);
      else if (padding.compareTo("ISO" )==0) result=encoding_padding.remove_iso10126padding(result,BLOCK_SIZE);
      else if (padding.compareTo(""    )==0) {
        if ((result.length%BLOCK_SIZE)==0) return result;
        else { System.err.println("decrypt_ecb(): Incorrect plain text length. Use padding."); return result; }
      } else {
        System.err.println("decrypt_ecb(): Unknown padding type "+padding+". Use ANSI, ISO, PKCS.");
        return result;
      }
      return result;
    } else {
      System.err.println("encrypt_cfb(): Incorrect iv length - must be "+BLOCK_SIZE*8+" bit (now is "+String.valueOf(iv.length*8)+").");
      return null;
    }
  }
//------------------------------------------------------------------------------

  private String decrypt_ctr(String hplain, String iv, String padding) {
    return Utils.toHEX1(decrypt_ctr(Utils.hex2byte(hplain),Utils.hex2byte(iv),padding));
  }
//------------------------------------------------------------------------------

  public String encrypt(String hplain, String iv, String mode, String padding) { // in hex
    String result=new String();

    // Hex string in and hex string out. The iv argument is ignored in ECB mode.
    if      (mode.compareTo("ECB")==0) result=encrypt_ecb(hplain, padding);
    else if (mode.compareTo("CFB")==0) result=encrypt_cfb(hplain, iv, padding);
    else if (mode.compareTo("CTR")==0) result=encrypt_ctr(hplain, iv, padding);
    else {
      // Any mode name other than ECB, CFB or CTR is treated as CFB, so the IV must then be a valid
      // 128-byte block.
      System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default.");
      result=encrypt_cfb(hplain,iv,padding);
    }
    return result;
  }
//------------------------------------------------------------------------------

  public byte[] encrypt(byte[] hplain, byte[] iv, String mode, String padding) {
    byte[] result;

    // Byte-array version of the same choice; a null result means a padding or IV error was
    // reported.
    if      (mode.compareTo("ECB")==0) result=encrypt_ecb(hplain, padding);
    else if (mode.compareTo("CFB")==0) result=encrypt_cfb(hplain, iv, padding);
    else if (mode.compareTo("CTR")==0) result=encrypt_ctr(hplain, iv, padding);
    else {
      System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default.");
      result=encrypt_cfb(hplain,iv,padding);
    }
    return result;
  }
//------------------------------------------------------------------------------

  public String decrypt(String hplain, String iv, String mode, String padding) {
    String result=new String();

    // Decrypts with the same mode and padding names used for encryption; only ECB uses the private
    // key.
    if      (mode.compareTo("ECB")==0) result=decrypt_ecb(hplain, padding);
    else if (mode.compareTo("CFB")==0) result=decrypt_cfb(hplain, iv, padding);
    else if (mode.compareTo("CTR")==0) result=decrypt_ctr(hplain, iv, padding);
    else {
      System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default.");
      result=decrypt_cfb(hplain,iv,padding);
    }
    return result;
  }
//------------------------------------------------------------------------------

  public byte[] decrypt(byte[] hplain, byte[] iv, String mode, String padding) {
    byte[] result;

    // An unknown mode falls back to CFB, which matches the fallback in encrypt only if both calls
    // receive the same mode string.
    if      (mode.compareTo("ECB")==0) result=decrypt_ecb(hplain, padding);
    else if (mode.compareTo("CFB")==0) result=decrypt_cfb(hplain, iv, padding);
    else if (mode.compareTo("CTR")==0) result=decrypt_ctr(hplain, iv, padding);
    else {
      System.err.println("encrypt(): Unknown mode "+mode+". Using CFB by default.");
      result=decrypt_cfb(hplain,iv,padding);
    }
    return result;
  }
}
//------------------------------------------------------------------------------
