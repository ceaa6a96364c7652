/*
 * Gives named access to a 50-byte command payload held in a backing array at a start offset; Frame
 * places it at index 12 of its 64-byte array, so every setter here changes the frame that is sent.
 * As UnitAirServer fills it, fields 0 to 3 hold an ASCII tag, 4 to 31 single bytes with flag bits
 * in byte 10, 32 to 41 five big-endian shorts, and 47 to 49 a short tail. Readers and writers of
 * the same field use the same index and byte order, so a value set is read back unchanged.
 */
package app.landenor.AirSystem;

public class DataView {
    /**
     * Own 50-byte array for the no-argument constructor; the two-argument one replaces it with a
     * shared array, which must reach at least position plus 50 for toString to work.
     */
    public byte[] bytes = new byte[50];
    private int offset = 0;

    public DataView() {
    }

    public DataView(byte[] array, int position) {
        bytes = array;
        offset = position;
    }

    public byte getByte26() {
        return bytes[offset + 26];
    }

    public void setByte25(byte value) {
        bytes[offset + 25] = value;
    }

    public byte getByte27() {
        return bytes[offset + 27];
    }

    public void setByte26(byte value) {
        bytes[offset + 26] = value;
    }

    public byte getByte28() {
        return bytes[offset + 28];
    }

    public void setByte27(byte value) {
        bytes[offset + 27] = value;
    }

    public byte getByte29() {
        return bytes[offset + 29];
    }

    public void setByte28(byte value) {
        bytes[offset + 28] = value;
    }

    public byte getByte30() {
        return bytes[offset + 30];
    }

    public void setByte29(byte value) {
        bytes[offset + 29] = value;
    }

    public byte getByte31() {
        return bytes[offset + 31];
    }

    public void setByte30(byte value) {
        bytes[offset + 30] = value;
    }

    /**
     * Masks each byte with 0xFF before combining so a negative low byte can't sign-extend over the
     * high byte; e.g. 0x01, 0xF4 gives 500 and 0xFF, 0xFE gives -2.
     */
    public short getShort32() {
        return (short) ((short) ((bytes[offset + 32] & 0xFF) << 8)
                | (short) (bytes[offset + 33] & 0xFF));
    }

    public void setByte31(byte value) {
        bytes[offset + 31] = value;
    }

    public short getShort34() {
        return (short) ((short) ((bytes[offset + 34] & 0xFF) << 8)
                | (short) (bytes[offset + 35] & 0xFF));
    }

    /**
     * Fields 42 to 46 are not filled by sendRequest, so on a fresh frame they stay zero unless set
     * here or copied in with a device's stored payload.
     */
    public void setByte42(byte value) {
        bytes[offset + 42] = value;
    }

    public short getShort36() {
        return (short) ((short) ((bytes[offset + 36] & 0xFF) << 8)
                | (short) (bytes[offset + 37] & 0xFF));
    }

    public void setByte45(byte value) {
        bytes[offset + 45] = value;
    }

    public short getShort38() {
        return (short) ((short) ((bytes[offset + 38] & 0xFF) << 8)
                | (short) (bytes[offset + 39] & 0xFF));
    }

    public void setByte46(byte value) {
        bytes[offset + 46] = value;
    }

    public short getShort40() {
        return (short) ((short) ((bytes[offset + 40] & 0xFF) << 8)
                | (short) (bytes[offset + 41] & 0xFF));
    }

    public byte getByte42() {
        return bytes[offset + 42];
    }

    public byte getByte43() {
        return bytes[offset + 43];
    }

    public byte getByte44() {
        return bytes[offset + 44];
    }

    public byte getByte45() {
        return bytes[offset + 45];
    }

    public byte getByte46() {
        return bytes[offset + 46];
    }

    /**
     * Reads the lowest bit of byte 4; shifting a negative byte sign-extends it, but the final mask
     * leaves only 0 or 1.
     */
    public byte getBit4() {
        return (byte) ((bytes[offset + 4] >> 0) & 0x1);
    }

    public byte getByte4() {
        return bytes[offset + 4];
    }

    public void setByte4(byte value) {
        bytes[offset + 4] = value;
    }

    /**
     * Indexes both arrays from 0 over this array's full length, so offset takes no part; for a
     * view built over a Frame that means all 64 frame bytes.
     */
    public void copyFrom(DataView value) {
        for (int a = 0; a < bytes.length; a++)
            bytes[a] = value.bytes[a];
    }

    /**
     * High byte first: 300 (0x012C) stores 0x01 at field 32 and 0x2C at 33, matching getShort32.
     */
    public void setShort32(short value) {
        bytes[offset + 32] = (byte) (value >> 8);
        bytes[offset + 33] = (byte) value;
    }

    /**
     * value needs at least four elements; UnitAirServer passes the ASCII bytes of a four-character
     * tag.
     */
    public void setBytes0(byte[] value) {
        bytes[offset + 0] = value[0];
        bytes[offset + 1] = value[1];
        bytes[offset + 2] = value[2];
        bytes[offset + 3] = value[3];
    }

    public byte getByte5() {
        return bytes[offset + 5];
    }

    public void setByte5(byte value) {
        bytes[offset + 5] = value;
    }

    public void setShort34(short value) {
        bytes[offset + 34] = (byte) (value >> 8);
        bytes[offset + 35] = (byte) value;
    }

    /**
     * Copies at most three bytes into fields 47 to 49; a shorter array leaves the remaining fields
     * unchanged, e.g. {0, 0} writes 47 and 48 and leaves 49 as it was.
     */
    public void setTail47(byte[] value) {
        int len = value.length;
        if (len > 3) len = 3;
        for (int a = 0; a < len; a++)
            bytes[offset + 47 + a] = value[a];
    }

