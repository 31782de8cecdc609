/*
 * Computes CRC-32 checksums of a string's bytes and returns each one as lowercase hex without
 * leading zeros. crc32_table_sum and getHashOfStr_utf fold the bytes into a 32-bit register
 * through a local 256-entry lookup table, and differ only in how the string becomes bytes.
 * crc32_direct_sum does the same register fold on getBytes() output, but works out each byte's
 * term bit by bit from the polynomial. getHashOfStr just forwards to crc32_table_sum. The class
 * has no fields, and every method starts from an all-ones register and inverts it at the end, so
 * calls do not depend on each other or on their order.
 */
package com.sellanex;

// CRC-32 (полином 0xEDB88320): каждый новый байт дополняет
// предыдущее значение контрольной суммы
public class hash_crc32 {

    /**
     * Folds the bytes of str_row into the register by table lookup and returns the inverted
     * register as hex. The lookup table is a local array built again on every call, so nothing
     * survives between calls and the result depends only on the input bytes. A null str_row fails
     * with NullPointerException at getBytes.
     */
    static public String crc32_table_sum(String str_row){
        // The register starts with all 32 bits set. With a zero start, leading zero bytes would
        // leave the register at zero and so would not change the checksum.
        int crc = 0xFFFFFFFF;
        // Index 0 is never assigned below and keeps Java's default 0, so a byte whose look_at is 0
        // only shifts the register right by 8.
        int[] table=new int[256];


        // The 255 constants are signed int literals. Entries shown as negative have bit 31 set,
        // which matters only when they are printed, since every later operation is bitwise.
        table[1]=1996959894;
        table[2]=-301047508;
        table[3]=-1727442502;
        table[4]=124634137;
        table[5]=1886057615;
        table[6]=-379345611;
        table[7]=-1637575261;
        table[8]=249268274;
        table[9]=2044508324;
        table[10]=-522852066;
        table[11]=-1747789432;
        table[12]=162941995;
        table[13]=2125561021;
        table[14]=-407360249;
        table[15]=-1866523247;
        table[16]=498536548;
        table[17]=1789927666;
        table[18]=-205950648;
        table[19]=-2067906082;
        table[20]=450548861;
        table[21]=1843258603;
        table[22]=-187386543;
        table[23]=-2083289657;
        table[24]=325883990;
        table[25]=1684777152;
        table[26]=-43845254;
        table[27]=-1973040660;
        table[28]=335633487;
        table[29]=1661365465;
        table[30]=-99664541;
        table[31]=-1928851979;
        table[32]=997073096;
        table[33]=1281953886;
        table[34]=-715111964;
        table[35]=-1570279054;
        table[36]=1006888145;
        table[37]=1258607687;
        table[38]=-770865667;
        table[39]=-1526024853;
        table[40]=901097722;
        table[41]=1119000684;
        table[42]=-608450090;
        table[43]=-1396901568;
        table[44]=853044451;
        table[45]=1172266101;
        table[46]=-589951537;
        table[47]=-1412350631;
        table[48]=651767980;
        table[49]=1373503546;
        table[50]=-925412992;
        table[51]=-1076862698;
        table[52]=565507253;
        table[53]=1454621731;
        table[54]=-809855591;
        table[55]=-1195530993;
        table[56]=671266974;
        table[57]=1594198024;
        table[58]=-972236366;
        table[59]=-1324619484;
        table[60]=795835527;
        table[61]=1483230225;
        table[62]=-1050600021;
        table[63]=-1234817731;
        table[64]=1994146192;
        table[65]=31158534;
        table[66]=-1731059524;
        table[67]=-271249366;
        table[68]=1907459465;
        table[69]=112637215;
        table[70]=-1614814043;
        table[71]=-390540237;
        table[72]=2013776290;
        table[73]=251722036;
        table[74]=-1777751922;
        table[75]=-519137256;
        table[76]=2137656763;
        table[77]=141376813;
        table[78]=-1855689577;
        table[79]=-429695999;
        table[80]=1802195444;
        table[81]=476864866;
        table[82]=-2056965928;
        table[83]=-228458418;
        table[84]=1812370925;
        table[85]=453092731;
        table[86]=-2113342271;
        table[87]=-183516073;
        table[88]=1706088902;
        table[89]=314042704;
        table[90]=-1950435094;
        table[91]=-54949764;
        table[92]=1658658271;
        table[93]=366619977;
        table[94]=-1932296973;
        table[95]=-69972891;
        table[96]=1303535960;
        table[97]=984961486;
        table[98]=-1547960204;
        table[99]=-725929758;
        table[100]=1256170817;
        table[101]=1037604311;
        table[102]=-1529756563;
        table[103]=-740887301;
        table[104]=1131014506;
        table[105]=879679996;
        table[106]=-1385723834;
        table[107]=-631195440;
        table[108]=1141124467;
        table[109]=855842277;
        table[110]=-1442165665;
        table[111]=-586318647;
        table[112]=1342533948;
        table[113]=654459306;
        table[114]=-1106571248;
        table[115]=-921952122;
        table[116]=1466479909;
        table[117]=544179635;
        table[118]=-1184443383;
        table[119]=-832445281;
        table[120]=1591671054;
        table[121]=702138776;
        table[122]=-1328506846;
        table[123]=-942167884;
        table[124]=1504918807;
        table[125]=783551873;
        table[126]=-1212326853;
        table[127]=-1061524307;
        table[128]=-306674912;
        table[129]=-1698712650;
        table[130]=62317068;
        table[131]=1957810842;
        table[132]=-355121351;
        table[133]=-1647151185;
        table[134]=81470997;
        table[135]=1943803523;
        table[136]=-480048366;
        table[137]=-1805370492;
        table[138]=225274430;
        table[139]=2053790376;
        table[140]=-468791541;
        table[141]=-1828061283;
        table[142]=167816743;
        table[143]=2097651377;
        table[144]=-267414716;
        table[145]=-2029476910;
        table[146]=503444072;
        table[147]=1762050814;
        table[148]=-144550051;
        table[149]=-2140837941;
        table[150]=426522225;
        table[151]=1852507879;
        table[152]=-19653770;
        table[153]=-1982649376;
        table[154]=282753626;
        table[155]=1742555852;
        table[156]=-105259153;
        table[157]=-1900089351;
        table[158]=397917763;
        table[159]=1622183637;
        table[160]=-690576408;
        table[161]=-1580100738;
        table[162]=953729732;
        table[163]=1340076626;
        table[164]=-776247311;
        table[165]=-1497606297;
        table[166]=1068828381;
        table[167]=1219638859;
        table[168]=-670225446;
        table[169]=-1358292148;
        table[170]=906185462;
        table[171]=1090812512;
        table[172]=-547295293;
        table[173]=-1469587627;
        table[174]=829329135;
        table[175]=1181335161;
        table[176]=-882789492;
        table[177]=-1134132454;
        table[178]=628085408;
        table[179]=1382605366;
        table[180]=-871598187;
        table[181]=-1156888829;
        table[182]=570562233;
        table[183]=1426400815;
        table[184]=-977650754;
        table[185]=-1296233688;
        table[186]=733239954;
        table[187]=1555261956;
        table[188]=-1026031705;
        table[189]=-1244606671;
        table[190]=752459403;
        table[191]=1541320221;
        table[192]=-1687895376;
        table[193]=-328994266;
        table[194]=1969922972;
        table[195]=40735498;
        table[196]=-1677130071;
        table[197]=-351390145;
        table[198]=1913087877;
        table[199]=83908371;
        table[200]=-1782625662;
        table[201]=-491226604;
        table[202]=2075208622;
        table[203]=213261112;
        table[204]=-1831694693;
        table[205]=-438977011;
        table[206]=2094854071;
        table[207]=198958881;
        table[208]=-2032938284;
        table[209]=-237706686;
        table[210]=1759359992;
        table[211]=534414190;
        table[212]=-2118248755;
        table[213]=-155638181;
        table[214]=1873836001;
        table[215]=414664567;
        table[216]=-2012718362;
        table[217]=-15766928;
        table[218]=1711684554;
        table[219]=285281116;
        table[220]=-1889165569;
        table[221]=-127750551;
        table[222]=1634467795;
        table[223]=376229701;
        table[224]=-1609899400;
        table[225]=-686959890;
        table[226]=1308918612;
        table[227]=956543938;
        table[228]=-1486412191;
        table[229]=-799009033;
        table[230]=1231636301;
        table[231]=1047427035;
        table[232]=-1362007478;
        table[233]=-640263460;
        table[234]=1088359270;
        table[235]=936918000;
        table[236]=-1447252397;
        table[237]=-558129467;
        table[238]=1202900863;
        table[239]=817233897;
        table[240]=-1111625188;
        table[241]=-893730166;
        table[242]=1404277552;
        table[243]=615818150;
        table[244]=-1160759803;
        table[245]=-841546093;
        table[246]=1423857449;
        table[247]=601450431;
        table[248]=-1285129682;
        table[249]=-1000256840;
        table[250]=1567103746;
        table[251]=711928724;
        table[252]=-1274298825;
        table[253]=-1022587231;
        table[254]=1510334235;
        table[255]=755167117;

        // getBytes() uses the JVM's default charset, so text outside ASCII can give different
        // bytes, and so a different checksum, on systems with different defaults. An empty string
        // gives an empty array.
        byte[] bytes = str_row.getBytes();

        // Each byte is widened to int with sign extension: the byte 0xC3 arrives as 0xFFFFFFC3,
        // which is -61.
        for (int bt : bytes)
        {
            // The & 0xFF keeps only the low 8 bits, which drops that sign extension and keeps the
            // index in 0..255. Worked: a first byte 'A' (0x41) with crc 0xFFFFFFFF gives
            // 0xFFFFFFBE & 0xFF = 0xBE = 190.
            int look_at = (crc ^ bt) & 0xFF;
            // Из таблицы выбирается элемент, соответствующий значению look_at
            // А crc сдвигается на 8 разрядов вправо
            // Новое значение получается операцией XOR из полученных значений
            int tb_value = table[look_at];
            // The unsigned >>> shifts zeros into the top byte. A signed >> would copy bit 31, so
            // from the start value it would give 0xFFFFFFFF instead of 0x00FFFFFF and the checksum
            // would change.
            crc = (crc >>> 8) ^ tb_value;
        }

        // The final bitwise NOT undoes the all-ones start. Integer.toHexString prints the value as
        // unsigned lowercase hex without leading zeros, so the result is 1 to 8 characters long.
        // An empty string leaves crc at 0xFFFFFFFF and returns "0".
        String res = Integer.toHexString(~crc);

        return  res;
    }

