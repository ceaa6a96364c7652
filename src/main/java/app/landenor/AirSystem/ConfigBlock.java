/*
 * Writes a 50-byte configuration record into its own array or, through the two-argument
 * constructor, into a shared array at an offset; HeaderBlock builds one over its bytes 12-61.
 * Single bytes go to 0-18 and 22-26, bits 0-3 are packed into byte 8, and text fills 27-49. There
 * are no getters, so toString is how the bytes are read back.
 */
package app.landenor.AirSystem;

public class ConfigBlock{

    public byte[] data = new byte[50]; // Part of HeaderBlock with offset 12
    private int offset = 0;

    public ConfigBlock(){

    }

    /**
     * Keeps the reference rather than copying, so every setter writes straight into pData at
     * pOffset + n.
     */
    public ConfigBlock(byte[] pData,int pOffset){
        data = pData;
        offset = pOffset;
    }

    // byte at offset 0
    public void setSlot0(byte val){
        data[offset +0] = val;
    }


    // write at most 23 bytes at offset 27
    public void setText(byte[] value){

        int length = value.length;

        // 27 + 23 = 49, the last byte of the record. A 30-byte value writes its first 23 bytes. A
        // 5-byte value writes 27-31 and leaves 32-49 untouched, because nothing pads them.
        if(length > 23){
            length = 23;
        }

        for(int i=0; i<length; i++){
            data[offset + 27+i] = value[i];
        }
    }


    public void setSlot1(byte val){ data[offset +1] = val; }
    public void setSlot2(byte val){ data[offset +2] = val; }
    public void setSlot3(byte val){ data[offset +3] = val; }
    public void setSlot4(byte val){ data[offset +4] = val; }
    public void setSlot5(byte val){ data[offset +5] = val; }
    public void setSlot6(byte val){ data[offset +6] = val; }
    public void setSlot7(byte val){ data[offset +7] = val; }
    public void setSlot8(byte val){ data[offset +8] = val; }

    /**
     * Clears only the chosen bit of byte 8, then ORs val in. For example, byte 8 at 0x0E becomes
     * 0x0F after setBit0(1). Callers pass 0 or 1, since val is shifted without masking.
     */
    public void setBit0(byte val){
        byte mask = (byte)(1 << 0); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 0));
    }

    public void setBit1(byte val){
        byte mask = (byte)(1 << 1); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 1));
    }

    public void setBit2(byte val){
        byte mask = (byte)(1 << 2); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 2));
    }

    public void setBit3(byte val){
        byte mask = (byte)(1 << 3); // Set mask
        byte nmask = (byte)(data[offset + 8] & ~mask); // Clear the bit
        data[offset + 8] = (byte)(nmask|(byte)(val << 3));
    }

    public void setSlot9(byte val){ data[offset +9] = val; }
    public void setSlot10(byte val){ data[offset +10] = val; }
    public void setSlot11(byte val){ data[offset +11] = val; }
    public void setSlot12(byte val){ data[offset +12] = val; }
    public void setSlot13(byte val){ data[offset +13] = val; }
    public void setSlot14(byte val){ data[offset +14] = val; }
    public void setSlot15(byte val){ data[offset +15] = val; }

    @Override
    public String toString(){
        String result = "";
        // Two uppercase hex digits per byte, 100 characters in all; a negative byte such as -1
        // prints as FF.
        for(int i=0; i<50; i++){
            result = result + String.format("%02X", data[offset + i]);
        }
        return result;
    }

    public void setSlot16(byte val){ data[offset +16] = val; }
    public void setSlot17(byte val){ data[offset +17] = val; }
    public void setSlot18(byte val){ data[offset +18] = val; }
    public void setSlot22(byte val){ data[offset +22] = val; }
    public void setSlot23(byte val){ data[offset +23] = val; }
    public void setSlot24(byte val){ data[offset +24] = val; }
    public void setSlot25(byte val){ data[offset +25] = val; }
    public void setSlot26(byte val){ data[offset +26] = val; }
}
