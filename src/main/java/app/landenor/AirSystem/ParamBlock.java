/*
 * Reads a 40-byte parameter block as signed bytes, big-endian shorts and single bits, with no
 * setters. The bit getters and getSlot8 read the same byte 8, the first as separate flags and the
 * second as a whole.
 */
package app.landenor.AirSystem;

/**
 * Read-only view of 40 bytes, by default StatusFrame bytes 12-51. It holds single bytes 0-19 and 36-37,
 * big-endian shorts at 20-35, and bits 0-3 inside byte 8.
 */
public class ParamBlock{

    public byte[] data = new byte[40]; // Part of StatusFrame with offset 12
    private int offset = 0;

    public ParamBlock(){

    }

    /**
     * Keeps the reference, so reads always reflect the current contents of pData, for example
     * after StatusFrame.loadFrame.
     */
    public ParamBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    /**
     * Masks each byte with 0xff before combining, so bytes 0x00, 0xC8 give 200 rather than a
     * sign-extended negative. Results above 0x7FFF are still negative once cast to short.
     */
    public short getWord24(){ int hi = (data[offset +24]&0xff)<<8; int lo = (data[offset +25]&0xff); return (short)(hi|lo); }
    public short getWord26(){ int hi = (data[offset +26]&0xff)<<8; int lo = (data[offset +27]&0xff); return (short)(hi|lo); }
    public short getWord28(){ int hi = (data[offset +28]&0xff)<<8; int lo = (data[offset +29]&0xff); return (short)(hi|lo); }
    public short getWord30(){ int hi = (data[offset +30]&0xff)<<8; int lo = (data[offset +31]&0xff); return (short)(hi|lo); }
    public short getWord32(){ int hi = (data[offset +32]&0xff)<<8; int lo = (data[offset +33]&0xff); return (short)(hi|lo); }
    public short getWord34(){ int hi = (data[offset +34]&0xff)<<8; int lo = (data[offset +35]&0xff); return (short)(hi|lo); }

    public byte getSlot36(){return data[offset +36]; }

    public byte getSlot37(){return data[offset +37]; }

    // byte at offset 0
    public byte getSlot0(){
        // Shifting by 0 leaves the value unchanged, so this returns byte 0 as it is, signed.
        return (byte)( data[offset +0] >> 0);
    }

    /**
     * Copies 40 bytes from other's offset to this block's offset, so a standalone block can take a
     * snapshot of a frame view. Both arrays need 40 bytes past their offset.
     */
    public void copyFrom(ParamBlock other){
        for(int i=0; i<40; i++){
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

    /**
     * Shifting and then masking with 1 gives 0 or 1 even for a negative byte. For 0x8A (1000
     * 1010), getBit0 returns 0, getBit1 returns 1 and getBit3 returns 1.
     */
    public byte getBit0(){ return (byte)((data[offset +8] >> 0) & 1); }
    public byte getBit1(){ return (byte)((data[offset +8] >> 1) & 1); }
    public byte getBit2(){ return (byte)((data[offset +8] >> 2) & 1); }
    public byte getBit3(){ return (byte)((data[offset +8] >> 3) & 1); }

    public byte getSlot9(){return data[offset +9]; }
    public byte getSlot10(){return data[offset +10]; }
    public byte getSlot11(){return data[offset +11]; }
    public byte getSlot12(){return data[offset +12]; }
    public byte getSlot13(){return data[offset +13]; }
    public byte getSlot14(){return data[offset +14]; }
    public byte getSlot15(){return data[offset +15]; }
    public byte getSlot16(){return data[offset +16]; }
    public byte getSlot17(){return data[offset +17]; }
    public byte getSlot18(){return data[offset +18]; }
    public byte getSlot19(){return data[offset +19]; }
    public short getWord20(){ int hi = (data[offset +20]&0xff)<<8; int lo = (data[offset +21]&0xff); return (short)(hi|lo); }
    public short getWord22(){ int hi = (data[offset +22]&0xff)<<8; int lo = (data[offset +23]&0xff); return (short)(hi|lo); }

}