    /**
     * Folds the default-charset bytes into the register in the same order as crc32_table_sum, but
     * builds each byte's 32-bit term with eight shift steps against the polynomial instead of
     * reading a table.
     */
    static public String crc32_direct_sum(String str_row){
      // Bit 31 of this constant is set, so as an int literal it is negative; only its bit pattern
      // is used.
      int  polynom =	0xEDB88320;
      // key and crc both start at all ones and are set equal after every byte. key is therefore
      // the register value from which the next byte's low 8 bits are taken.
      int key = 0xFFFFFFFF;
      int crc = 0xFFFFFFFF;



        // Uses the same default-charset conversion as crc32_table_sum, so both methods see the
        // same bytes for the same string.
        byte[] bytes = str_row.getBytes();

        for (int bt : bytes)
        {
            // The register's low byte is XORed with the input byte and masked to 0..255, exactly
            // as look_at is. The mask also removes the byte's sign extension.
            int Tempr = (key ^ bt) & 0xFF;
            // Makes one pass per bit of that byte. Worked: a Tempr of 0 stays 0 through all eight
            // passes, which matches table[0] being 0 in the table methods; a Tempr of 1 becomes
            // 0xEDB88320 on the first pass, and the other seven passes act on that value.
            for (int j = 0; j < 8; j++)     // By 8
            {
                // When the low bit is 1, the shifted value is XORed with the polynomial; otherwise
                // it is only shifted. >>> is needed because after an XOR with the polynomial bit
                // 31 is set, and a signed shift would copy it downward.
                if ((Tempr & 1) == 1)
                    Tempr = (Tempr>>> 1) ^ polynom;
                else
                    Tempr =  Tempr  >>> 1;
            }
            // Shift binds tighter than XOR, so this reads (crc >>> 8) ^ Tempr, the same update as
            // in the table method. Copying the result into crc keeps key and crc equal.
            key = crc>>> 8 ^ Tempr;
            crc = key;
        }

        // Finishes the same way as the table method: invert, then print as unsigned hex with no
        // leading zeros, which gives "0" for an empty string.
        String res = Integer.toHexString(~crc);

        return  res;
    }

