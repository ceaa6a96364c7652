/*
 * Holds one 196-byte packet read from a device, with Config, SettingsBlock and ControlBlock views
 * sharing its array at 12, 76 and 160.
 */
package app.landenor.AirSystem;

public class Packet {
    public byte[] bytes = new byte[196];
    Config settings = new Config(bytes, 12);
    SettingsBlock info = new SettingsBlock(bytes, 76);
    ControlBlock extra = new ControlBlock(bytes, 160);

    public byte getByte5() {
        return bytes[5];
    }

    public Config getSettings() {
        return settings;
    }

    public SettingsBlock getInfo() {
        return info;
    }

    public ControlBlock getExtra() {
        return extra;
    }

    /**
     * Checksum stored low byte first in bytes 194 and 195.
     */
    public short getShort194() {
        return (short) ((short) ((bytes[195] & 0xFF) << 8) | (short) (bytes[194] & 0xFF));
    }
}
