/*
 * Keeps a device at status.identity.ip in step over TCP. A Handler timer counts 100 ms ticks and,
 * every syncCycles ticks, wakes a ServerEventLoop thread. That thread opens a socket and sends
 * either the current packet or one pending text or binary command. It then reads a reply of up to
 * 228 bytes, copies an accepted reply into the shared AirStatus, and closes the socket. The setter
 * verbs change one byte of status.energyD and rebuild packet with a 6-byte field mask through
 * sendPacket. refresh starts the timer and thread, and reset stops both.
 */
package app.landenor.libs;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

import app.landenor.AirSystem.ChecksumUtil;
import app.landenor.AirSystem.ConfigBlock;
import app.landenor.AirSystem.DataBlock;
import app.landenor.AirSystem.StatusFrame;
import app.landenor.AirSystem.HeaderBlock;
import app.landenor.AirSystem.ParamBlock;
import app.landenor.AirSystem.StatusBlock;
import app.landenor.AirSystem.Waiter;
import app.landenor.landenor_denki_air_con.AppState;

@SuppressLint("LongLogTag")
public class AirControlTcpSession extends PollingTimer {
    public final String tag = "AirControlTCPMqttConnect";
    protected Thread thread = null;
    /**
     * Number of ticks between timed syncs, also used to bound the loop's wait. It starts at 60 (6
     * s), and schedulePoll lowers it to 20 (2 s) whenever status is non-null.
     */
    public int syncCycles = 60;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs
     * this session. Constructing on a thread without a Looper fails.
     */
    private Handler handler3 = new Handler();
    private int tickDelay = 100;
    /**
     * Counted up by the timer on the Handler's thread and zeroed by flush.
     */
    private int tickCount = 0;
    /**
     * Signal shared between the timer and flush, which wake it, and ServerEventLoop, which waits
     * on it.
     */
    private Waiter serverEvents = new Waiter();
    private boolean synced = false;
    /**
     * Outgoing packet whose data bytes are what pollDevice and syncWithDevice write to the socket.
     */
    public HeaderBlock packet = new HeaderBlock();
    /**
     * Incoming reply: loadFrame fills it, and the three block views below are taken from it.
     */
    public StatusFrame frame = new StatusFrame();
    /**
     * These three initializers read frame, so frame must stay declared above them. syncWithDevice
     * and pollDevice replace them with fresh views after each accepted reply, and buildPacket
     * reads them.
     */
    protected DataBlock wifiState = frame.getDataBlock();
    protected ParamBlock indoorState = frame.getParams();
    protected StatusBlock outdoorState = frame.getStatus();

