/*
 * Exposes a 126-byte block through getters only. Most return single signed bytes, one returns a
 * big-endian short, and three return fresh copies of the label, serial and address ranges. Built
 * over StatusFrame's array, it reads whatever loadFrame last copied in.
 */
package app.landenor.AirSystem;

/**
 * Read-only view of 126 bytes, by default StatusFrame bytes 100-225. The label is at 40-52, the serial
 * at 54-67 and the six-byte address at 70-75.
 */
public class DataBlock{

    public byte[] data = new byte[126]; // Part of StatusFrame with offset 100
    private int offset = 0;

    public DataBlock(){

    }

    public DataBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    public byte getSlot0(){return data[offset +0]; }

    /**
     * Uses both offsets, so it can copy between a standalone block and a frame view; both arrays
     * need 126 bytes past their offset.
     */
    public void copyFrom(DataBlock other){
        for(int i=0; i<126; i++){
            data[offset +i] = other.data[other.offset +i];
        }
    }

    public byte getSlot1(){return data[offset +1]; }
    public byte getSlot2(){return data[offset +2]; }
    public byte getSlot3(){return data[offset +3]; }
    public byte getSlot4(){return data[offset +4]; }
    public byte getSlot5(){return data[offset +5]; }
    public byte getSlot6(){return data[offset +6]; }
    public byte getSlot7(){return data[offset +7]; }
    public byte getSlot8(){return data[offset +8]; }
    public byte getSlot9(){return data[offset +9]; }
    public byte getSlot10(){return data[offset +10]; }
    public short getWord12(){ int hi = (data[offset +12]&0xff)<<8; int lo = (data[offset +13]&0xff); return (short)(hi|lo); }
    public byte getSlot14(){return data[offset +14]; }
    public byte getSlot16(){return data[offset +16]; }
    public byte getSlot20(){return data[offset +20]; }

    /**
     * Copies only 13 bytes (40-52) and forces a zero at index 13. The result is a 14-byte string
     * that ends in a terminator even when the source does not.
     */
    public byte[] getLabel(){
        byte[] result = new byte[14];
        int i=0;
        for(i=0; i<13; i++){
            result[i] = data[offset+40+i];
        }
        result[i] = 0; // Termination character
        return result;
    }

    /**
     * Unlike getLabel, copies all 14 bytes raw with no forced terminator.
     */
    public byte[] getSerial(){
        byte[] result = new byte[14];
        for(int i=0; i<14; i++){
            result[i] = data[offset+54+i];
        }
        return result;
    }

    public byte[] getAddress(){
        byte[] result = new byte[6];
        result[0] = data[offset+70];
        result[1] = data[offset+71];
        result[2] = data[offset+72];
        result[3] = data[offset+73];
        result[4] = data[offset+74];
        result[5] = data[offset+75];
        return result;
    }

}
