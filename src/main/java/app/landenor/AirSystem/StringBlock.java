/*
 * Stores three 32-byte text fields at 0, 32 and 64 of a 96-byte array. Setters copy up to 32 bytes
 * and zero-fill the rest, dropping anything longer; getters return the bytes before the first
 * zero, or all 32 when there is none, so a full 32-byte value reads back without a terminator.
 */
package app.landenor.AirSystem;

public class StringBlock {
    public byte[] bytes = new byte[96];
    private int offset = 0;

    public void copyFrom(StringBlock value) {
        for (int a = 0; a < bytes.length; a++)
            bytes[a] = value.bytes[a];
    }

    /**
     * Example: a 5-byte value fills 0 to 4 and zeroes 5 to 31, so a shorter value fully replaces a
     * longer earlier one.
     */
    public void setString0(byte[] value) {
        for (int a = 0; a < 32; a++)
            if (a < value.length)
                bytes[offset + 0 + a] = value[a];
            else
                bytes[offset + 0 + a] = 0;
    }

    /**
     * A zero byte written inside a value ends it here, so the rest is not returned.
     */
    public byte[] getString0() {
        int len = 0;
        while ((len < 32) && (bytes[offset + 0 + len] != 0))
            len++;
        byte[] result = new byte[len];
        for (int a = 0; a < result.length; a++)
            result[a] = bytes[offset + 0 + a];
        return result;
    }

    public void setString32(byte[] value) {
        for (int a = 0; a < 32; a++)
            if (a < value.length)
                bytes[offset + 32 + a] = value[a];
            else
                bytes[offset + 32 + a] = 0;
    }

    public byte[] getString32() {
        int len = 0;
        while ((len < 32) && (bytes[offset + 32 + len] != 0))
            len++;
        byte[] result = new byte[len];
        for (int a = 0; a < result.length; a++)
            result[a] = bytes[offset + 32 + a];
        return result;
    }

    public void setString64(byte[] value) {
        for (int a = 0; a < 32; a++)
            if (a < value.length)
                bytes[offset + 64 + a] = value[a];
            else
                bytes[offset + 64 + a] = 0;
    }

    public byte[] getString64() {
        int len = 0;
        while ((len < 32) && (bytes[offset + 64 + len] != 0))
            len++;
        byte[] result = new byte[len];
        for (int a = 0; a < result.length; a++)
            result[a] = bytes[offset + 64 + a];
        return result;
    }

    @Override
    public String toString() {
        // Two uppercase hex digits per byte, 192 characters in all.
        String result = "";
        for (int a = 0; a < bytes.length; a++)
            result += String.format("%02X", bytes[a]);
        return result;
    }
}
