/*
 * Exposes a 64-byte settings block as named byte positions over a backing array plus a start
 * offset, so every read and write goes straight to that array. The no-argument constructor gives a
 * private zeroed 64-byte array at offset 0, while the two-argument one aliases a caller's array,
 * as Packet does at index 12. Single bytes pass through unchanged, and the two 16-bit setters
 * store the high byte first.
 */
package app.landenor.AirSystem;

/**
 * 64 bytes. As the app fills it (AirStatus.commonState/commonSettings): 0 energy saving, 1-2 time
 * for cooling (hour, minute), 3-14 set-temperature offsets for hours 1-12, 15 Wi-Fi board version,
 * 16-19 latest room temperature, room %RH, ambient and running-time logs, short 20 energy log,
 * short 22 system power, 30-61 the Wi-Fi module's SSID.
 */
public class Config {
    /**
     * Replaced by the caller's array in the two-argument constructor, so changes made here are
     * seen by every other view over that array.
     */
    public byte[] bytes = new byte[64];
    /**
     * Added to every field index, e.g. field 20 in a block at offset 12 is array index 32.
     */
    private int offset = 0;

    public Config() {}

    /**
     * No length check here; an array shorter than position plus 30 fails only when a field past
     * its end is touched, with ArrayIndexOutOfBoundsException.
     */
    public Config(byte[] array, int position) {
        bytes = array;
        offset = position;
    }

    public byte getByte0() {
        return bytes[offset + 0];
    }

    public void setByte0(byte value) {
        bytes[offset + 0] = value;
    }

    /**
     * Copies index for index from 0 over this array's full length, so offset takes no part, and
     * value's array must be at least as long as this one.
     */
    public void copyFrom(Config value) {
        for (int a = 0; a < bytes.length; a++)
            bytes[a] = value.bytes[a];
    }

    /**
     * Example: 0x1234 stores 0x12 at field 20 and 0x34 at field 21; the byte cast keeps only the
     * low 8 bits of each shift.
     */
    public void setShort20(short value) {
        bytes[offset + 20] = (byte) (value >> 8);
        bytes[offset + 21] = (byte) value;
    }

    /**
     * value needs at least six elements; any beyond the sixth are ignored.
     */
    public void setBytes24(byte[] value) {
        bytes[offset + 24] = value[0];
        bytes[offset + 25] = value[1];
        bytes[offset + 26] = value[2];
        bytes[offset + 27] = value[3];
        bytes[offset + 28] = value[4];
        bytes[offset + 29] = value[5];
    }

    public byte getByte1() {
        return bytes[offset + 1];
    }

    public void setByte1(byte value) {
        bytes[offset + 1] = value;
    }

    public void setShort22(short value) {
        bytes[offset + 22] = (byte) (value >> 8);
        bytes[offset + 23] = (byte) value;
    }

    public byte getByte2() {
        return bytes[offset + 2];
    }

    public void setByte2(byte value) {
        bytes[offset + 2] = value;
    }

    public byte getByte3() {
        return bytes[offset + 3];
    }

    public void setByte3(byte value) {
        bytes[offset + 3] = value;
    }

    public byte getByte4() {
        return bytes[offset + 4];
    }

    public void setByte4(byte value) {
        bytes[offset + 4] = value;
    }

    public byte getByte5() {
        return bytes[offset + 5];
    }

    public void setByte5(byte value) {
        bytes[offset + 5] = value;
    }

    public byte getByte6() {
        return bytes[offset + 6];
    }

    public void setByte6(byte value) {
        bytes[offset + 6] = value;
    }

    public byte getByte7() {
        return bytes[offset + 7];
    }

    public void setByte7(byte value) {
        bytes[offset + 7] = value;
    }

    public byte getByte8() {
        return bytes[offset + 8];
    }

    public void setByte8(byte value) {
        bytes[offset + 8] = value;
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

    public byte getByte11() {
        return bytes[offset + 11];
    }

    public void setByte11(byte value) {
        bytes[offset + 11] = value;
    }

    public byte getByte12() {
        return bytes[offset + 12];
    }

    public void setByte12(byte value) {
        bytes[offset + 12] = value;
    }

    public byte getByte13() {
        return bytes[offset + 13];
    }

    public void setByte13(byte value) {
        bytes[offset + 13] = value;
    }

    public byte getByte14() {
        return bytes[offset + 14];
    }

    public void setByte14(byte value) {
        bytes[offset + 14] = value;
    }

    public byte getByte15() {
        return bytes[offset + 15];
    }

    public void setByte15(byte value) {
        bytes[offset + 15] = value;
    }

    public void setByte16(byte value) {
        bytes[offset + 16] = value;
    }

    public void setByte17(byte value) {
        bytes[offset + 17] = value;
    }

    public void setByte18(byte value) {
        bytes[offset + 18] = value;
    }

    public void setByte19(byte value) {
        bytes[offset + 19] = value;
    }
}
