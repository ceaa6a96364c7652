/*
 * Builds a 64-byte header whose bytes 12-61 are shared with a ConfigBlock view, so writes through
 * getConfig land directly in this array. Shorts at 0 and 2 are big-endian.
 */
package app.landenor.AirSystem;

public class HeaderBlock{

    public byte[] data = new byte[64];
    /**
     * Field initializers run in order, so data exists before the view wraps it. Assigning a new
     * array to data later would leave config on the old one.
     */
    ConfigBlock config = new ConfigBlock(data,12);

    public HeaderBlock(){

    }

    public ConfigBlock getConfig(){
        return config;
    }

    // byte at offset 4
    public void setSlot4(byte val){
        data[4] = val;
    }

    public void copyFrom(ConfigBlock other){
        for(int i=0; i<50; i++){
            data[i+12] = other.data[i];
        }
    }

    // short at offset 0
    public void setWord0(short val){
        data[0] = (byte)(val>>8);
        data[1] = (byte)(val);
    }

    // write 6 byte String at offset 6
    public void setName(byte[] value){
        int i = 0;
        for(i = 0; i<6 ; i++){
            data[6+i] = value[i];
        }
    }

    // byte at offset 5
    public void setSlot5(byte val){
        data[5] = val;
    }


    // short at offset 2
    public void setWord2(short val){
        data[2] = (byte)(val>>8);
        data[3] = (byte)(val);
    }

    public void readConfig(byte[] result){
        // Silently does nothing unless result has exactly 50 bytes.
        if(result.length == 50){
            for(int i=0; i<result.length; i++){
                result[i] = data[i+12];
            }
        }
    }

    // short at offset 62, low byte first
    public void setWord62(short val){
        // For example, 0x1234 puts 0x34 at 62 and 0x12 at 63, the reverse of setWord0.
        data[63] = (byte)(val>>8);
        data[62] = (byte)(val);

    }

}
