/*
 * Reads a 48-byte status block through getters only, as signed bytes and big-endian shorts. When
 * StatusFrame builds it over its own array, it reflects whatever loadFrame last copied in and
 * keeps no copy of its own.
 */
package app.landenor.AirSystem;

/**
 * Read-only view of 48 bytes, by default StatusFrame bytes 52-99. Big-endian shorts sit at 12, 18, 24,
 * 26 and 32; the rest are single signed bytes.
 */
public class StatusBlock{

    public byte[] data = new byte[48]; // Part of StatusFrame with offset 52
    private int offset = 0;

    public StatusBlock(){

    }

    /**
     * Keeps the reference, so the array must hold at least pOffset + 48 bytes. In StatusFrame, 52
     * + 48 ends at byte 99, just before the data block at 100.
     */
    public StatusBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    /**
     * Bytes come back signed, so 0xF6 reads as -10; mask with 0xff when the value is unsigned.
     */
    public byte getSlot0(){return data[offset +0]; }

    /**
     * Copies from other's offset to this block's offset, so a standalone block can keep a snapshot
     * of a frame view before the next loadFrame overwrites it.
     */
    public void copyFrom(StatusBlock other){
        for(int i=0; i<48; i++){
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
    public byte getSlot11(){return data[offset +11]; }
    public byte getSlot14(){return data[offset +14]; }
    public byte getSlot15(){return data[offset +15]; }
    /**
     * Big-endian with each byte masked, so 0x01, 0x90 give 400. Above 0x7FFF the short is
     * negative.
     */
    public short getWord12(){ int hi = (data[offset +12]&0xff)<<8; int lo = (data[offset +13]&0xff); return (short)(hi|lo); }
    public byte getSlot16(){return data[offset +16]; }
    public byte getSlot17(){return data[offset +17]; }
    public short getWord18(){ int hi = (data[offset +18]&0xff)<<8; int lo = (data[offset +19]&0xff); return (short)(hi|lo); }

    public byte getSlot20(){return data[offset +20]; }
    public byte getSlot21(){return data[offset +21]; }

    public byte getSlot22(){return data[offset +22]; }
    public byte getSlot23(){return data[offset +23]; }

    public short getWord24(){ int hi = (data[offset +24]&0xff)<<8; int lo = (data[offset +25]&0xff); return (short)(hi|lo); }

    public short getWord26(){ int hi = (data[offset +26]&0xff)<<8; int lo = (data[offset +27]&0xff); return (short)(hi|lo); }
    public byte getSlot28(){return data[offset +28]; }
    public byte getSlot29(){return data[offset +29]; }
    public byte getSlot30(){return data[offset +30]; }
    public byte getSlot31(){return data[offset +31]; }

    public short getWord32(){ int hi = (data[offset +32]&0xff)<<8; int lo = (data[offset +33]&0xff); return (short)(hi|lo); }
    public byte getSlot37(){return data[offset +37]; }
    public byte getSlot38(){return data[offset +38]; }

}
