/*
 * Holds a 144-byte register that move() steps as a feedback shift: each step builds one byte from
 * reg[0] and reg[72], moves every byte down one place and stores the new byte at reg[143]. getReg
 * returns a copy.
 */
package com.sellanex;

public class registr {


    private byte[] reg=new byte[144]; // 144 ячейки по 1 байту


    public registr(){
        for(int i=0; i<144;i++){
            reg[i]=0;
        }
    }

    public registr(byte[] initData){

        int len=144;
        // At most 144 bytes are copied; shorter input leaves the rest zero.
        if(initData.length<=144){
            len=initData.length;
        }

        for(int i=0; i<len;i++){
            reg[i]=initData[i];
        }

    }

    private int getBit(byte byte_for_bit,int nomer){

        int res=0;

        res=byte_for_bit>>nomer;
        res=res&1;   //на бит

        return res;
    }

    public void move(int num){

        for(int i=0; i<num;i++){
            byte k_0=(byte)(reg[0]^((reg[0] << 1)|1)^reg[72]);
            if(getBit(reg[0],7)==1){
                k_0^=(byte)(1<<7);
                k_0^=(byte)(1<<6);
                k_0^=(byte)(1<<5);
                k_0^=(byte)(1<<2);
                k_0^=(byte)(1<<1);
                k_0^=(byte)(1<<0);
            }
            for(int j=0;j<143;j++){
                reg[j]=reg[j+1];
            }
            reg[143]=k_0;

        }

    }



    public byte[] getReg(){
        byte[] tmp_res=new byte[144];

        for(int i=0; i<144; i++){
            tmp_res[i]=reg[i];
        }
        return tmp_res;
    }


}
