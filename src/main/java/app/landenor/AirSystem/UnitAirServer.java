/*
 * Listens as an Android service for TCP connections on port 5689 and answers each with a 64-byte
 * frame. onStartCommand calls start2, which runs ServerLoop on a new thread; each accepted socket
 * gets a fresh Slot and ClientHandler thread. A handler reads a 196-byte packet, checks its
 * checksum, takes the serial and replies with the payload stored for that serial or one built from
 * the packet, then reads a second packet and, if its checksum holds, stores it in devices.
 * devices, commandMode and commandCount are shared across handler threads; onDestroy calls stop,
 * which closes the listening socket to end the loop.
 */
package app.landenor.AirSystem;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class UnitAirServer extends Service {

    protected int port = 5689;
    protected ServerSocket serverSocket = null;
    /**
     * Read and written only in synchronized methods of the service, so a stop from one thread is
     * seen by the loop's isStopped checks.
     */
    protected boolean stopped = false;
    protected Thread serverThread = null;

    /**
     * Only the two most recent connections; a third overwrites slot 0, but a running handler keeps
     * its own Slot reference and is unaffected.
     */
    public Slot[] slots = new Slot[2];
    int nextSlot = 0;

    int spare1 = 0;

    int spare2 = 0;
    int spare3 = 0;
    int spare4 = 0;

    /**
     * Latest frame and packets per serial; cleared whenever a new ServerLoop is built, so each
     * start2 begins with none.
     */
    public Hashtable<String, Device> devices = new Hashtable<String, Device>();

    public Boolean commandMode = false;
    public int commandCount = 0;

    private synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void start2() {
        try {
            // Returns early while a listener thread is alive and not stopping, so repeated
            // onStartCommand calls don't start a second listener on the same port.
            if (serverThread != null && serverThread.isAlive() && !stopped)
                return;
            stopped = false;
            Thread thread = new Thread(new ServerLoop());
            serverThread = thread;
            thread.start();

            Log.i("UnitAirServer", "Service started");
        } catch (Exception e) {
            throw new RuntimeException("Error closing server", e);
        }
    }

    public synchronized void stop() {
        stopped = true;
        // Closing the socket makes a blocked accept throw, which the inner catch logs; with
        // stopped already true both loops then end after the one-second pause.
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing server", e);
        }
    }

    class Slot {
        Socket socket;
        Thread thread;
        String serial;
        int state;
        int index;
        Frame command = new Frame();
        Packet packet = new Packet();
    }

    public class Device {
        public String serial = null;
        public Frame command = new Frame();
        public Packet request = new Packet();
        public Packet response = new Packet();
    }

    public class ServerLoop implements Runnable {

        public ServerLoop() {
            for (int i = 0; i < 2; i++)
                slots[i] = new Slot();
            devices.clear();
        }

        public void run() {

            Log.i("UnitAirServer", "Thread server is started.");

            synchronized (this) {
                serverThread = Thread.currentThread();
            }
            while (!isStopped()) {
                try {
                    // If binding fails, e.g. the port is still in use, the outer catch logs it and
                    // the loop retries after one second until stopped.
                    serverSocket = new ServerSocket(port);
                    while (!isStopped()) {
                        try {
                            Socket socket = serverSocket.accept();
                            // Later reads on this socket give up after 5 seconds with a
                            // SocketTimeoutException, which ends the handler through its
                            // IOException catch.
                            socket.setSoTimeout(5000);

                            Slot slot = new Slot();
                            slots[nextSlot] = slot;
                            slot.socket = socket;
                            slot.index = nextSlot;
                            slot.state = 1;
                            slot.thread = new Thread(new ClientHandler(slot));
                            slot.thread.start();

                            nextSlot++;
                            if (nextSlot >= 2)
                                nextSlot = 0;

                        } catch (IOException e) {
                            Log.i("UnitAirServer", "Server accept error " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.i("UnitAirServer", "Server error " + e);
                }

                Log.i("UnitAirServer", "Server Stopped..");
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                    Thread.sleep(1 * 1000);
                } catch (Exception e) { // Catch exception if any
                    e.printStackTrace();
                }
            }
        }
    }

    public class ClientHandler implements Runnable {

        protected Slot slot = null;
        protected Config settings = null;
        protected SettingsBlock info = null;
        protected ControlBlock extra = null;

        public ClientHandler(Slot slot) {
            this.slot = slot;
        }

        /**
         * Returns 1 after tagging the stored payload of a known serial and copying it into the
         * reply, else 0 so sendRequest builds one. With commandMode true and commandCount 2, the
         * next three calls send CMD+ (count 1, then 0, then commandMode cleared) and later ones
         * REQ+.
         */
        int syncDevice() {
            Device device = devices.get(slot.serial);
            if (device != null) {
                DataView data = device.command.getView();
                String text;
                if (commandMode) {
                    if (commandCount > 0)
                        commandCount--;
                    else
                        commandMode = false;
                    text = "CMD+";
                } else
                    text = "REQ+";
                data.setBytes0(EncodingUtils.getAsciiBytes(text));
                for (int a = 0; a < 50; a++)
                    slot.command.bytes[12 + a] = device.command.bytes[12 + a];
                return 1;
            } else return 0;
        }

        /**
         * Maps each byte but the last to the char with its unsigned value, e.g. bytes 65, 66, 0
         * give AB; zero bytes before the end are kept as characters.
         */
        String bytesToText(byte[] array) {
            StringBuilder sb = new StringBuilder(array.length - 1);
            for (int a = 0; a < (array.length - 1); a++) {
                sb.append((char) (0xFF & array[a]));
            }
            return sb.toString();
        }

        /**
         * Fills the reply payload from the packet just read: info bytes to fields 4 to 9, 31 and
         * flag bits 0 to 3 of 10, extra bytes to 11 to 15, settings bytes 0 to 14 to 16 to 30, and
         * five 16-bit words to 32 to 41.
         */
        void sendRequest() {
            DataView data = slot.command.getView();
            data.setBytes0(EncodingUtils.getAsciiBytes("REQ+"));

            data.setByte4(info.getSlot0());
            data.setByte5(info.getSlot1());
            data.setByte6(info.getSlot2());
            data.setByte7(info.getSlot4());
            data.setByte8(info.getSlot6());
            data.setByte9(info.getSlot7());

            data.setBit10_0(info.getBit0());
            data.setBit10_1(info.getBit1());
            data.setBit10_2(info.getBit2());
            data.setBit10_3(info.getBit3());
            data.setByte16(settings.getByte0());
            data.setByte17(settings.getByte1());
            data.setByte18(settings.getByte2());
            data.setByte11(extra.getSlot29());
            data.setByte12(extra.getSlot30());
            data.setByte13(extra.getSlot31());
            data.setByte14(extra.getSlot32());
            data.setByte15(extra.getSlot33());
            data.setByte19(settings.getByte3());
            data.setByte20(settings.getByte4());
            data.setByte21(settings.getByte5());
            data.setByte22(settings.getByte6());
            data.setByte23(settings.getByte7());
            data.setByte24(settings.getByte8());
            data.setByte25(settings.getByte9());
            data.setByte26(settings.getByte10());
            data.setByte27(settings.getByte11());
            data.setByte28(settings.getByte12());
            data.setByte29(settings.getByte13());
            data.setByte30(settings.getByte14());
            data.setByte31(info.getSlot25());
            data.setShort32(extra.getWord26());
            data.setShort34(info.getWord18());
            data.setShort36(info.getWord30());
            data.setShort38(info.getWord32());
            data.setShort40(info.getWord28());
            data.setTail47(new byte[]{0, 0});

            Device device = devices.get(slot.serial);
            if (device != null) {
                for (int a = 0; a < 50; a++)
                    device.command.bytes[12 + a] = slot.command.bytes[12 + a];
            }
        }

        /**
         * Header first, then payload, and the checksum last because it covers bytes 0 to 61,
         * header and payload both; changing any byte after setChecksum leaves it stale.
         */
        void handleRequest() {
            // Stored low byte first, so bytes 0 and 1 are 0xAA then 0x55.
            slot.command.setMagic((short) 0x55AA);
            slot.command.setSize((short) 64);
            slot.command.setType((byte) 0x01);
            slot.command.setVersion(slot.packet.getByte5());
            slot.command.setId(timestamp());

            if (syncDevice() == 0)
                sendRequest();

            short checksum = ChecksumUtil.calculate((short) 0xFFFF, slot.command.bytes, 64 - 2);
            slot.command.setChecksum(checksum);
        }

        /**
         * The cast keeps the low 32 bits of the millisecond clock, so the value wraps and can be
         * negative.
         */
        int timestamp() {
            return (int) (System.currentTimeMillis());
        }

        /**
         * Loops because one read may return fewer bytes, e.g. chunks of 100 and 96 give 196;
         * returns less only when the stream ends first.
         */
        private int readPacket(InputStream in, byte[] buf) throws IOException {
            int len = Math.min(196, buf.length);
            int total = 0;
            while (total < len) {
                int n = in.read(buf, total, len - total);
                if (n < 0)
                    break;
                total += n;
            }
            return total;
        }

        @Override
        public void run() {

            Socket socket = slot.socket;

            try {
                InputStream inStream = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                int read_size = readPacket(inStream, slot.packet.bytes);
                Log.i("UnitAirServer", "read_size=" + read_size);

                // Any other length, from a short or closed stream, skips to closing the streams
                // without a reply.
                if (read_size == 196) {

                    short validCheck = ChecksumUtil.calculate((short) 0xFFFF, slot.packet.bytes, 194);
                    settings = slot.packet.getSettings();
                    info = slot.packet.getInfo();
                    extra = slot.packet.getExtra();

                    // Set before the checksum test, so a rejected packet still sets it; the return
                    // below still runs finally.
                    slot.serial = bytesToText(info.getSerial());

                    if (validCheck != slot.packet.getShort194())
                        return;
                    info.getSlot25();

                    Log.i("UnitAirServer", "Send data to serial=" + slot.serial);

                    handleRequest();

                    os.write(slot.command.bytes);

                    readPacket(inStream, slot.packet.bytes);
                    validCheck = ChecksumUtil.calculate((short) 0xFFFF, slot.packet.bytes, 194);

                    if (validCheck == slot.packet.getShort194()) {

                        Device device = devices.get(slot.serial);
                        // A new device starts with a copy of the whole reply just sent, so the
                        // next connection from this serial takes the syncDevice path.
                        if (device == null) {
                            device = new Device();
                            for (int a = 0; a < device.command.bytes.length; a++)
                                device.command.bytes[a] = slot.command.bytes[a];

                            devices.put(slot.serial, device);
                            Log.i("UnitAirServer", "Add data to serial=" + slot.serial);
                        }

                        device.serial = slot.serial;
                        for (int a = 0; a < device.request.bytes.length; a++)
                            device.response.bytes[a] = slot.packet.bytes[a];
                        for (int a = 0; a < device.request.bytes.length; a++)
                            device.request.bytes[a] = slot.packet.bytes[a];
                    }
                }

                os.close();

                inStream.close();

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Log.i("UnitAirServer", "Request processed: " + dateFormat.format(calendar.getTime()));

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                slot.state = 0;
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();

    @Override
    public void onCreate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("UnitAirServer", "Bind Service.");
        return binder;
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed and call onStartCommand
     * again, which restarts the listener through start2.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start2();
        Log.i("UnitAirServer", "Start Service.");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        Log.i("UnitAirServer", "Destroy Service.");
    }

}