    /**
     * Returns exactly what crc32_table_sum gives, so callers also get its default-charset byte
     * conversion.
     */
    static public String getHashOfStr(String str_row){
        return crc32_table_sum(str_row);
    }


    /**
     *
     * CRC-32 по байтам строки, полученным через Utils.StringToBytes_utf
     */
    static public String getHashOfStr_utf(String str_row){
        // Uses the same register start and lookup steps as crc32_table_sum; only the byte source
        // differs. The table below is a separate copy, so editing it changes the results of this
        // method alone.
        int crc = 0xFFFFFFFF;
        int[] table=new int[256];


        table[1]=1996959894;
        table[2]=-301047508;
        table[3]=-1727442502;
        table[4]=124634137;
        table[5]=1886057615;
        table[6]=-379345611;
        table[7]=-1637575261;
        table[8]=249268274;
        table[9]=2044508324;
        table[10]=-522852066;
        table[11]=-1747789432;
        table[12]=162941995;
        table[13]=2125561021;
        table[14]=-407360249;
        table[15]=-1866523247;
        table[16]=498536548;
        table[17]=1789927666;
        table[18]=-205950648;
        table[19]=-2067906082;
        table[20]=450548861;
        table[21]=1843258603;
        table[22]=-187386543;
        table[23]=-2083289657;
        table[24]=325883990;
        table[25]=1684777152;
        table[26]=-43845254;
        table[27]=-1973040660;
        table[28]=335633487;
        table[29]=1661365465;
        table[30]=-99664541;
        table[31]=-1928851979;
        table[32]=997073096;
        table[33]=1281953886;
        table[34]=-715111964;
        table[35]=-1570279054;
        table[36]=1006888145;
        table[37]=1258607687;
        table[38]=-770865667;
        table[39]=-1526024853;
        table[40]=901097722;
        table[41]=1119000684;
        table[42]=-608450090;
        table[43]=-1396901568;
        table[44]=853044451;
        table[45]=1172266101;
        table[46]=-589951537;
        table[47]=-1412350631;
        table[48]=651767980;
        table[49]=1373503546;
        table[50]=-925412992;
        table[51]=-1076862698;
        table[52]=565507253;
        table[53]=1454621731;
        table[54]=-809855591;
        table[55]=-1195530993;
        table[56]=671266974;
        table[57]=1594198024;
        table[58]=-972236366;
        table[59]=-1324619484;
        table[60]=795835527;
        table[61]=1483230225;
        table[62]=-1050600021;
        table[63]=-1234817731;
        table[64]=1994146192;
        table[65]=31158534;
        table[66]=-1731059524;
        table[67]=-271249366;
        table[68]=1907459465;
        table[69]=112637215;
        table[70]=-1614814043;
        table[71]=-390540237;
        table[72]=2013776290;
        table[73]=251722036;
        table[74]=-1777751922;
        table[75]=-519137256;
        table[76]=2137656763;
        table[77]=141376813;
        table[78]=-1855689577;
        table[79]=-429695999;
        table[80]=1802195444;
        table[81]=476864866;
        table[82]=-2056965928;
        table[83]=-228458418;
        table[84]=1812370925;
        table[85]=453092731;
        table[86]=-2113342271;
        table[87]=-183516073;
        table[88]=1706088902;
        table[89]=314042704;
        table[90]=-1950435094;
        table[91]=-54949764;
        table[92]=1658658271;
        table[93]=366619977;
        table[94]=-1932296973;
        table[95]=-69972891;
        table[96]=1303535960;
        table[97]=984961486;
        table[98]=-1547960204;
        table[99]=-725929758;
        table[100]=1256170817;
        table[101]=1037604311;
        table[102]=-1529756563;
        table[103]=-740887301;
        table[104]=1131014506;
        table[105]=879679996;
        table[106]=-1385723834;
        table[107]=-631195440;
        table[108]=1141124467;
        table[109]=855842277;
        table[110]=-1442165665;
        table[111]=-586318647;
        table[112]=1342533948;
        table[113]=654459306;
        table[114]=-1106571248;
        table[115]=-921952122;
        table[116]=1466479909;
        table[117]=544179635;
        table[118]=-1184443383;
        table[119]=-832445281;
        table[120]=1591671054;
        table[121]=702138776;
        table[122]=-1328506846;
        table[123]=-942167884;
        table[124]=1504918807;
        table[125]=783551873;
        table[126]=-1212326853;
        table[127]=-1061524307;
        table[128]=-306674912;
        table[129]=-1698712650;
        table[130]=62317068;
        table[131]=1957810842;
        table[132]=-355121351;
        table[133]=-1647151185;
        table[134]=81470997;
        table[135]=1943803523;
        table[136]=-480048366;
        table[137]=-1805370492;
        table[138]=225274430;
        table[139]=2053790376;
        table[140]=-468791541;
        table[141]=-1828061283;
        table[142]=167816743;
        table[143]=2097651377;
        table[144]=-267414716;
        table[145]=-2029476910;
        table[146]=503444072;
        table[147]=1762050814;
        table[148]=-144550051;
        table[149]=-2140837941;
        table[150]=426522225;
        table[151]=1852507879;
        table[152]=-19653770;
        table[153]=-1982649376;
        table[154]=282753626;
        table[155]=1742555852;
        table[156]=-105259153;
        table[157]=-1900089351;
        table[158]=397917763;
        table[159]=1622183637;
        table[160]=-690576408;
        table[161]=-1580100738;
        table[162]=953729732;
        table[163]=1340076626;
        table[164]=-776247311;
        table[165]=-1497606297;
        table[166]=1068828381;
        table[167]=1219638859;
        table[168]=-670225446;
        table[169]=-1358292148;
        table[170]=906185462;
        table[171]=1090812512;
        table[172]=-547295293;
        table[173]=-1469587627;
        table[174]=829329135;
        table[175]=1181335161;
        table[176]=-882789492;
        table[177]=-1134132454;
        table[178]=628085408;
        table[179]=1382605366;
        table[180]=-871598187;
        table[181]=-1156888829;
        table[182]=570562233;
        table[183]=1426400815;
        table[184]=-977650754;
        table[185]=-1296233688;
        table[186]=733239954;
        table[187]=1555261956;
        table[188]=-1026031705;
        table[189]=-1244606671;
        table[190]=752459403;
        table[191]=1541320221;
        table[192]=-1687895376;
        table[193]=-328994266;
        table[194]=1969922972;
        table[195]=40735498;
        table[196]=-1677130071;
        table[197]=-351390145;
        table[198]=1913087877;
        table[199]=83908371;
        table[200]=-1782625662;
        table[201]=-491226604;
        table[202]=2075208622;
        table[203]=213261112;
        table[204]=-1831694693;
        table[205]=-438977011;
        table[206]=2094854071;
        table[207]=198958881;
        table[208]=-2032938284;
        table[209]=-237706686;
        table[210]=1759359992;
        table[211]=534414190;
        table[212]=-2118248755;
        table[213]=-155638181;
        table[214]=1873836001;
        table[215]=414664567;
        table[216]=-2012718362;
        table[217]=-15766928;
        table[218]=1711684554;
        table[219]=285281116;
        table[220]=-1889165569;
        table[221]=-127750551;
        table[222]=1634467795;
        table[223]=376229701;
        table[224]=-1609899400;
        table[225]=-686959890;
        table[226]=1308918612;
        table[227]=956543938;
        table[228]=-1486412191;
        table[229]=-799009033;
        table[230]=1231636301;
        table[231]=1047427035;
        table[232]=-1362007478;
        table[233]=-640263460;
        table[234]=1088359270;
        table[235]=936918000;
        table[236]=-1447252397;
        table[237]=-558129467;
        table[238]=1202900863;
        table[239]=817233897;
        table[240]=-1111625188;
        table[241]=-893730166;
        table[242]=1404277552;
        table[243]=615818150;
        table[244]=-1160759803;
        table[245]=-841546093;
        table[246]=1423857449;
        table[247]=601450431;
        table[248]=-1285129682;
        table[249]=-1000256840;
        table[250]=1567103746;
        table[251]=711928724;
        table[252]=-1274298825;
        table[253]=-1022587231;
        table[254]=1510334235;
        table[255]=755167117;

        // Bytes come from Utils.StringToBytes_utf instead of getBytes(), so this result can differ
        // from getHashOfStr for the same string when the two conversions give different bytes.
        byte[] bytes = Utils.StringToBytes_utf(str_row);

        for (int bt : bytes)
        {
            // Same masked index as in crc32_table_sum: the mask removes sign extension from bytes
            // at or above 0x80 and keeps the index in 0..255.
            int look_at = (crc ^ bt) & 0xFF;
            // Из таблицы выбирается элемент, соответствующий значению look_at
            // А crc сдвигается на 8 разрядов вправо
            // Новое значение получается операцией XOR из полученных значений
            int tb_value = table[look_at];
            // The unsigned shift brings zeros into the top byte before the table entry is XORed
            // in.
            crc = (crc >>> 8) ^ tb_value;
        }

        // Inverts the register and prints it as unsigned lowercase hex without leading zeros, so
        // results vary in length; an empty byte array gives "0".
        String res = Integer.toHexString(~crc);

        return  res;
    }

}
