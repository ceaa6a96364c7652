/*
 * Reads and writes a 94-byte indoor-unit record through byte, short, bit and string accessors over
 * one array, either its own or a shared one at an offset. The string fields follow different
 * rules. The serial is cut at 13 bytes and terminated, while the name and key are zero padded to
 * 14 bytes and carry no terminator when full. Byte 8 is written both whole and bit by bit, so the
 * order of those calls decides its final value.
 */
package app.landenor.AirSystem;

/**
 * Fixed 94-byte record. Single bytes sit at 0-17, 24-27, 76-81 and 90-93, and big-endian shorts at
 * 18-23, 28-33 and 82-89. The serial is at 34-47, the name at 48-61 and the key at 62-75. Bits
 * 0-3 live inside byte 8.
 * As the app fills it (AirStatus.modeState/modeSettings, the indoor unit): 0 power bits, 1 mode,
 * 2 set temperature (x2 degrees), 3 room temperature, 4 set %RH, 5 room %RH, 6 fan, 7 swing,
 * 8 option bits, 13 max. running demand, 15 mid-coil, 16 outlet temperature, 17 %demand, 18 EXV
 * position, 20 capacity, 22 status (LED code), 24 protection, 26 water setting temperature,
 * 27 water temperature, 28 run time after cleaning, 30 timer on, 32 timer off, serial, name,
 * key = its password, 76 run demand limit, 77 option 1 (flags A),
 * 78 option 2 (flags B), 79 indoor type, 80 indoor model, 81 feature, 82 engineering display,
 * 84-88 PM2.5 sensors 1-3.
 */
public class SettingsBlock{

    public byte[] data = new byte[94];
    private int offset = 0;
    public SettingsBlock(){

    }
    /**
     * Keeps the reference, so every accessor indexes pData at pOffset + n and the array must hold
     * at least pOffset + 94 bytes. The owner sees each write at once.
     */
    public SettingsBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    // byte at offset 0
    public byte getSlot0(){
        // Shifting by 0 leaves the byte unchanged; this returns byte 0 signed.
        return (byte)( data[offset +0] >> 0);
    }

    public void setSlot0(byte val){
        data[offset +0] = val;
    }

    /**
     * Works on whole arrays from index 0 rather than at the offsets, copying data.length bytes.
     * For two default-constructed blocks that is all 94 bytes, and other.data must be at least as
     * long as data.
     */
    public void copyFrom(SettingsBlock other){
        for(int i=0; i<data.length; i++){
            data[i] = other.data[i];
        }
    }

    // short at offset 18
    public short getWord18(){
        // Masking with 0xff stops sign extension. Bytes 0x01, 0x2C give 0x0100 | 0x2C = 300;
        // without the mask, a low byte such as 0xF0 would turn the whole int negative.
        int hi = (data[offset +18]&0xff)<<8;
        int lo = (data[offset +19]&0xff);
        return (short)(hi|lo);
    }

    public void setWord18(short val){
        // High byte first: 300 (0x012C) stores 0x01 at 18 and 0x2C at 19. The byte casts drop all
        // but the low eight bits.
        data[offset + 18] = (byte)(val>>8);
        data[offset + 19] = (byte)(val);
    }

    // write 13 byte String at offset 34
    public void setSerial(byte[] value){

        int i=0;
        // Needs value to hold at least 13 bytes, or the loop throws
        // ArrayIndexOutOfBoundsException; anything past 13 bytes is ignored.
        for(i=0; i<13; i++){
            data[offset+34+i] = value[i];
        }
        // After the loop i is 13, so the terminator lands on byte 47, just before the name at
        // 48.
        data[offset+34+i] = 0; // Termination character
    }

    public byte[] getSerial(){
        byte[] result = new byte[14];
        int i=0;
        // Mirrors setSerial: 13 bytes, then a forced zero at index 13, whatever byte 47 holds.
        for(i=0; i<13; i++){
            result[i] = data[offset+34+i];
        }
        result[i] = 0; // Termination character
        return result;
    }

    public byte getSlot1(){return data[offset +1]; }

    public void setSlot1(byte val){ data[offset +1] = val; }

    public void setWord20(short val){
        data[offset + 20] = (byte)(val>>8);
        data[offset + 21] = (byte)(val);
    }

