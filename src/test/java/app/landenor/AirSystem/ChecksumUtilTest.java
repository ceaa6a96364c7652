/*
 * Fixes ChecksumUtil.calculate to the CRC-16/MODBUS check value, and checks that
 * HeaderBlock.setWord62 stores a checksum low byte first at bytes 62 and 63.
 */
package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ChecksumUtilTest {

    @Test
    public void isCrc16Modbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x4B37 is the standard CRC-16/MODBUS check value for the ASCII digits 1 to 9, starting
        // from 0xFFFF.
        assertEquals((short) 0x4B37, ChecksumUtil.calculate((short) 0xFFFF, check, check.length));
        // Only the first len bytes count.
        assertEquals((short) 0xFFFF, ChecksumUtil.calculate((short) 0xFFFF, check, 0));
    }

    @Test
    public void theCommandFrameStoresItLowByteFirst() {
        HeaderBlock packet = new HeaderBlock();
        packet.setWord0((short) 0xAA55);
        packet.setWord2((short) 50);
        packet.setWord62(ChecksumUtil.calculate((short) 0xFFFF, packet.data, 62));
        short crc = ChecksumUtil.calculate((short) 0xFFFF, packet.data, 62);
        // Low byte first: a crc of 0x1234 would give 0x34 at byte 62 and 0x12 at byte 63.
        assertEquals((byte) crc, packet.data[62]);
        assertEquals((byte) (crc >> 8), packet.data[63]);
    }
}
