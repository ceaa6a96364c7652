/*
 * Reads and writes a 34-byte record of single signed bytes and big-endian shorts, over its own
 * array or a shared one at an offset. Getters and setters work on the same bytes with no
 * validation, so a value written through setWord14 reads back unchanged through getWord14. An
 * index past the end of the array throws ArrayIndexOutOfBoundsException.
 */
package app.landenor.AirSystem;

/**
 * 34-byte record, standalone or a view at an offset. Single bytes sit at 0-9, 12-13, 16-17, 22-25
 * and 28-33, and big-endian shorts at 10, 14, 18, 20 and 26.
 * As the app fills it (AirStatus.timerState/timerSettings, the outdoor unit): 0 mid-coil, 1 outlet,
 * 2 discharge pipe, 3 ambient, 4 suction pipe, 5 control device temperature, 7 water inlet, 8 water
 * outlet, 9 compressor speed, 10 compressor current, 12/13 fan, 14 capacity, 16 %demand, 17
 * compressor status, 18/20/22 protection status, 24 inverter error, 26 system power, 28 max.
 * running demand, 29-33 error log 1-5.
 */
public class ControlBlock{

    public byte[] data = new byte[34];
    private int offset = 0;

    public ControlBlock(){

    }

    /**
     * Keeps the reference, so reads and writes go to pData at pOffset + n, and the array must hold
     * at least pOffset + 34 bytes.
     */
    public ControlBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    // byte at offset 0
    public byte getSlot0(){ return data[offset +0]; }

    public void setSlot0(byte val){ data[offset +0] = val; }

    /**
     * Copies index by index from the start of both arrays for data.length bytes, without using
     * either offset. For two default-constructed blocks that is all 34 bytes, and other.data must
     * be at least as long as data.
     */
    public void copyFrom(ControlBlock other){
        for(int i=0; i<data.length; i++){
            data[i] = other.data[i];
        }
    }

    // short at offset 10
    public void setWord10(short val){ data[offset + 10] = (byte)(val>>8); data[offset + 11] = (byte)(val); }

    public byte getSlot1(){ return data[offset +1]; }

    public void setSlot1(byte val){ data[offset +1] = val; }

    // short at offset 14
    public void setWord14(short val){ data[offset + 14] = (byte)(val>>8); data[offset + 15] = (byte)(val); }

    public byte getSlot2(){ return data[offset +2]; }

    public void setSlot2(byte val){ data[offset +2] = val; }

    // short at offset 18
    public void setWord18(short val){ data[offset + 18] = (byte)(val>>8); data[offset + 19] = (byte)(val); }

    public byte getSlot3(){ return data[offset +3]; }

    public void setSlot3(byte val){ data[offset +3] = val; }

    // short at offset 20
    public void setWord20(short val){ data[offset + 20] = (byte)(val>>8); data[offset + 21] = (byte)(val); }

    public byte getSlot4(){ return data[offset +4]; }

    public void setSlot4(byte val){ data[offset +4] = val; }

    // short at offset 26
    public void setWord26(short val){ data[offset + 26] = (byte)(val>>8); data[offset + 27] = (byte)(val); }

    public byte getSlot5(){ return data[offset +5]; }

    public void setSlot5(byte val){ data[offset +5] = val; }

    public byte getSlot7(){ return data[offset +7]; }

    public void setSlot6(byte val){ data[offset +6] = val; }

    public byte getSlot8(){ return data[offset +8]; }

    public void setSlot7(byte val){ data[offset +7] = val; }

    public byte getSlot9(){ return data[offset +9]; }

    public void setSlot8(byte val){ data[offset +8] = val; }

    /**
     * Reverses setWord10, which stores the high byte first: 0x1234 is stored as 0x12 at 10 and
     * 0x34 at 11. Masking each byte with 0xff stops sign extension. Bytes 0x01, 0xF4 give 0x0100 |
     * 0xF4 = 500, whereas an unmasked 0xF4 would become 0xFFFFFFF4 and wipe the high byte. Values
     * above 0x7FFF come back negative after the cast to short.
     */
    public short getWord10(){ int hi = (data[offset +10]&0xff)<<8; int lo = (data[offset +11]&0xff); return (short)(hi|lo); }

    public void setSlot9(byte val){ data[offset +9] = val; }

    public byte getSlot12(){ return data[offset +12]; }

    public void setSlot12(byte val){ data[offset +12] = val; }

    public byte getSlot13(){ return data[offset +13]; }

    public void setSlot13(byte val){ data[offset +13] = val; }

    public short getWord14(){ int hi = (data[offset +14]&0xff)<<8; int lo = (data[offset +15]&0xff); return (short)(hi|lo); }

    public void setSlot16(byte val){ data[offset +16] = val; }

    public byte getSlot16(){ return data[offset +16]; }

    public void setSlot17(byte val){ data[offset +17] = val; }

    public byte getSlot17(){ return data[offset +17]; }

    public void setSlot22(byte val){ data[offset +22] = val; }

    public short getWord26(){ int hi = (data[offset +26]&0xff)<<8; int lo = (data[offset +27]&0xff); return (short)(hi|lo); }

    public void setSlot23(byte val){ data[offset +23] = val; }

    /**
     * Bytes 29-33 are returned signed, so callers wanting 0-255 should mask with 0xff; for
     * example, 0xC8 reads as -56.
     */
    public byte getSlot29(){ return data[offset +29]; }

    public void setSlot24(byte val){ data[offset +24] = val; }

    public byte getSlot30(){ return data[offset +30]; }

    public void setSlot25(byte val){ data[offset +25] = val; }

    public byte getSlot31(){ return data[offset +31]; }

    public void setSlot28(byte val){ data[offset +28] = val; }

    public byte getSlot32(){ return data[offset +32]; }

    public void setSlot29(byte val){ data[offset +29] = val; }

    public byte getSlot33(){ return data[offset +33]; }

    public void setSlot30(byte val){ data[offset +30] = val; }

    public void setSlot31(byte val){ data[offset +31] = val; }

    public void setSlot32(byte val){ data[offset +32] = val; }

    public void setSlot33(byte val){ data[offset +33] = val; }

}