    // write up to 14 bytes at offset 48, zero padded
    public void setName(byte[] value){

        // Copies up to 14 bytes and zero-fills the rest. A 3-byte value fills 48-50 and zeroes
        // 51-61, while a 20-byte value is cut to its first 14 bytes with no terminator left. A
        // zero-length value zeroes the whole field.
        for(int i=0; i<14; i++){
            if(i<value.length){
                data[offset+48+i] = value[i];
            } else {
                data[offset+48+i] = 0; // Padding
            }
        }
    }

    public byte[] getName(){
        // Returns all 14 raw bytes, padding included. A full 14-byte name contains no zero, so
        // callers must rely on the length rather than look for a terminator.
        byte[] result = new byte[14];
        for(int i=0; i<14; i++){
            result[i] = data[offset+48+i];
        }
        return result;
    }

    public byte getSlot2(){return data[offset +2]; }

    public void setSlot2(byte val){ data[offset +2] = val; }

    public short getWord22(){ int hi = (data[offset +22]&0xff)<<8; int lo = (data[offset +23]&0xff); return (short)(hi|lo); }

    public void setWord22(short val){
        data[offset + 22] = (byte)(val>>8);
        data[offset + 23] = (byte)(val);
    }

    // write up to 14 bytes at offset 62, zero padded
    public void setKey(byte[] value){

        // Same rule as setName over bytes 62-75: up to 14 bytes are copied and the rest zeroed.
        // Nothing is written past 75, so byte 76 is never touched.
        for(int i=0; i<14; i++){
            if(i<value.length){
                data[offset+62+i] = value[i];
            } else {
                data[offset+62+i] = 0; // Padding
            }
        }
    }

    public byte[] getKey(){
        // Returns the 14 stored bytes, padding zeros included.
        byte[] result = new byte[14];
        for(int i=0; i<14; i++){
            result[i] = data[offset+62+i];
        }
        return result;
    }

    public byte getSlot3(){return data[offset +3]; }

    public void setSlot3(byte val){ data[offset +3] = val; }

    public short getWord28(){ int hi = (data[offset +28]&0xff)<<8; int lo = (data[offset +29]&0xff); return (short)(hi|lo); }

    public void setWord28(short val){
        data[offset + 28] = (byte)(val>>8);
        data[offset + 29] = (byte)(val);
    }

    public byte getSlot4(){return data[offset +4]; }

    public void setSlot4(byte val){ data[offset +4] = val; }

    public short getWord30(){ int hi = (data[offset +30]&0xff)<<8; int lo = (data[offset +31]&0xff); return (short)(hi|lo); }

    public void setWord30(short val){
        data[offset + 30] = (byte)(val>>8);
        data[offset + 31] = (byte)(val);
    }

    public byte getSlot5(){return data[offset +5]; }

    public void setSlot5(byte val){ data[offset +5] = val; }

    public short getWord32(){ int hi = (data[offset +32]&0xff)<<8; int lo = (data[offset +33]&0xff); return (short)(hi|lo); }

    public void setWord32(short val){
        data[offset + 32] = (byte)(val>>8);
        data[offset + 33] = (byte)(val);
    }

    public byte getSlot6(){return data[offset +6]; }

    public void setSlot6(byte val){ data[offset +6] = val; }

    public byte getSlot7(){return data[offset +7]; }

    public byte getSlot8(){return data[offset +8]; }


    public byte getSlot15(){return data[offset +15]; }

    public byte getSlot16(){return data[offset +16]; }

    public void setSlot76(byte val){ data[offset +76] = val; }

    public byte getSlot77(){return data[offset +77]; }
    public void setSlot77(byte val){ data[offset +77] = val; }

    public byte getSlot78(){return data[offset +78]; }
    public void setSlot78(byte val){ data[offset +78] = val; }

    public byte getSlot79(){return data[offset +79]; }
    public void setSlot79(byte val){ data[offset +79] = val; }

    public byte getSlot80(){return data[offset +80]; }
    public void setSlot80(byte val){ data[offset +80] = val; }

    public byte getSlot81(){return data[offset +81]; }
    public void setSlot81(byte val){ data[offset +81] = val; }

    public void setWord82(short val){
        data[offset + 82] = (byte)(val>>8);
        data[offset + 83] = (byte)(val);
    }

    /**
     * Reads big-endian like getWord18; bytes 0x00, 0x23 give 35.
     */
    public short getWord84(){ int hi = (data[offset +84]&0xff)<<8; int lo = (data[offset +85]&0xff); return (short)(hi|lo); }

    public void setWord84(short val){
        data[offset + 84] = (byte)(val>>8);
        data[offset + 85] = (byte)(val);
    }