    public byte getByte6() {
        return bytes[offset + 6];
    }

    public void setByte6(byte value) {
        bytes[offset + 6] = value;
    }

    public void setShort36(short value) {
        bytes[offset + 36] = (byte) (value >> 8);
        bytes[offset + 37] = (byte) value;
    }

    public byte getByte7() {
        return bytes[offset + 7];
    }

    public void setByte7(byte value) {
        bytes[offset + 7] = value;
    }

    public void setShort38(short value) {
        bytes[offset + 38] = (byte) (value >> 8);
        bytes[offset + 39] = (byte) value;
    }

    public byte getByte8() {
        return bytes[offset + 8];
    }

    public void setByte8(byte value) {
        bytes[offset + 8] = value;
    }

    public void setShort40(short value) {
        bytes[offset + 40] = (byte) (value >> 8);
        bytes[offset + 41] = (byte) value;
    }

    public byte getByte9() {
        return bytes[offset + 9];
    }

    public void setByte9(byte value) {
        bytes[offset + 9] = value;
    }

    public byte getByte10() {
        return bytes[offset + 10];
    }

    public void setByte10(byte value) {
        bytes[offset + 10] = value;
    }

    /**
     * Returns bit 0 of byte 10 as 0 or 1; sendRequest fills bits 0 to 3 from the packet's info
     * flags.
     */
    public byte getBit10_0() {
        return (byte) ((bytes[offset + 10] >> 0) & 0x1);
    }

    /**
     * Clears bit 0 then ORs in value; value must be 0 or 1, since a larger value also sets higher
     * bits, e.g. 3 sets bits 0 and 1.
     */
    public void setBit10_0(byte value) {
        bytes[offset + 10] = (byte) ((bytes[offset + 10] & ~0x1) | value << 0);
    }

    public byte getBit10_1() {
        return (byte) ((bytes[offset + 10] >> 1) & 0x1);
    }

    public void setBit10_1(byte value) {
        bytes[offset + 10] = (byte) ((bytes[offset + 10] & ~0x2) | value << 1);
    }

    public byte getBit10_2() {
        return (byte) ((bytes[offset + 10] >> 2) & 0x1);
    }

    public void setBit10_2(byte value) {
        bytes[offset + 10] = (byte) ((bytes[offset + 10] & ~0x4) | value << 2);
    }

    public byte getBit10_3() {
        return (byte) ((bytes[offset + 10] >> 3) & 0x1);
    }

    public void setBit10_3(byte value) {
        bytes[offset + 10] = (byte) ((bytes[offset + 10] & ~0x8) | value << 3);
    }

    public byte getByte11() {
        return bytes[offset + 11];
    }

    /**
     * Same clear-then-OR pattern, so only 0 or 1 keeps bits 4 and 6 intact; with no getter for bit
     * 5, read it through getByte10.
     */
    public void setBit10_5(byte value) {
        bytes[offset + 10] = (byte) ((bytes[offset + 10] & ~0x20) | value << 5);
    }

    public byte getByte12() {
        return bytes[offset + 12];
    }

    public void setByte11(byte value) {
        bytes[offset + 11] = value;
    }

    public byte getByte13() {
        return bytes[offset + 13];
    }

    public void setByte12(byte value) {
        bytes[offset + 12] = value;
    }

    public byte getByte14() {
        return bytes[offset + 14];
    }

    public void setByte13(byte value) {
        bytes[offset + 13] = value;
    }

    public byte getByte15() {
        return bytes[offset + 15];
    }

    public void setByte14(byte value) {
        bytes[offset + 14] = value;
    }

    public byte getByte16() {
        return bytes[offset + 16];
    }

    public void setByte15(byte value) {
        bytes[offset + 15] = value;
    }

    public byte getByte17() {
        return bytes[offset + 17];
    }

    public void setByte16(byte value) {
        bytes[offset + 16] = value;
    }

    public byte getByte18() {
        return bytes[offset + 18];
    }

    public void setByte17(byte value) {
        bytes[offset + 17] = value;
    }

    public byte getByte19() {
        return bytes[offset + 19];
    }

    public void setByte18(byte value) {
        bytes[offset + 18] = value;
    }

    /**
     * Two uppercase hex digits per byte for the 50 fields from offset, 100 characters in all;
     * Formatter prints a negative byte as its unsigned value, e.g. -1 as FF.
     */
    @Override
    public String toString() {
        String result = "";
        for (int a = 0; a < 50; a++)
            result += String.format("%02X", bytes[offset + a]);
        return result;
    }

    public byte getByte20() {
        return bytes[offset + 20];
    }

    public void setByte19(byte value) {
        bytes[offset + 19] = value;
    }

    public byte getByte21() {
        return bytes[offset + 21];
    }

    public void setByte20(byte value) {
        bytes[offset + 20] = value;
    }

    public byte getByte22() {
        return bytes[offset + 22];
    }

    public void setByte21(byte value) {
        bytes[offset + 21] = value;
    }

    public byte getByte23() {
        return bytes[offset + 23];
    }

    public void setByte22(byte value) {
        bytes[offset + 22] = value;
    }

    public byte getByte24() {
        return bytes[offset + 24];
    }

    public void setByte23(byte value) {
        bytes[offset + 23] = value;
    }

    public byte getByte25() {
        return bytes[offset + 25];
    }

    public void setByte24(byte value) {
        bytes[offset + 24] = value;
    }

}
