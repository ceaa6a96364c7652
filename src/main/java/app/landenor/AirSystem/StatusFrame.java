/*
 * Holds one 228-byte status frame and hands out three views that share its array: params over
 * 12-51, status over 52-99 and the data block over 100-225. A low-byte-first length sits at
 * 226-227. Until loadFrame runs, the views and copy methods see only zeros.
 */
package app.landenor.AirSystem;

public class StatusFrame{

    public byte[] data = new byte[228];

    ParamBlock params = new ParamBlock(data,12); // Data starts at index 12
    StatusBlock status = new StatusBlock(data,52); // Data starts at index 52
    DataBlock dataBlock = new DataBlock(data,100); // Data starts at index 100


    public byte getSlot4(){return data[4]; }
    // short at offset 226, low byte first
    public short getLength(){ int hi = (data[227]&0xff)<<8; int lo = (data[226]&0xff); return (short)(hi|lo); }

    public StatusFrame(){

    }

    /**
     * Copies into the existing array instead of replacing it, so the three views keep seeing
     * current data. A wrong length returns false and leaves the old frame intact.
     */
    public boolean loadFrame(byte[] pData){
        if(pData.length != 228){
            return false;
        }
        // Copy data into memory
        for(int i=0; i<pData.length; i++){
            data[i] = pData[i];
        }
        return true;
    }

    public ParamBlock getParams(){
        return params;
    }

    // Copy param block into params (length = 40 bytes)
    public void copyParamsTo(byte[] params){
        // Silently returns unless the target array is exactly 40 bytes long.
        if(params.length != 40){
            return;
        }
        for(int i=0; i<params.length; i++){
            params[i] = data[i+12];
        }
    }

    public StatusBlock getStatus(){
        return status;
    }


    public void copyStatusTo(byte[] status){
        if(status.length != 48){
            return;
        }
        for(int i=0; i<status.length; i++){
            status[i] = data[i+12+40];
        }
    }

    public DataBlock getDataBlock(){
        return dataBlock;
    }

    public void copyDataTo(byte[] db){
        if(db.length != 126){
            return;
        }
        for(int i=0; i<db.length; i++){
            db[i] = data[i+12+40+48];
        }
    }

}
