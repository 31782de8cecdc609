/*
 * Static helpers that pad a byte array to whole blocks and strip that padding again. Three schemes
 * are offered: zero filler, repeated length bytes, or random filler, each ending with the pad
 * length. Adding always appends 1 to blocklength bytes, so aligned input gains a full block; 5
 * bytes with block 8 gain 3. Removal reads the last byte as the pad length and drops that many
 * bytes, the same way for all three schemes.
 */
package com.sellanex;

import java.security.SecureRandom;

public class encoding_padding {
    /**
     * One shared generator supplies the random filler for the ISO scheme.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    public static byte [] add_ansix923padding (byte [] in, int blocklength){
      int pad_length = blocklength - in.length%blocklength;
      byte [] temp = new byte [in.length + pad_length];

      for (int i=0; i<in.length; i++){
        temp[i] = in[i];
      }
      for (int i=in.length; i!=in.length+pad_length-1; i++){
        temp[i] = (byte)0;
      }
      temp[in.length + pad_length - 1] = (byte)pad_length;

      return temp;
    }

    public static byte [] remove_ansix923padding (byte [] in, int blocklength) {
      // & 0xff reads the length byte as unsigned, so 0x80 means 128 and not -128. blocklength is
      // not used here.
      int pad_length = in[in.length-1] & 0xff;
      byte [] temp = new byte [in.length - pad_length];
      for (int i=0; i<in.length-pad_length; i++){
        temp[i] = in[i];
      }
      return temp;
    }

    public static byte [] add_pkcs7padding (byte [] in, int blocklength){
      int pad_length = blocklength - in.length%blocklength;
      byte [] temp = new byte [in.length + pad_length];

      for (int i=0; i<in.length; i++){
        temp[i] = in[i];
      }
      for (int i=in.length; i!=in.length+pad_length; i++){
        temp[i] = (byte)pad_length;
      }
      return temp;
    }

    public static byte [] remove_pkcs7padding (byte [] in, int blocklength) {
      int pad_length = in[in.length-1] & 0xff;
      byte [] temp = new byte [in.length - pad_length];
      for (int i=0; i<in.length-pad_length; i++){
        temp[i] = in[i];
      }
      return temp;
    }

    public static byte [] add_iso10126padding (byte [] in, int blocklength){
      int pad_length = blocklength - in.length%blocklength;
      byte [] temp = new byte [in.length + pad_length];
      // pad_length-1 random bytes fill all but the last pad byte. pad_length is at least 1, so
      // this size is never negative.
      byte [] rtemp = new byte [pad_length - 1];
	
      secureRandom.nextBytes(rtemp);

      for (int i=0; i<in.length; i++){
        temp[i] = in[i];
      }
      for (int i=in.length; i!=in.length+pad_length - 1; i++){
        temp[i] = rtemp[i-in.length];
      }
      temp[in.length + pad_length - 1] = (byte)pad_length;

      return temp;
    }

    public static byte [] remove_iso10126padding (byte [] in, int blocklength) {
      int pad_length = in[in.length-1] & 0xff;
      byte [] temp = new byte [in.length - pad_length];
      for (int i=0; i<in.length-pad_length; i++){
        temp[i] = in[i];
      }
      return temp;
    }

}
