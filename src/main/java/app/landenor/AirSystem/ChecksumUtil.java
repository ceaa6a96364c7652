package app.landenor.AirSystem;

/**
 * CRC-16/MODBUS over the frames exchanged with the unit: reflected polynomial 0xA001, seeded by the
 * caller (always 0xFFFF). Frames store the result low byte first.
 */
public class ChecksumUtil {

    public static short calculate(short seed, byte[] data, int len) {
        int crc = seed & 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ 0xA001;
                else
                    crc >>>= 1;
            }
        }
        return (short) crc;
    }
}