    public short getWord86(){ int hi = (data[offset +86]&0xff)<<8; int lo = (data[offset +87]&0xff); return (short)(hi|lo); }

    public void setWord86(short val){
        data[offset + 86] = (byte)(val>>8);
        data[offset + 87] = (byte)(val);
    }

    public short getWord88(){ int hi = (data[offset +88]&0xff)<<8; int lo = (data[offset +89]&0xff); return (short)(hi|lo); }

    public void setWord88(short val){
        data[offset + 88] = (byte)(val>>8);
        data[offset + 89] = (byte)(val);
    }

    public byte getSlot90(){return data[offset +90]; }
    public void setSlot90(byte val){ data[offset +90] = val; }

    public byte getSlot91(){return data[offset +91]; }
    public void setSlot91(byte val){ data[offset +91] = val; }

    public byte getSlot92(){return data[offset +92]; }
    public void setSlot92(byte val){ data[offset +92] = val; }

    public byte getSlot93(){return data[offset +93]; }
    public void setSlot93(byte val){ data[offset +93] = val; }

    /**
     * Shifts and then masks with 1, so a negative byte still yields 0 or 1. For 0x8A, bit 0 is 0,
     * bit 1 is 1 and bit 3 is 1.
     */
    public byte getBit0(){ return (byte)((data[offset +8] >> 0) & 1); }
    /**
     * Clears only bit 0 of byte 8 and ORs val in, leaving the other bits unchanged; for example,
     * byte 8 at 0x0E becomes 0x0F after setBit0(1). val is not masked, so callers pass 0 or 1.
     */
    public void setBit0(byte val){
        byte mask = (byte)(1 << 0); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 0));
    }

    public byte getBit1(){ return (byte)((data[offset +8] >> 1) & 1); }
    public void setBit1(byte val){
        byte mask = (byte)(1 << 1); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 1));
    }

    public byte getBit2(){ return (byte)((data[offset +8] >> 2) & 1); }
    /**
     * For example, with byte 8 at 0x0F, setBit2(0) clears mask 0x04 and leaves 0x0B.
     */
    public void setBit2(byte val){
        byte mask = (byte)(1 << 2); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 2));
    }

    public byte getBit3(){ return (byte)((data[offset +8] >> 3) & 1); }
    public void setBit3(byte val){
        byte mask = (byte)(1 << 3); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 3));
    }

    @Override
    public String toString(){
        String result = "";
        // Hex-prints data.length bytes starting at index 0, two uppercase digits each, which is
        // 188 characters for a standalone block. A negative byte such as -2 prints as FE.
        for(int i=0; i<data.length; i++){
            result = result + String.format("%02X", data[i]);
        }
        return result;
    }

    public void setSlot7(byte val){ data[offset +7] = val; }
    /**
     * setSlot8 replaces all eight bits of byte 8, including bits 0-3 set by the bit setters, so
     * call it before them.
     */
    public void setSlot8(byte val){ data[offset +8] = val; }
    public void setSlot9(byte val){ data[offset +9] = val; }
    public void setSlot10(byte val){ data[offset +10] = val; }
    public void setSlot11(byte val){ data[offset +11] = val; }
    /**
     * Writes byte 9, as setSlot9 and setAltSlot9b also do, so whichever of the three runs last
     * decides that byte.
     */
    public void setAltSlot9(byte val){ data[offset +9] = val; }
    public void setAltSlot9b(byte val){ data[offset +9] = val; }
    public void setSlot12(byte val){ data[offset +12] = val; }
    public void setSlot13(byte val){ data[offset +13] = val; }
    public void setSlot14(byte val){ data[offset +14] = val; }
    public void setSlot15(byte val){ data[offset +15] = val; }
    public void setSlot16(byte val){ data[offset +16] = val; }
    public void setSlot17(byte val){ data[offset +17] = val; }
    public void setSlot24(byte val){ data[offset +24] = val; }
    public void setSlot25(byte val){ data[offset +25] = val; }
    /**
     * Returned signed, so mask with 0xff to get 0-255; for example, 0xFA reads as -6.
     */
    public byte getSlot25(){return data[offset +25]; }
    public void setSlot26(byte val){ data[offset +26] = val; }
    public byte getSlot26(){return data[offset +26]; }
    public void setSlot27(byte val){ data[offset +27] = val; }
    public byte getSlot27(){return data[offset +27]; }

}