    @SuppressLint("LongLogTag")
    public AirControlTcpSession(AirStatus status) {
        super();
        // Reposts itself before doing its work, so the chain lasts until a tick finds isStopped
        // true. refresh removes any earlier copy before posting, so only one chain runs.
        timerTask = new Runnable() {
            @Override
            @SuppressLint(value={"LongLogTag"})
            public void run() {
                if(!AirControlTcpSession.this.isStopped()) {
                    handler3.postDelayed(this, tickDelay);
                }

                // Example: with syncCycles 20 and tickDelay 100, the 20th tick, about 2 s after
                // the last wake, resets the count and wakes the loop.
                ++tickCount;
                if(tickCount >= syncCycles) {
                    tickCount = 0;
                    serverEvents.wake();
                    Log.i("AirControlTCPMqttConnect", "Timer Event Sync." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                }
            }
        };
        this.random = new Random();
        this.socket = null;
        // status must be non-null here, because the logging below and refresh dereference it.
        this.status = status;
        this.retryCount = 4;
        Log.w("AirControlTCPMqttConnect", "IP = " + this.status.identity.ip);
        Log.w("AirControlTCPMqttConnect", "Name = " + this.status.identity.name);
        Log.w("AirControlTCPMqttConnect", "Serial = " + this.status.identity.serial);
        // Starts the timer and the loop thread at once, so a new session begins syncing without a
        // separate start call.
        this.refresh();
    }

    /**
     * Runs one sync on the loop thread: pollStatus first, then syncConnection. When that returns
     * true, the serial is refreshed from energyE, which holds the data block of the last accepted
     * reply. The return value is always null.
     */
    private String mqttSync(AirStatus airStatus) {
        airStatus.pollStatus();
        Log.e("AirControlTCPMqttConnect", "AirControlTCPMqttConnect.MQTTSync Before");
        if(this.syncConnection(airStatus)) {
            this.synced = true;
            // trim also strips NUL padding, because it removes every leading and trailing char at
            // or below a space.
            airStatus.identity.serial = new String(airStatus.energyE.getSerial()).trim();
        }

        Log.e("AirControlTCPMqttConnect", "AirControlTCPMqttConnect.MQTTSync After");
        return null;
    }

    private Runnable timerTask;
    private final Random random;
    private Socket socket;

    /**
     * Returns the inherited enabled flag. reset sets it true, which ends the timer chain and the
     * loop; refresh sets it false.
     */
    private synchronized boolean isStopped() {
        return this.enabled;
    }

    /**
     * Lets a loop thread learn that a later refresh has replaced it or that reset has cleared it.
     */
    private synchronized boolean isCurrentLoop() {
        return this.thread == Thread.currentThread();
    }

    /**
     * Fills packet's config block mostly slot for slot from indoorState. Slot 18 comes from
     * wifiState and slot 22 from outdoorState. Slots 23 to 26 repeat indoor slots 16, 17, 36 and
     * 37, and the text is 23 zero bytes. It runs under this object's lock through prepareFrame.
     */
    private synchronized void buildPacket() {
        ConfigBlock config = this.packet.getConfig();
        config.setSlot0(this.indoorState.getSlot0());
        config.setSlot1(this.indoorState.getSlot1());
        config.setSlot2(this.indoorState.getSlot2());
        config.setSlot3(this.indoorState.getSlot3());
        config.setSlot4(this.indoorState.getSlot4());
        config.setSlot5(this.indoorState.getSlot5());
        config.setSlot6(this.indoorState.getSlot6());
        config.setSlot7(this.indoorState.getSlot7());
        config.setSlot8(this.indoorState.getSlot8());
        config.setBit0(this.indoorState.getBit0());
        config.setBit1(this.indoorState.getBit1());
        config.setBit2(this.indoorState.getBit2());
        config.setBit3(this.indoorState.getBit3());
        config.setSlot9(this.indoorState.getSlot9());
        config.setSlot10(this.indoorState.getSlot10());
        config.setSlot11(this.indoorState.getSlot11());
        config.setSlot12(this.indoorState.getSlot12());
        config.setSlot13(this.indoorState.getSlot13());
        config.setSlot14(this.indoorState.getSlot14());
        config.setSlot15(this.indoorState.getSlot15());
        config.setSlot16(this.indoorState.getSlot16());
        config.setSlot17(this.indoorState.getSlot17());
        config.setSlot18(this.wifiState.getSlot14());
        config.setSlot22(this.outdoorState.getSlot38());
        config.setSlot23(this.indoorState.getSlot16());
        config.setSlot24(this.indoorState.getSlot17());
        config.setSlot25(this.indoorState.getSlot36());
        config.setSlot26(this.indoorState.getSlot37());
        config.setText(new byte[23]);
        if(this.status != null) {
            // Skipped when status is null; otherwise status.energyD.data is handed to readConfig
            // once the config block is complete.
            this.packet.readConfig(this.status.energyD.data);
        }
    }

    /**
     * Sets or clears bit 0 of the mode byte: only value 1 sets it, and any other value clears it.
     * The other bits come from modeSettings slot 0, not from energyD. Example: 0x06 with value 1
     * gives 0x07, and 0x07 with value 0 gives 0x06. Mask bit 7 sets byte 0 to 0x80.
     */
    @Override
    public void handleByte(byte value) {
        // & 255 widens the byte without sign extension, so 0x80 becomes 128 rather than -128.
        int power = this.status.modeSettings.getSlot0() & 255;
        if(value == 1) {
            power |= 1;
        }
        else {
            // -2 is ~1, so only bit 0 is cleared.
            power &= -2;
        }

        this.status.energyD.setSlot0(((byte)power));
        this.sendPacket(this.toFlagMask(7));
        this.status.sendCommandWithCallback(this);
        Log.w("AirControlTCPMqttConnect", "MQTTC setPower");
    }

    /**
     * Stores only the low 8 bits of value in energyD slot 23, so 300 goes out as 44. Mask bit 16
     * sets byte 2 bit 0.
     */
    @Override
    public void handleInt(int value) {
        this.status.energyD.setSlot23(((byte)value));
        this.sendPacket(this.toFlagMask(16));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Turns the received blocks energyF, energyG and energyE into modeState, timerState and
     * commonState. It then copies each state into its settings twin. Slots 0, 1 and 3 of modeState
     * are written twice, and the later values from energyE win. airInfoReceived is set last, and
     * syncConnection waits for it before sending pending commands.
     */
    public void copyStatus(AirStatus airStatus) {
        airStatus.modeState.setSlot0(airStatus.energyF.getSlot0());
        airStatus.modeState.setSlot1(airStatus.energyF.getSlot1());
        airStatus.modeState.setSlot2(airStatus.energyF.getSlot2());
        airStatus.modeState.setSlot3(airStatus.energyF.getSlot3());
        airStatus.modeState.setSlot4(airStatus.energyF.getSlot4());
        airStatus.modeState.setSlot5(airStatus.energyF.getSlot5());
        airStatus.modeState.setSlot6(airStatus.energyF.getSlot6());
        airStatus.modeState.setSlot7(airStatus.energyF.getSlot7());
        airStatus.modeState.setSlot8(airStatus.energyF.getSlot8());
        airStatus.modeState.setSlot9(((byte)0));
        airStatus.modeState.setSlot10(((byte)0));
        airStatus.modeState.setSlot11(((byte)0));
        airStatus.modeState.setSlot12(((byte)0));
        airStatus.modeState.setSlot13(airStatus.energyF.getSlot10());
        airStatus.modeState.setSlot14(((byte)0));
        airStatus.modeState.setSlot15(airStatus.energyF.getSlot18());
        airStatus.modeState.setSlot16(airStatus.energyF.getSlot19());
        // Casting a word to byte keeps its low 8 bits, so 0x1234 becomes 0x34.
        airStatus.modeState.setSlot17(((byte)airStatus.energyF.getWord22()));
        airStatus.modeState.setWord18(airStatus.energyF.getWord20());
        airStatus.modeState.setWord20(airStatus.energyF.getWord24());
        airStatus.modeState.setWord22(airStatus.energyF.getWord26());
        airStatus.modeState.setSlot24(((byte)airStatus.energyF.getWord28()));
        airStatus.modeState.setSlot25(((byte)0));
        airStatus.modeState.setSlot26(((byte)airStatus.energyG.getWord18()));
        airStatus.modeState.setSlot27(airStatus.energyG.getSlot20());
        // Overwrites the slot 3 value copied from energyF above.
        airStatus.modeState.setSlot3(airStatus.energyE.getSlot6());
        airStatus.modeState.setWord28(((short)airStatus.energyF.getSlot16()));
        airStatus.modeState.setWord30(((short)airStatus.energyF.getSlot17()));
        // Overwrites slot 0 here and slot 1 on the next line with energyE values; the power and
        // flag verbs read slot 0 back through modeSettings.
        airStatus.modeState.setSlot0(airStatus.energyE.getSlot8());
        airStatus.modeState.setSlot1(airStatus.energyE.getSlot10());
        airStatus.modeState.setSlot76(((byte)0));
        airStatus.modeState.setSlot77(airStatus.energyF.getSlot11());
        airStatus.modeState.setSlot78(airStatus.energyF.getSlot12());
        airStatus.modeState.setSlot79(airStatus.energyF.getSlot13());
        airStatus.modeState.setSlot80(airStatus.energyF.getSlot14());
        airStatus.modeState.setSlot81(airStatus.energyF.getSlot15());
        airStatus.modeState.setWord82(((short)0));
        airStatus.modeState.setWord84(airStatus.energyF.getWord30());
        airStatus.modeState.setWord86(airStatus.energyF.getWord32());
        airStatus.modeState.setWord88(airStatus.energyF.getWord34());
        airStatus.modeState.setSlot90(airStatus.energyF.getSlot16());
        airStatus.modeState.setSlot91(airStatus.energyF.getSlot17());
        airStatus.modeState.setSlot92(airStatus.energyF.getSlot36());
        airStatus.modeState.setSlot93(airStatus.energyF.getSlot37());
        airStatus.timerState.setSlot0(airStatus.energyG.getSlot0());
        airStatus.timerState.setSlot1(airStatus.energyG.getSlot1());
        airStatus.timerState.setSlot2(airStatus.energyG.getSlot2());
        airStatus.timerState.setSlot3(airStatus.energyG.getSlot3());
        airStatus.timerState.setSlot4(airStatus.energyG.getSlot4());
        airStatus.timerState.setSlot5(airStatus.energyG.getSlot5());
        airStatus.timerState.setSlot6(airStatus.energyG.getSlot6());
        airStatus.timerState.setSlot7(airStatus.energyG.getSlot7());
        airStatus.timerState.setSlot8(airStatus.energyG.getSlot8());
        // Splits bits 0 to 3 of energyG slot 8 into four separate fields: for 0x0B (binary 1011)
        // they become 1, 1, 0 and 1.
        airStatus.timerState.setSlot9(((byte)(airStatus.energyG.getSlot8() & 1)));
        airStatus.timerState.setWord10(((byte)(airStatus.energyG.getSlot8() >> 1 & 1)));
        airStatus.timerState.setSlot12(((byte)(airStatus.energyG.getSlot8() >> 2 & 1)));
        airStatus.timerState.setSlot13(((byte)(airStatus.energyG.getSlot8() >> 3 & 1)));
        airStatus.timerState.setWord14(airStatus.energyG.getSlot9());
        airStatus.timerState.setSlot16(airStatus.energyG.getSlot10());
        airStatus.timerState.setSlot17(airStatus.energyG.getSlot11());
        airStatus.timerState.setWord18(airStatus.energyG.getWord12());
        airStatus.timerState.setWord20(((byte)airStatus.energyG.getWord12()));
        airStatus.timerState.setSlot22(airStatus.energyG.getSlot14());
        airStatus.timerState.setSlot23(airStatus.energyG.getSlot15());
        airStatus.timerState.setSlot24(airStatus.energyG.getSlot16());
        airStatus.timerState.setSlot25(airStatus.energyG.getSlot17());
        airStatus.timerState.setWord26(airStatus.energyG.getWord18());
        airStatus.timerState.setSlot28(((byte)0));
        airStatus.timerState.setSlot29(airStatus.energyE.getSlot0());
        airStatus.timerState.setSlot30(airStatus.energyE.getSlot1());
        airStatus.timerState.setSlot31(airStatus.energyE.getSlot2());
        airStatus.timerState.setSlot32(airStatus.energyE.getSlot4());
        airStatus.timerState.setSlot33(((byte)airStatus.energyE.getWord12()));
        airStatus.commonState.setByte11(airStatus.energyE.getSlot9());
        airStatus.commonState.setShort22(airStatus.energyG.getWord18());
        airStatus.commonState.setByte0(airStatus.energyE.getSlot20());
        airStatus.commonSettings.copyFrom(airStatus.commonState);
        // A name or password that a verb put here and no sync has sent yet (flags 33, 34) stays for the send.
        byte[] name = airStatus.modeSettings.getName(), key = airStatus.modeSettings.getKey();
        // copyFrom replaces the whole settings block, so the name and key are saved just above and
        // put back afterwards.
        airStatus.modeSettings.copyFrom(airStatus.modeState);
        if(airStatus.flags[33]) airStatus.modeSettings.setName(name);
        if(airStatus.flags[34]) airStatus.modeSettings.setKey(key);
        airStatus.timerSettings.copyFrom(airStatus.timerState);
        airStatus.applySecondaryStatus();
        airStatus.airInfoReceived = true;
    }

    /**
     * The same read-modify-write as handleByte, on bit 2 (value 4); -5 is ~4. Example: 0x01 with
     * enable gives 0x05.
     */
    @Override
    public void handleFlag(boolean enable) {
        int power = this.status.modeSettings.getSlot0() & 255;
        if(enable) {
            power |= 4;
        }
        else {
            power &= -5;
        }

        this.status.energyD.setSlot0(((byte)power));
        this.sendPacket(this.toFlagMask(7));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Builds no packet: flag 33 makes a later sync that reaches sendPendingCommand send the
     * trimmed name as a text command. identity.name is updated at once from the stored bytes.
     */
    @Override
    public void handleBytes(byte[] name) {
        this.status.flags[33] = true;
        this.status.modeSettings.setName(name);
        String trimmedName = new String(this.status.modeSettings.getName()).trim();
        this.status.identity.name = trimmedName;
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Rebuilds packet with an all-zero field mask and energyD, then copies the first target.length
     * bytes of packet.data into target. target must be no longer than packet.data; pollDevice
     * sizes it to match.
     */
    public synchronized void buildCommand(byte[] target, int offset) {
        byte[] emptyMask = new byte[6];
        AirStatus airStatus = this.status;
        this.packet.setName(emptyMask);
        this.packet.copyFrom(airStatus.energyD);
        // The checksum is taken last, so it covers the mask and the copied fields; it is seeded
        // with -1 over bytes 0 to 61 and stored in word 62.
        this.packet.setWord62(ChecksumUtil.calculate((short) -1, this.packet.data, 62));
        String hex = this.toHexString(this.packet.data);
        Log.w("MQTTservice", "Send Event");
        Log.w("MQTTservice", "Payload Size = " + this.packet.data.length);
        Log.w("MQTTservice", "sending cmd : " + hex);
        int index;
        for(index = 0; index < target.length; ++index) {
            target[index] = this.packet.data[index];
        }

    }

    /**
     * Sends one ASCII line: prefix, code and subCode as four uppercase hex digits each, text, a
     * checksum character and CRLF. It then makes one read of up to 1024 bytes. It returns true
     * once any byte arrives, whatever the reply holds. It returns false when nothing is read or
     * when the write or the read throws, including the socket's 2 s read timeout.
     */
    public boolean sendTextCommand(int reserved, InputStream in, OutputStream out, String prefix, int code, int subCode, String text) {
        boolean received = false;
        try {
            // Example: prefix CMD+, code 8192 and subCode 12289 give CMD+20003001.
            String header = String.format("%s%04X%04X", prefix, Integer.valueOf(code), Integer.valueOf(subCode));
            String body = header + text;
            byte[] bodyBytes = EncodingUtils.getAsciiBytes(body);
            // Worked example: for the body CMD+20003001 alone the byte sum is 645. Its low 7 bits
            // are 5, so the inverted value is 122, the character z.
            int sum = 0;
            int index;
            for(index = 0; index < bodyBytes.length; ++index) {
                sum += bodyBytes[index];
            }

            // checksum character: inverted 7-bit sum of the ASCII bytes
            String line = body + ((char)(~sum & 127)) + '\r' + '\n';
            byte[] lineBytes = EncodingUtils.getAsciiBytes(line);
            Log.w("AirControlTCPMqttConnect", "info=" + line);
            out.write(lineBytes);
            byte[] buffer = new byte[1024];
            // Only one read is made, so a reply split across TCP segments is seen only up to what
            // has arrived.
            int readCount = in.read(buffer);
            if(readCount > 0) {
                String reply = "";
                for(index = 0; index < readCount; ++index) {
                    reply += ((char)(buffer[index]));
                }

                Log.i("AirControlTCPMqttConnect", "mesg=" + reply);
                received = true;
                // Only a reply that starts with this text is examined further. The two hex digits
                // after it are parsed as a length, and a parse failure is caught with received
                // already true.
                String expected = String.format("CRES+%04X", Integer.valueOf(code));
                int position = reply.indexOf(expected);
                if(position == 0) {
                    int lengthStart = expected.length();
                    int payloadLength = Integer.parseInt(reply.substring(lengthStart, expected.length() + 2), 16);
                    int end = expected.length() + position + 2 + payloadLength;
                    while(position < end) {
                        byte payloadByte = buffer[position];
                        ++position;
                    }

                    byte checkByte = buffer[end];
                }

                return true;
            }
        }
        catch(Exception e) {
            Log.d("AirControlTCPMqttConnect", "Exception=" + e.getMessage());
            return received;
        }

        return received;
    }

    /**
     * Same framing and reply handling as sendTextCommand, except the payload is appended as two
     * uppercase hex digits per byte. Example: bytes 0x01 and 0x23 after CMD+20002005 give
     * CMD+200020050123.
     */
    public boolean sendBinaryCommand(int reserved, InputStream in, OutputStream out, String prefix, int code, int subCode, byte[] payload) {
        boolean received = false;
        try {
            String body = String.format("%s%04X%04X", prefix, Integer.valueOf(code), Integer.valueOf(subCode));
            int index;
            for(index = 0; index < payload.length; ++index) {
                // %02X on a Byte prints negative values in unsigned form, so -1 becomes FF and the
                // field stays two characters wide.
                body = body + String.format("%02X", Byte.valueOf(payload[index]));
            }

            byte[] bodyBytes = EncodingUtils.getAsciiBytes(body);
            int sum = 0;
            for(index = 0; index < bodyBytes.length; ++index) {
                sum += bodyBytes[index];
            }

            // checksum character: inverted 7-bit sum of the ASCII bytes
            String line = body + ((char)(~sum & 127)) + '\r' + '\n';
            byte[] lineBytes = EncodingUtils.getAsciiBytes(line);
            Log.w("AirControlTCPMqttConnect", "info=" + line);
            out.write(lineBytes);
            byte[] buffer = new byte[1024];
            int readCount = in.read(buffer);
            if(readCount > 0) {
                String reply = "";
                for(index = 0; index < readCount; ++index) {
                    reply += ((char)(buffer[index]));
                }

                Log.i("AirControlTCPMqttConnect", "mesg=" + reply);
                received = true;
                String expected = String.format("CRES+%04X", Integer.valueOf(code));
                int position = reply.indexOf(expected);
                if(position == 0) {
                    int lengthStart = expected.length();
                    int payloadLength = Integer.parseInt(reply.substring(lengthStart, expected.length() + 2), 16);
                    int end = expected.length() + position + 2 + payloadLength;
                    while(position < end) {
                        byte payloadByte = buffer[position];
                        ++position;
                    }

                    byte checkByte = buffer[end];
                }

                return true;
            }
        }
        catch(Exception e) {
            Log.d("AirControlTCPMqttConnect", "Exception=" + e.getMessage());
            return received;
        }

        return received;
    }

    /**
     * Returns the result of whichever send ran. A successful text or sensor send sets
     * commandSendCount to 1 and clears its flag. The subcodes are 0x3001 for the name, 0x3002 for
     * the key and 0x2005 for the sensor value, all under code 0x2000.
     */
    public boolean sendPendingCommand(AirStatus airStatus, InputStream in, OutputStream out) {
        boolean result = false;
        byte[] sensorBytes = new byte[2];
        // One command goes out per sync, in this order: name (flag 33), text (34), sensor value
        // (28). The others stay flagged for later syncs, and so does a failed send until pollStatus
        // drops the command. With none set, the packet built by sendPacket is sent instead.
        if(airStatus.flags[33]) {
            result = this.sendTextCommand(18, in, out, "CMD+", 8192, 12289, new String(airStatus.modeSettings.getName()).trim());
            if(result) airStatus.commandSendCount = 1;
            airStatus.flags[33] = !result;
        }
        else if(airStatus.flags[34]) {
            result = this.sendTextCommand(18, in, out, "CMD+", 8192, 12290, new String(airStatus.modeSettings.getKey()).trim());
            if(result) airStatus.commandSendCount = 1;
            airStatus.flags[34] = !result;
        }
        else if(airStatus.flags[28]) {
            // Splits the 16-bit value big-endian, so 0x0123 becomes 0x01 then 0x23. The byte cast
            // keeps the right high byte even for negative shorts.
            sensorBytes[0] = ((byte)(airStatus.sensorState.getShort40() >> 8));
            sensorBytes[1] = ((byte)(airStatus.sensorState.getShort40() & 255));
            result = this.sendBinaryCommand(18, in, out, "CMD+", 8192, 8197, sensorBytes);
            if(result) airStatus.commandSendCount = 1;
            airStatus.flags[28] = !result;
        }
        else {
            // syncWithDevice always returns false, so this branch reports false even when a reply
            // was applied.
            result = this.syncWithDevice(in, out);
            return result;
        }

        return result;
    }

    /**
     * Writes the current packet as it stands, without prepareFrame, so the field mask a verb set
     * through sendPacket reaches the device. It then reads up to 228 bytes. An accepted reply
     * updates the three blocks, rebuilds packet through prepareFrame and refreshes AirStatus
     * through copyStatus. It always returns false, and exceptions are only logged.
     */
    public boolean syncWithDevice(InputStream in, OutputStream out) {
        AirStatus airStatus = this.status;
        try {
            Log.w("AirControlTCPMqttConnect", "Mqtt local CMD : " + airStatus.identity.serial + " : " + airStatus.identity.ip);
            Log.w("AirControlTCPMqttConnect", "info=" + this.toHexString(this.packet.data));
            // Sends whatever packet.data holds, which is the last result of sendPacket or
            // prepareFrame, copied under the lock sendPacket takes so a verb cannot change it mid-write.
            byte[] command;
            synchronized(this) { command = this.packet.data.clone(); }
            out.write(command);
            byte[] response = new byte[226 + 2];
            if(in.read(response) > 0) {
                // A reply is accepted only if loadFrame succeeds and the checksum over its first
                // 226 bytes, seeded with -1, equals getLength(). Otherwise nothing is copied, but
                // the hex dumps below still run.
                if(this.frame.loadFrame(response) && ChecksumUtil.calculate((short) -1, this.frame.data, 226) == this.frame.getLength() && airStatus != null) {
                    // Each view is refreshed from frame, and the same bytes go into the matching
                    // AirStatus block: params to energyF, status to energyG and data to energyE.
                    this.indoorState = this.frame.getParams();
                    this.frame.copyParamsTo(this.indoorState.data);
                    this.frame.copyParamsTo(airStatus.energyF.data);
                    this.outdoorState = this.frame.getStatus();
                    this.frame.copyStatusTo(this.outdoorState.data);
                    this.frame.copyStatusTo(airStatus.energyG.data);
                    this.wifiState = this.frame.getDataBlock();
                    this.frame.copyDataTo(this.wifiState.data);
                    this.frame.copyDataTo(airStatus.energyE.data);
                    // prepareFrame must follow the copies, because buildPacket reads the fresh
                    // indoor, outdoor and data blocks; copyStatus then passes them on to
                    // AirStatus.
                    this.prepareFrame();
                    this.copyStatus(airStatus);
                }

                String indoorHex = this.toHexString(airStatus.energyF.data);
                String outdoorHex = this.toHexString(airStatus.energyG.data);
                String wifiHex = this.toHexString(airStatus.energyE.data);
                String commandHex = this.toHexString(this.packet.data);
                Log.d("AirControlTCPMqttConnect", "receiving ind : " + indoorHex);
                Log.d("AirControlTCPMqttConnect", "receiving outd : " + outdoorHex);
                Log.d("AirControlTCPMqttConnect", "receiving wifi : " + wifiHex);
                Log.d("AirControlTCPMqttConnect", "sending cmd : " + commandHex);
                int payloadSize = this.packet.data.length;
                Log.d("AirControlTCPMqttConnect", "Send Event");
                Log.d("AirControlTCPMqttConnect", "Payload Size = " + payloadSize);
            }
            else {
                Log.i("AirControlTCPMqttConnect", "Getinfo2 = Input read Error.");
            }
        }
        catch(Exception e) {
            Log.d("AirControlTCPMqttConnect", "Exception=" + e.getMessage());
        }

        return false;
    }

    // 6-byte mask with the bits for both given indices set
    public byte[] toBitMask(int first, int second) {
        // Example: toBitMask(12, 11) sets bits 4 and 3 of byte 1, giving 0x18 there and zeros
        // elsewhere. An index of 48 or more sets nothing.
        byte[] mask = new byte[6];
        int firstByte = first / 8;
        int firstBit = first % 8;
        int secondByte = second / 8;
        int secondBit = second % 8;
        if(firstByte < 6) {
            mask[firstByte] |= 1 << firstBit;
        }

        if(secondByte < 6) {
            mask[secondByte] |= 1 << secondBit;
        }

        return mask;
    }

    /**
     * Writes value unchanged to energyD slot 1 and marks mask bit 6, so byte 0 is 0x40.
     */
    @Override
    public void sendByte(byte value) {
        this.status.energyD.setSlot1(value);
        this.sendPacket(this.toFlagMask(6));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * The low 8 bits of value go to energyD slot 24. Mask bit 31 sets byte 3 to 0x80.
     */
    @Override
    public void sendInt(int value) {
        this.status.energyD.setSlot24(((byte)value));
        this.sendPacket(this.toFlagMask(31));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Read-modify-write of bit 0 of slot 8, starting from modeSettings slot 8. Mask bit 15 sets
     * byte 1 to 0x80. Example: 0x80 with enable gives 0x81.
     */
    @Override
    public void sendFlag(boolean enable) {
        int flags = this.status.modeSettings.getSlot8() & 255;
        if(enable) {
            flags |= 1;
        }
        else {
            flags &= -2;
        }

        this.status.energyD.setSlot8(((byte)flags));
        this.sendPacket(this.toFlagMask(15));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Like handleBytes, but for the key: it sets flag 34 and stores the text for
     * sendPendingCommand to send as subcode 0x3002, without touching packet.
     */
    @Override
    public void sendBytes(byte[] text) {
        this.status.flags[34] = true;
        this.status.modeSettings.setKey(text);
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Opens a connection if none is held and always closes it in finally, so every sync uses a new
     * socket. A pending command is sent only once a first accepted reply has set airInfoReceived.
     * Otherwise, and whenever no command is pending, pollDevice runs instead.
     */
    public boolean syncConnection(AirStatus airStatus) {
        try {
            Log.d("AirControlTCPMqttConnect", "Create Client Socket.");
            if(this.socket == null) {
                this.socket = this.openSocket();
            }

            // openSocket returns null when the connection fails, and the finally block still runs
            // closeSocket on this path.
            if(this.socket == null) {
                return false;
            }

            InputStream in = this.socket.getInputStream();
            OutputStream out = this.socket.getOutputStream();
            int commandSent = 0;
            if(airStatus.airInfoReceived && airStatus.commandPending) {
                Log.d("AirControlTCPMqttConnect", "SyncCommand");
                this.sendPendingCommand(airStatus, in, out);
                commandSent = 1;
            }

            if(commandSent == 0) {
                this.pollDevice();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            this.closeSocket();
        }

        // True whenever no exception escaped. The results of sendPendingCommand and pollDevice
        // are not looked at.
        return true;
    }

    /**
     * Writes two uppercase hex digits per byte with no separator, and negative bytes print
     * unsigned, so {0x0A, -1} gives 0AFF.
     */
    public String toHexString(byte[] bytes) {
        String hex = "";
        int index;
        for(index = 0; index < bytes.length; ++index) {
            hex += String.format("%02X", Byte.valueOf(bytes[index]));
        }

        return hex;
    }

    /**
     * Clears the stop flag, restarts the timer chain and starts a new loop thread named after the
     * serial. A loop started earlier exits at its next wake, because isCurrentLoop no longer holds
     * for it. schedulePoll then runs even if starting the thread failed.
     */
    @Override
    public synchronized void refresh() {
        try {
            this.enabled = false;
            // Removing the callback first keeps repeated refresh calls from running two timer
            // chains.
            this.handler3.removeCallbacks(this.timerTask);
            this.handler3.postDelayed(this.timerTask, this.tickDelay);
            // Thread rejects a null name with a NullPointerException, so a null serial lands in
            // the catch and no new thread starts.
            this.thread = new Thread(new ServerEventLoop(), this.status.identity.serial);
            this.thread.start();
            Log.i("AirControlTCPMqttConnect", "Service started");
        }
        catch(Exception e) {
            Log.e("AirControlTCPMqttConnect", "Start Service error=" + e.getMessage());
        }

        this.schedulePoll();
    }

    /**
     * Writes value to energyD slot 2 and marks mask bit 5, so byte 0 is 0x20.
     */
    @Override
    public void receiveByte(byte value) {
        this.status.energyD.setSlot2(value);
        this.sendPacket(this.toFlagMask(5));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * The low 8 bits go to slot 25. Mask bit 30 sets byte 3 to 0x40.
     */
    @Override
    public void receiveInt(int value) {
        this.status.energyD.setSlot25(((byte)value));
        this.sendPacket(this.toFlagMask(30));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Sets or clears bits 0 and 1 of slot 8 together; -4 is ~3. Example: 0x80 with enable gives
     * 0x83, and 0x83 without it gives 0x80.
     */
    @Override
    public void receiveFlag(boolean enable) {
        int flags = this.status.modeSettings.getSlot8() & 255;
        if(enable) {
            flags |= 3;
        }
        else {
            flags &= -4;
        }

        this.status.energyD.setSlot8(((byte)(flags & 255)));
        this.sendPacket(this.toFlagMask(15));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Sets enabled, so the timer chain and the loop both stop. It waits up to 100 ms for the loop
     * thread, closes the socket and clears thread, so a loop still running breaks at its
     * isCurrentLoop check.
     */
    @Override
    public synchronized void reset() {
        try {
            this.enabled = true;
            if(this.thread != null) {
                // The join runs while this object's lock is held. The loop's isStopped and
                // isCurrentLoop calls need the same lock, so a loop that wakes during the join
                // blocks there until reset returns.
                this.thread.join(100);
            }

            this.closeSocket();
            this.thread = null;
        }
        catch(Exception e) {
            Log.e("AirControlTCPMqttConnect", "Stop Service error=" + e.getMessage());
        }
    }

    /**
     * Writes value to energyD slot 4 and marks mask bit 3, so byte 0 is 0x08.
     */
    @Override
    public void storeByte(byte value) {
        this.status.energyD.setSlot4(value);
        this.sendPacket(this.toFlagMask(3));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * The low 8 bits go to slot 26. Mask bit 29 sets byte 3 to 0x20.
     */
    @Override
    public void storeInt(int value) {
        this.status.energyD.setSlot26(((byte)value));
        this.sendPacket(this.toFlagMask(29));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Read-modify-write of bit 1 (value 2) of the mode byte; isActive reads this bit back from
     * modeSettings. -3 is ~2. Example: 0x01 with enable gives 0x03.
     */
    @Override
    public void storeFlag(boolean enable) {
        int power = this.status.modeSettings.getSlot0() & 255;
        StringBuilder builder;
        if(enable) {
            power |= 2;
            Log.e("AirControlTCPMqttConnect", "UFTEnable = On");
            builder = new StringBuilder();
            builder.append("intLcPower = ").append(power);
            Log.e("AirControlTCPMqttConnect", builder.toString());
        }
        else {
            power &= -3;
            Log.e("AirControlTCPMqttConnect", "UFTEnable = Off");
            builder = new StringBuilder();
            builder.append("intLcPower = ").append(power);
            Log.e("AirControlTCPMqttConnect", builder.toString());
        }

        this.status.energyD.setSlot0(((byte)(power & 255)));
        this.sendPacket(this.toFlagMask(7));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Puts the given 6-byte field mask into packet with setName and overlays energyD. It then
     * computes the checksum last, so it covers both. syncWithDevice later sends this packet
     * unchanged.
     */
    public synchronized void sendPacket(byte[] mask) {
        AirStatus airStatus = this.status;
        this.packet.setName(mask);
        this.packet.copyFrom(airStatus.energyD);
        this.packet.setWord62(ChecksumUtil.calculate((short) -1, this.packet.data, 62));
        String hex = this.toHexString(this.packet.data);
        Log.e("AirControlTCPMqttConnect", "Send Event");
        Log.e("AirControlTCPMqttConnect", "Payload Size = " + this.packet.data.length);
        Log.e("AirControlTCPMqttConnect", "sending cmd : " + hex);
    }

    /**
     * Forces a sync now. Zeroing tickCount means the next timed wake comes a full syncCycles of
     * ticks later.
     */
    @Override
    public synchronized void flush() {
        this.tickCount = 0;
        this.serverEvents.wake();
        Log.i("AirControlTCPMqttConnect", "Server Event Sync." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
    }

    /**
     * Body of the loop thread. It calls serverEvents.waitFor with syncCycles × tickDelay ms (2000
     * ms after schedulePoll), then runs mqttSync. It stops when isStopped turns true or when
     * another thread has replaced this one.
     */
    public class ServerEventLoop implements Runnable {
        @Override
        @SuppressLint("LongLogTag")
        public void run() {
            Log.i("AirControlTCPMqttConnect", "Thread server is started.");
            Log.w("AirControlTCPMqttConnect start", "IP = " + AirControlTcpSession.this.status.identity.ip);
            Log.w("AirControlTCPMqttConnect start", "Name = " + AirControlTcpSession.this.status.identity.name);
            Log.w("AirControlTCPMqttConnect start", "Serial = " + AirControlTcpSession.this.status.identity.serial);
            while(!AirControlTcpSession.this.isStopped()) {
                try {
                    AirControlTcpSession.this.serverEvents.waitFor(AirControlTcpSession.this.syncCycles * AirControlTcpSession.this.tickDelay);
                }
                catch(InterruptedException e) {
                    Log.i("AirControlTCPMqttConnect", "Server Event wait timeout." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                }

                // Checked after every wait, so a thread replaced by refresh or cleared by reset
                // exits without syncing.
                if(!AirControlTcpSession.this.isCurrentLoop()) {
                    break;
                }

                // A null status skips the sync but keeps the loop waiting for the next wake.
                if(AirControlTcpSession.this.status == null) {
                    Log.e("AirControlTCPMqttConnect", "AirUnit == null");
                    continue;
                }

                Log.i(AirControlTcpSession.this.status.identity.serial, "Socket IP : " + AirControlTcpSession.this.status.identity.ip + ":" + AppState.getPort());
                AirControlTcpSession.this.mqttSync(AirControlTcpSession.this.status);
            }
        }
    }

    /**
     * Writes value to energyD slot 6 and marks mask bit 1, so byte 0 is 0x02.
     */
    @Override
    public void writeByte(byte value) {
        this.status.energyD.setSlot6(value);
        this.sendPacket(this.toFlagMask(1));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Copies slot 77 with bit 4 (0x10) set or cleared into energyD slot 11. It also sends slot 78
     * with bits 1 to 3 cleared (& 241, 0xF1). Both bytes go out together under mask bits 11 and
     * 12, so byte 1 is 0x18. isEnabled reads this bit back.
     */
    @Override
    public void writeFlag(boolean enable) {
        byte flags = this.status.modeSettings.getSlot77();
        if(enable) {
            flags |= 16;
        }
        else {
            flags &= -17;
        }

        this.status.energyD.setSlot11(flags);
        this.status.energyD.setSlot12(((byte)(this.status.modeSettings.getSlot78() & 241)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    // 6-byte mask with the bit for the given index set
    public byte[] toFlagMask(int index) {
        // Example: index 15 gives byte 1 = 0x80 and index 16 gives byte 2 = 0x01. An index of 48
        // or more leaves the mask all zero.
        byte[] mask = new byte[6];
        int byteIndex = index / 8;
        index %= 8;
        if(byteIndex < 6) {
            mask[byteIndex] |= 1 << index;
        }

        return mask;
    }

    /**
     * Writes value to energyD slot 7 and marks mask bit 0, so byte 0 is 0x01.
     */
    @Override
    public void readByte(byte value) {
        this.status.energyD.setSlot7(value);
        this.sendPacket(this.toFlagMask(0));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Works like writeFlag, for bit 5 (0x20); isConnected reads this bit.
     */
    @Override
    public void readFlag(boolean enable) {
        byte flags = this.status.modeSettings.getSlot77();
        if(enable) {
            flags |= 32;
        }
        else {
            flags &= -33;
        }

        this.status.energyD.setSlot11(flags);
        this.status.energyD.setSlot12(((byte)(this.status.modeSettings.getSlot78() & 241)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Works like writeFlag, for bit 7 (0x80); 127 clears it. isBusy reads this bit.
     */
    @Override
    public void setMuted(boolean enable) {
        byte flags = this.status.modeSettings.getSlot77();
        if(enable) {
            flags |= 128;
        }
        else {
            flags &= 127;
        }

        this.status.energyD.setSlot11(flags);
        this.status.energyD.setSlot12(((byte)(this.status.modeSettings.getSlot78() & 241)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Sets or clears bit 0 of slot 78 and sends it with bits 1 to 3 cleared. Only mask bit 11 is
     * set, and energyD slot 11 is left as it was. isOpen reads this bit back.
     */
    @Override
    public void setActive(boolean enable) {
        byte flags = this.status.modeSettings.getSlot78();
        if(enable) {
            flags |= 1;
        }
        else {
            flags &= 254;
        }

        this.status.energyD.setSlot12(((byte)(flags & 241)));
        this.sendPacket(this.toFlagMask(11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 1 of modeSettings slot 0, the bit storeFlag writes. The setters here write
     * energyD, so this shows what copyStatus last stored.
     */
    @Override
    public boolean isActive() {
        return (this.status.modeSettings.getSlot0() >> 1 & 1) == 1;
    }

    /**
     * Copies slot 77 with bit 6 (0x40) set or cleared into energyD slot 11, with mask bit 12 only;
     * isLocked reads this bit.
     */
    @Override
    public void setEnabled(boolean enable) {
        byte flags = this.status.modeSettings.getSlot77();
        if(enable) {
            flags |= 64;
        }
        else {
            flags &= 191;
        }

        this.status.energyD.setSlot11(flags);
        this.sendPacket(this.toFlagMask(12));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 4 of slot 77, which writeFlag writes. Shifting a negative byte sign-extends, and &
     * 1 keeps only the one bit.
     */
    @Override
    public boolean isEnabled() {
        return (this.status.modeSettings.getSlot77() >> 4 & 1) == 1;
    }

    /**
     * Sets or clears bit 1 of slot 78. Slot 12 goes out with bit 0 cleared (& 254), and slot 11
     * with bits 4, 5 and 7 cleared (& 79, 0x4F), under mask bits 11 and 12. hasError reads this
     * bit.
     */
    @Override
    public void setConnected(boolean enable) {
        byte flags = this.status.modeSettings.getSlot78();
        if(enable) {
            flags |= 2;
        }
        else {
            flags &= 253;
        }

        this.status.energyD.setSlot11(((byte)(this.status.modeSettings.getSlot77() & 79)));
        this.status.energyD.setSlot12(((byte)(flags & 254)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 5 of slot 77, which readFlag writes.
     */
    @Override
    public boolean isConnected() {
        return (this.status.modeSettings.getSlot77() >> 5 & 1) == 1;
    }

    /**
     * Works like setConnected, for bit 2 (0x04); hasWarning reads it.
     */
    @Override
    public void setBusy(boolean enable) {
        byte flags = this.status.modeSettings.getSlot78();
        if(enable) {
            flags |= 4;
        }
        else {
            flags &= 251;
        }

        this.status.energyD.setSlot11(((byte)(this.status.modeSettings.getSlot77() & 79)));
        this.status.energyD.setSlot12(((byte)(flags & 254)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 7 of slot 77, which setMuted writes. For 0x80 the byte is -128, -128 >> 7 is -1,
     * and & 1 gives 1.
     */
    @Override
    public boolean isBusy() {
        return (this.status.modeSettings.getSlot77() >> 7 & 1) == 1;
    }

    /**
     * Works like setConnected, for bit 3 (0x08); hasPower reads it.
     */
    @Override
    public void setOpen(boolean enable) {
        byte flags = this.status.modeSettings.getSlot78();
        if(enable) {
            flags |= 8;
        }
        else {
            flags &= 247;
        }

        this.status.energyD.setSlot11(((byte)(this.status.modeSettings.getSlot77() & 79)));
        this.status.energyD.setSlot12(((byte)(flags & 254)));
        this.sendPacket(this.toBitMask(12, 11));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 0 of slot 78, which setActive writes.
     */
    @Override
    public boolean isOpen() {
        return (this.status.modeSettings.getSlot78() >> 0 & 1) == 1;
    }

    /**
     * Read-modify-write of bit 7 of slot 8, with mask bit 15; isOnline reads it. Example: 0x03
     * with enable gives 0x83.
     */
    @Override
    public void setLocked(boolean enable) {
        int flags = this.status.modeSettings.getSlot8() & 255;
        if(enable) {
            flags |= 128;
        }
        else {
            flags &= 127;
        }

        this.status.energyD.setSlot8(((byte)(flags & 255)));
        this.sendPacket(this.toFlagMask(15));
        this.status.sendCommandWithCallback(this);
    }

    /**
     * Reads bit 6 of slot 77, which setEnabled writes.
     */
    @Override
    public boolean isLocked() {
        return (this.status.modeSettings.getSlot77() >> 6 & 1) == 1;
    }

    /**
     * Reads bit 1 of slot 78, which setConnected writes.
     */
    @Override
    public boolean hasError() {
        return (this.status.modeSettings.getSlot78() >> 1 & 1) == 1;
    }

    /**
     * Reads bit 2 of slot 78, which setBusy writes.
     */
    @Override
    public boolean hasWarning() {
        return (this.status.modeSettings.getSlot78() >> 2 & 1) == 1;
    }

    /**
     * Reads bit 3 of slot 78, which setOpen writes.
     */
    @Override
    public boolean hasPower() {
        return (this.status.modeSettings.getSlot78() >> 3 & 1) == 1;
    }

    /**
     * Reads bit 7 of slot 8, which setLocked writes.
     */
    @Override
    public boolean isOnline() {
        return (this.status.modeSettings.getSlot8() >> 7 & 1) == 1;
    }

    /**
     * Drops any open socket. When status is set, it lowers syncCycles to 20, so timer wakes and
     * the loop's wait bound both become 20 × 100 = 2000 ms, then calls status.reset().
     */
    public void schedulePoll() {
        this.closeSocket();
        Log.e("AirControlTCPMqttConnect", "SetAir");
        if(this.status != null) {
            this.syncCycles = 20;
            this.status.reset();
            Log.e("AirControlTCPMqttConnect", "InitCommunication");
        }

    }

    /**
     * Connects to status.identity.ip on AppState.getPort() with a 2000 ms connect timeout. The
     * 2000 ms SO timeout makes each later read throw SocketTimeoutException after 2 s of silence.
     * On any IOException, including UnknownHostException, it logs the message and returns null.
     */
    public Socket openSocket() {
        String message;
        Socket newSocket = null;
        try {
            Log.i(this.status.identity.serial, "Socket connect : " + this.status.identity.ip + ":" + AppState.getPort());
            InetSocketAddress address = new InetSocketAddress(this.status.identity.ip, AppState.getPort());
            newSocket = new Socket();
            newSocket.setKeepAlive(true);
            newSocket.setSoTimeout(2000);
            newSocket.connect(address, 2000);
            return newSocket;
        }
        catch(UnknownHostException e) {
            message = e.getMessage();
        }
        catch(IOException e) {
            message = e.getMessage();
        }

        Log.w("AirControlTCPMqttConnect", message);
        newSocket = null;
        return newSocket;
    }

    /**
     * Synchronized, and can be called repeatedly: socket ends null on every path, whether close
     * succeeds, throws, or nothing was open.
     */
    public synchronized void closeSocket() {
        Log.w("AirControlTCPMqttConnect", "Close Socket");
        if(this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
                Log.w("AirControlTCPMqttConnect", "Socket is close");
            }
            catch(IOException e) {
                Log.w("AirControlTCPMqttConnect", "Socket IOException");
                this.socket = null;
            }
            finally {
                this.socket = null;
            }
        }
    }

    /**
     * Writes the fixed header words -21931 and 50, copies slot 4 from the last received frame and
     * sets slot 5 to 1. It then fills the config through buildPacket.
     */
    public synchronized void prepareFrame() {
        this.packet.setWord0(((short)-21931));
        this.packet.setWord2(((short)50));
        this.packet.setSlot4(this.frame.getSlot4());
        this.packet.setSlot5(((byte)1));
        this.buildPacket();
    }

    /**
     * The no-command path of syncConnection. It rebuilds packet with prepareFrame and buildCommand
     * (all-zero field mask), writes it, then reads and applies a reply the same way syncWithDevice
     * does. On any exception the socket is closed and reopened, and syncConnection's finally
     * closes it again. It always returns false.
     */
    public boolean pollDevice() {
        AirStatus airStatus;
        // Returns at once when there is no socket; syncConnection opens one before calling.
        if(this.socket == null) {
            return false;
        }

        OutputStream out = null;
        InputStream in = null;
        try {
            in = this.socket.getInputStream();
            out = this.socket.getOutputStream();
        }
        catch(IOException e) {
            // If getting a stream fails, out stays null and the write below throws, which the next
            // catch turns into a reconnect.
            e.printStackTrace();
        }

        try {
            byte[] command = new byte[this.packet.data.length];
            // prepareFrame runs first, so buildCommand lays energyD and the checksum over a packet
            // whose header and config are already current.
            this.prepareFrame();
            this.buildCommand(command, 0);
            Log.i("AirControlTCPMqttConnect", "Getinfo=" + this.toHexString(command));
            out.write(command);
            byte[] response = new byte[2 + 226];
            int readCount = in.read(response);
            Log.i("AirControlTCPMqttConnect", "Getinfo2=" + this.toHexString(command));
            airStatus = this.status;
            if(readCount > 0) {
                if(this.frame.loadFrame(response) && ChecksumUtil.calculate((short) -1, this.frame.data, 226) == this.frame.getLength() && airStatus != null) {
                    this.indoorState = this.frame.getParams();
                    this.frame.copyParamsTo(this.indoorState.data);
                    this.frame.copyParamsTo(airStatus.energyF.data);
                    this.outdoorState = this.frame.getStatus();
                    this.frame.copyStatusTo(this.outdoorState.data);
                    this.frame.copyStatusTo(airStatus.energyG.data);
                    this.wifiState = this.frame.getDataBlock();
                    this.frame.copyDataTo(this.wifiState.data);
                    this.frame.copyDataTo(airStatus.energyE.data);
                    this.prepareFrame();
                    this.copyStatus(airStatus);
                }

                String indoorHex = this.toHexString(airStatus.energyF.data);
                String outdoorHex = this.toHexString(airStatus.energyG.data);
                String wifiHex = this.toHexString(airStatus.energyE.data);
                String commandHex = this.toHexString(this.packet.data);
                Log.d("AirControlTCPMqttConnect", "receiving ind : " + indoorHex);
                Log.d("AirControlTCPMqttConnect", "receiving outd : " + outdoorHex);
                Log.d("AirControlTCPMqttConnect", "receiving wifi : " + wifiHex);
                Log.d("AirControlTCPMqttConnect", "sending cmd : " + commandHex);
                int payloadSize = this.packet.data.length;
                Log.d("AirControlTCPMqttConnect", "Send Event");
                Log.d("AirControlTCPMqttConnect", "Payload Size = " + payloadSize);
            }
            else {
                Log.i("AirControlTCPMqttConnect", "Getinfo2 = Input read Error.");
            }
        }
        catch(Exception e) {
            Log.d("AirControlTCPMqttConnect", "Exception=" + e.getMessage());
            this.closeSocket();
            this.socket = this.openSocket();
        }

        return false;
    }
}
