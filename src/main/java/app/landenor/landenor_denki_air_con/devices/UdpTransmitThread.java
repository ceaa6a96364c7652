/*
 * Sends a network name, key and password to the host from AppState by encoding each byte in the
 * lengths of zero-filled UDP datagrams. startTransmission builds a frame from a three-byte header,
 * length-prefixed ASCII fields and a CRC byte, then starts the thread. run opens the socket, and
 * transmitLoop calls doTransmitNextUdp every 20 ms. Each frame byte costs three datagrams, and the
 * frame is resent until repeatCount runs out, when stopTransmission closes the socket and ends the
 * loop. frame, frameIndex, phase and repeatCount must be set before start().
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.util.EncodingUtils;

import app.landenor.landenor_denki_air_con.AppState;

@SuppressLint("LongLogTag")
public class UdpTransmitThread extends Thread {

    // Fields definition

    public static int maxRetries = 50;
    public static int errorCount;
    String statusLog = "";
    static DatagramSocket socket;
    static DatagramPacket sendPacket;
    static DatagramPacket receivePacket;
    private volatile boolean stopped = false;
    /**
     * Read once when the object is created, so a later change of AppState's port does not affect
     * this thread.
     */
    int port = AppState.getUdpPort();
    public byte[] frame;
    public int frameIndex;
    public static int pendingCount;
    /**
     * Volatile because startTransmission sets it on the calling thread while transmitLoop reads it
     * on this one.
     */
    public volatile boolean running = false;
    /**
     * 0, 1 or 2: which of the three datagrams for the current frame byte goes out next.
     */
    int phase = 0;
    public int repeatCount;
    InetAddress targetAddress;


    // Methods definition

    private void transmitLoop() {

        // stopped is set by closeSocket or when the socket cannot be opened, so the loop ends then.
        while (!stopped) {
            if (running) {
                int length = doTransmitNextUdp();
                // 0 means the frame is finished. With rpt 3 the frame is sent three times: 3→2
                // restarts, 2→1 restarts, 1→0 stops; rpt 0 or 1 gives a single pass.
                if (length == 0) {
                    if (repeatCount > 0) {
                        repeatCount--;
                    }
                    if (repeatCount > 0) {
                        statusLog +=     "tx_count="+repeatCount+"\n";
                        frameIndex = 0;
                        Log.d("EasySetup_UdpTimerThread", "tx_count="+repeatCount);
                    } else {
                        // Called from this thread itself; it closes the socket and sets stopped,
                        // which ends the while loop.
                        stopTransmission();
                        statusLog += "OK\n";
                        Log.d("EasySetup_UdpTimerThread", "OK");
                    }
                } else {
                    statusLog += "no:"+frameIndex+", len="+Integer.toString(length, 16)+"\n";
                    Log.d("EasySetup_UdpTimerThread", "no:"+frameIndex);
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openSocket() {

        try {
            Log.d("EasySetup_UdpTimerThread", "udp connect");
            // Binds local port 7000; if that fails stopped is set and the loop exits without
            // sending anything.
            socket = new DatagramSocket(7000);
        } catch (Exception e) {
            Log.e("EasySetup_UdpTimerThread", "udp connect error="+e.getMessage());
            stopped = true;
        }
    }

    private void closeSocket() {
        stopped = true;
        socket.close();
    }

    byte computeCrc(byte[] buf, int length) {
        // Folds each of the first length bytes into the running value through crcStep; with length
        // 0 the result is 0.
        byte crc = 0;
        for (int i = 0; i < length; i++) {
            int forCrcCalc = (int) (crc ^ buf[i]);
            crc = (byte) crcStep(forCrcCalc);
        }

        return crc;
    }

    /**
     * Takes the eight input bits low bit first. When the low bit of crcWork XOR input is set,
     * crcWork is XORed with 0x18, shifted right and gets its top bit set; otherwise it is only
     * shifted right. The result stays within 0 to 255.
     */
    int crcStep(int forCrcCalc) {
        int i, crcWork = 0;
        for (i=0; i<8; i++) {
            if (((0xFF & (crcWork ^ forCrcCalc)) & 0x01) > 0) {
                crcWork = (0xFF & ((crcWork^0x18)>>1)) | 0x80;
            }
            else {
                crcWork = (0xFF & (crcWork>>1));
            }
            forCrcCalc >>= 1;
        }

        return crcWork;
    }


    // Public methods definition

    public void stopTransmission() {
        try {
            closeSocket();
            Thread.sleep(10);
            this.join(100);
            socket = null;
            sendPacket = null;
            targetAddress = null;
            running = false;
            Log.d("EasySetup_UdpTimerThread", "Stop Service Thread");
        } catch (Exception e) {
            Log.e("EasySetup_UdpTimerThread", "Stop Service error="+e.getMessage());
        }
    }

    public void startTransmission(String ssid, String key, String password, int rpt) {

        // Each field is cut to 32 characters so that its length fits in one byte; the frame is
        // then at most 4 + 32 + 1 + 32 + 1 + 32 + 1 = 103 bytes.
        byte ssidLen = (byte) Math.min(ssid.length(), 32);
        if (ssidLen > 32) ssidLen = (byte) 32;
        byte keyLen = (byte) Math.min(key.length(), 32);
        if (keyLen > 32) keyLen = (byte) 32;
        byte pwdLen = (byte) Math.min(password.length(), 32);
        if (pwdLen > 32) pwdLen = (byte) 32;

        // Three header bytes plus the ssid length byte make the 4, then each field with a length
        // byte, and 1 for the CRC; e.g. "home", "wpa" and "secret1" give 3 + 1 + 4 + 1 + 3 + 1 + 7
        // + 1 = 21 bytes.
        frame = new byte[4 + ssidLen + 1 + keyLen + 1 + pwdLen + 1];
        int i = 0;
        frame[i++] = 'p';        // Header
        frame[i++] = 'h';        // Header
        frame[i++] = 'y';        // Header

        frame[i++] = ssidLen;    // Ssid length
        byte[] ssidAscii = EncodingUtils.getAsciiBytes(ssid);
        for (int j=0; j<ssidLen; j++) {
            frame[i++] = ssidAscii[j];
        }

        byte[] keyAscii = EncodingUtils.getAsciiBytes(key);
        frame[i++] = keyLen;     // Security Key length
        for (int j=0; j<keyLen; j++) {
            frame[i++] = keyAscii[j];
        }

        byte[] pwdAscii = EncodingUtils.getAsciiBytes(password);
        frame[i++] = pwdLen;     // Password length
        for (int j=0; j<pwdLen; j++) {
            frame[i++] = pwdAscii[j];
        }

        // The CRC covers every byte written so far, header included, and is stored as the last
        // byte.
        byte crc = computeCrc(frame, i);
        frame[i++] = crc;        // CRC
        frameIndex = 0;
        this.repeatCount = rpt;
        try {
            // If the lookup fails, targetAddress stays null and the thread is still started.
            targetAddress = InetAddress.getByName(AppState.getHost());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        running = true;
        // A Thread object can be started only once, so each transmission needs a new
        // UdpTransmitThread.
        start();
    }

    /**
     * Sends the next datagram; its length encodes the frame index or a data byte,
     * three datagrams per frame byte. Returns that length, or 0 when the frame is done.
     */
    public int doTransmitNextUdp() {
        int pJump;
        if (frameIndex >= frame.length) {
            return 0;
        }
        byte data = frame[frameIndex];

        if (phase == 0) {
            // Phase 0 sends a length of 0x500 plus the index; e.g. index 3 sends 0x503 = 1283
            // bytes.
            pJump = (0x0500 | frameIndex);
            Log.d("EasySetup_UdpTimerThread", "0x0500 = "+frameIndex);
        } else if (phase == 1){
            // Phase 1 sends 0x400 plus the byte XOR 0xA5; e.g. 'p' (0x70) gives 0xD5, so 0x4D5 =
            // 1237 bytes.
            int sendByte = (data ^ 0xA5) & 0xFF;
            pJump = (0x0400 | sendByte);
        }
        else {
            // Phase 2 sends 0x200 plus the byte added to its index, masked to 8 bits; e.g. 'p' at
            // index 0 gives 0x270 = 624 bytes.
            int sendByte = (data + frameIndex) & 0xFF;
            pJump = (0x0200 | sendByte);
        }
        pJump &= 0xFFFF;

        // Only the datagram's length carries information; its contents are all zeros.
        byte[] sendBuf = new byte[pJump];
        try {
            sendPacket = new DatagramPacket(sendBuf, sendBuf.length, targetAddress, port);
            socket.send(sendPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The index advances only after all three phases, so phase is back at 0 when a pass ends.
        if (++phase >= 3) {
            phase = 0;
            frameIndex++;
        }
        // Always at least 0x200, so 0 is returned only once frameIndex has passed the end.
        return pJump;
    }

    /***
     * Thread body: opens the socket and runs the transmit loop.
     */
    @Override
    public void run() {
        openSocket();
        transmitLoop();
    }
}
