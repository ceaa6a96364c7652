/*
 * Builds the 64-byte reply frame: a 12-byte header whose multi-byte fields are stored low byte
 * first, a DataView payload over bytes 12 to 61 of the same array, and a checksum in bytes 62 and
 * 63.
 */
package app.landenor.AirSystem;

public class Frame {
    public byte[] bytes = new byte[64];
    DataView view = new DataView(bytes, 12);

    public DataView getView() {
        return view;
    }

    public void setType(byte type) {
        bytes[4] = type;
    }

    /**
     * Example: 0x01020304 stores 04 03 02 01 in bytes 8 to 11.
     */
    public void setId(int id) {
        bytes[11] = (byte) (id >> 24);
        bytes[10] = (byte) (id >> 16);
        bytes[9] = (byte) (id >> 8);
        bytes[8] = (byte) id;
    }

    public void setMagic(short magic) {
        bytes[1] = (byte) (magic >> 8);
        bytes[0] = (byte) magic;
    }

    public void setVersion(byte version) {
        bytes[5] = version;
    }

    public void setSize(short size) {
        bytes[3] = (byte) (size >> 8);
        bytes[2] = (byte) size;
    }

    public void setChecksum(short checksum) {
        bytes[63] = (byte) (checksum >> 8);
        bytes[62] = (byte) checksum;
    }
}
