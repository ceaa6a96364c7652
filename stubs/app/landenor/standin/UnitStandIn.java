/*
 * Stands in for one air-conditioner unit with its Wi-Fi board, on the loopback host of the address
 * setting (AppState: landenor.host, landenor.unit.port, landenor.mqtt.port, landenor.udp.port).
 * It keeps its own state, the register image of the ASCII register protocol, and serves:
 *  - TCP: the ASCII register protocol (REQ+ / CMD+) and the binary protocol (64-byte command with
 *    change mask and CRC, answered by the 228-byte status frame); the first byte tells them apart;
 *  - MQTT: status frames published to AC/<serial>, command frames taken from CD/<serial>;
 *  - UDP: the easy-setup frames, decoded from the datagram lengths;
 *  - the server's command relay (relay), and the connection a unit makes to UnitAirServer.
 * Commands change the state, and every later reply shows it.
 */
package app.landenor.standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.landenor.AirSystem.ChecksumUtil;
import app.landenor.AirSystem.Config;
import app.landenor.AirSystem.ControlBlock;
import app.landenor.AirSystem.StatusFrame;
import app.landenor.AirSystem.HeaderBlock;
import app.landenor.AirSystem.Packet;
import app.landenor.AirSystem.SettingsBlock;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.libs.AirTcpConnection;
import app.landenor.libs.RegisterDef;

public class UnitStandIn {
    public final String serial;
    private final byte[] registers = new byte[714];
    /** Frame-protocol indoor params that no register holds, such as the filter levels. */
    private final byte[] extraSlots = new byte[50];
    /** Indoor params of the four filter levels (pre, scallop, HEPA, UFT), set by config slots 23-26. */
    private static final int[] FILTER_PARAMS = {16, 17, 36, 37};
    private byte sequence = 0;

    private ServerSocket server;
    private MqttClient mqtt;
    private DatagramSocket udp;
    private ScheduledExecutorService publisher;
    private volatile boolean closed = false;

    /** Easy-setup frames decoded so far: {ssid, key, serial}. */
    public volatile String[] easySetup = null;

    public UnitStandIn(String serial, String name, String password, int model) {
        this.serial = serial;
        setRegister(0x1001, 0x00);          // power off, mode cool
        setRegister(0x1002, 50);            // 25.0 degrees
        setRegister(0x1003, 108);           // room 27.0 degrees (the app reads quarter degrees)
        setRegister(0x1004, 50);
        setRegister(0x1005, 60);
        setRegister(0x1006, 0x00);          // fan auto, swing auto
        setRegister(0x100E, 40);
        setRegister(0x1011, 64);            // ambient 32.0 degrees
        setRegister(0x1021, 1);
        setRegister(0x1022, model);
        setRegister(0x1070, 3);
        setRegister(0x2001, 850);
        setText(0x3001, name);
        setText(0x3002, password);
        setText(0x3003, serial);
        setText(0x3100, "AP");
        setText(0x3200, "UNIT-" + serial);
        setText(0x3201, "70:68:79:00:00:01");
    }

    /** Runs one unit on the ports of the address setting: args serial, name, password, model. */
    public static void main(String[] args) throws Exception {
        UnitStandIn unit = new UnitStandIn(args.length > 0 ? args[0] : "SN0001", args.length > 1 ? args[1] : "Living",
                args.length > 2 ? args[2] : "1234", args.length > 3 ? Integer.parseInt(args[3]) : 3);
        unit.start(AppState.getPort());
        unit.startUdp();
        unit.startMqtt();
        System.out.println("Unit stand-in " + unit.serial + " on " + AppState.getHost() + ":" + AppState.getPort());
    }

    // ------------------------------------------------------------------ state

    private static RegisterDef def(int address) {
        return (RegisterDef) AirTcpConnection.registersByAddress.get(address);
    }

    public synchronized int register(int address) {
        RegisterDef r = def(address);
        if (r.size == 2)
            return ((registers[r.offset] & 0xFF) << 8) | (registers[r.offset + 1] & 0xFF);
        return registers[r.offset] & 0xFF;
    }

    public synchronized void setRegister(int address, int value) {
        RegisterDef r = def(address);
        if (r.size == 2) {
            registers[r.offset] = (byte) (value >> 8);
            registers[r.offset + 1] = (byte) value;
        } else {
            registers[r.offset] = (byte) value;
        }
    }

    public synchronized String text(int address) {
        RegisterDef r = def(address);
        return new String(registers, r.offset, r.size, StandardCharsets.US_ASCII).trim();
    }

    public synchronized void setText(int address, String value) {
        RegisterDef r = def(address);
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < r.size; i++)
            registers[r.offset + i] = i < b.length ? b[i] : 0;
    }

    /** Filter level 0-3 (pre, scallop, HEPA, UFT) in percent, as the frame protocol reports it. */
    public synchronized int filterLevel(int filter) {
        return extraSlots[FILTER_PARAMS[filter]] & 0xFF;
    }

    public synchronized void setFilterLevel(int filter, int percent) {
        extraSlots[FILTER_PARAMS[filter]] = (byte) percent;
    }

    /** The configuration slot of the frame protocol, read from the state. */
    public synchronized int slot(int n) {
        switch (n) {
            case 0: return register(0x1001) >> 4;
            case 1: return register(0x1001) & 0x0F;
            case 2: return register(0x1002);
            case 3: return register(0x1003);
            case 4: return register(0x1004);
            case 5: return register(0x1005);
            case 6: return register(0x1006) >> 4;
            case 7: return register(0x1006) & 0x0F;
            case 8: return register(0x1007);
            case 11: return register(0x101F);
            case 12: return register(0x1020);
            case 13: return register(0x1021);
            case 14: return register(0x1022);
            case 15: return register(0x1023);
            case 18: return register(0x1008);
            case 19: return register(0x1009);
            default: return extraSlots[n] & 0xFF;
        }
    }

    private void setSlot(int n, int v) {
        switch (n) {
            case 0: setRegister(0x1001, ((v & 0x0F) << 4) | (register(0x1001) & 0x0F)); break;
            case 1: setRegister(0x1001, (register(0x1001) & 0xF0) | (v & 0x0F)); break;
            case 2: setRegister(0x1002, v); break;
            case 4: setRegister(0x1004, v); break;
            case 6: setRegister(0x1006, ((v & 0x0F) << 4) | (register(0x1006) & 0x0F)); break;
            case 7: setRegister(0x1006, (register(0x1006) & 0xF0) | (v & 0x0F)); break;
            case 8: setRegister(0x1007, v); break;
            case 11: setRegister(0x101F, v); break;
            case 12: setRegister(0x1020, v); break;
            default:
                if (n >= 23 && n <= 26)
                    extraSlots[FILTER_PARAMS[n - 23]] = (byte) v;
        }
    }

    // ------------------------------------------------------------------ ASCII register protocol

    private static char check(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++)
            sum += b[i];
        return (char) (~sum & 0x7F);
    }

    private static byte[] frameAscii(String head, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = head.getBytes(StandardCharsets.US_ASCII);
        out.write(h, 0, h.length);
        out.write(data, 0, data.length);
        byte[] body = out.toByteArray();
        out.write(check(body, 0, body.length));
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    /** Answers one REQ+ or CMD+ message, or returns null when it is malformed or its check fails. */
    synchronized byte[] answerAscii(byte[] m) {
        int len = m.length;
        if (len < 15 || m[len - 2] != '\r' || m[len - 1] != '\n' || check(m, 0, len - 3) != (char) m[len - 3])
            return null;
        String head = new String(m, 0, 12, StandardCharsets.US_ASCII);
        int address = Integer.parseInt(head.substring(8, 12), 16);
        if (head.startsWith("REQ+")) {
            int count = Integer.parseInt(new String(m, 12, 2, StandardCharsets.US_ASCII), 16);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int a = address; a < address + count; a++) {
                RegisterDef r = def(a);
                if (r == null)
                    continue;
                if (r.size <= 2) {
                    for (int k = 0; k < r.size; k++) {
                        byte[] hex = String.format("%02X", registers[r.offset + k] & 0xFF).getBytes(StandardCharsets.US_ASCII);
                        data.write(hex, 0, 2);
                    }
                } else {
                    data.write(registers, r.offset, r.size);
                }
            }
            return frameAscii(String.format("RRES+2000%02X", data.size()), data.toByteArray());
        }
        if (head.startsWith("CMD+")) {
            RegisterDef r = def(address);
            if (r == null)
                return null;
            int dataLen = len - 3 - 12;
            if (r.size <= 2) {
                for (int k = 0; k < r.size && 2 * k + 1 < dataLen; k++)
                    registers[r.offset + k] = (byte) Integer.parseInt(new String(m, 12 + 2 * k, 2, StandardCharsets.US_ASCII), 16);
            } else {
                for (int k = 0; k < r.size; k++)
                    registers[r.offset + k] = k < dataLen ? m[12 + k] : 0;
            }
            return frameAscii("CRES+200000", new byte[0]);
        }
        return null;
    }

    // ------------------------------------------------------------------ binary frame protocol

    /** The 228-byte status frame: indoor params at 12, outdoor status at 52, Wi-Fi data at 100. */
    public synchronized byte[] statusFrame() {
        StatusFrame frame = new StatusFrame();
        byte[] d = frame.data;
        d[0] = (byte) 0xAA;
        d[1] = 0x55;
        d[2] = 0;
        d[3] = (byte) 228;
        d[4] = sequence++;
        d[5] = 1;
        for (int n = 0; n < 20; n++)
            d[12 + n] = (byte) slot(n);
        for (int n : FILTER_PARAMS)
            d[12 + n] = extraSlots[n];
        putWord(d, 12 + 20, register(0x2002));              // EXV position (a purifier's ozone time)
        for (int i = 0; i < 3; i++)                         // PM2.5 sensors 0x2006-0x2008
            putWord(d, 12 + 30 + 2 * i, register(0x2006 + i));
        for (int i = 0; i < 6; i++)                         // outdoor temperatures 0x100E-0x1013
            d[52 + i] = (byte) register(0x100E + i);
        d[52 + 9] = (byte) register(0x1017);                // unit capacity (kBTU)
        putWord(d, 52 + 18, register(0x2001));              // system power
        d[52 + 20] = (byte) register(0x1027);               // water temperature (a purifier's ozone type)
        d[100] = (byte) register(0x1050);                   // the last sub-error (log error 1)
        d[100 + 6] = (byte) slot(3);                         // the Wi-Fi board's copy of room temperature,
        d[100 + 8] = (byte) slot(0);                         // power
        d[100 + 9] = (byte) slot(1);                         // and mode
        d[100 + 10] = (byte) slot(1);
        byte[] name = text(0x3001).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 13 && i < name.length; i++)
            d[100 + 40 + i] = name[i];
        byte[] ser = serial.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 14 && i < ser.length; i++)
            d[100 + 54 + i] = ser[i];
        short crc = ChecksumUtil.calculate((short) 0xFFFF, d, 226);
        d[226] = (byte) crc;
        d[227] = (byte) (crc >> 8);
        return d;
    }

    private static void putWord(byte[] d, int at, int value) {
        d[at] = (byte) (value >> 8);
        d[at + 1] = (byte) value;
    }

    /** Applies the flagged slots of a 64-byte command; false when it is not a valid command. */
    public synchronized boolean applyCommand(byte[] c) {
        if (c.length != 64 || (c[0] & 0xFF) != 0xAA || c[1] != 0x55)
            return false;
        short crc = ChecksumUtil.calculate((short) 0xFFFF, c, 62);
        if (c[62] != (byte) crc || c[63] != (byte) (crc >> 8))
            return false;
        HeaderBlock command = new HeaderBlock();
        System.arraycopy(c, 0, command.data, 0, 64);
        for (int n = 0; n < 48; n++)
            if ((command.data[6 + n / 8] & (1 << (7 - n % 8))) != 0)
                setSlot(n, command.data[12 + n] & 0xFF);
        return true;
    }

    // ------------------------------------------------------------------ TCP

    /** Listens on the unit port of the address setting (0 takes a free port); returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(AppState.getHost(), port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!closed) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "unit-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "unit-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.write(buf, 0, n);
                byte[] p = pending.toByteArray();
                int used = 0;
                byte[] reply = null;
                if ((p[0] & 0xFF) == 0xAA) {
                    if (p.length < 64)
                        continue;
                    used = 64;
                    byte[] c = new byte[64];
                    System.arraycopy(p, 0, c, 0, 64);
                    if (applyCommand(c))
                        reply = statusFrame();
                } else {
                    int end = -1;
                    for (int i = 13; i + 1 < p.length; i++)
                        if (p[i] == '\r' && p[i + 1] == '\n') {
                            end = i + 2;
                            break;
                        }
                    if (end < 0)
                        continue;
                    used = end;
                    byte[] m = new byte[end];
                    System.arraycopy(p, 0, m, 0, end);
                    reply = answerAscii(m);
                }
                pending.reset();
                pending.write(p, used, p.length - used);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ------------------------------------------------------------------ MQTT

    /** Connects to the broker of the address setting, takes commands from CD/<serial> and publishes status to AC/<serial>. */
    public void startMqtt() throws MqttException {
        mqtt = new MqttClient("tcp://" + AppState.getHost() + ":" + AppState.getMqttPort(), "unit-" + serial, null);
        mqtt.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                if (applyCommand(message.getPayload()))
                    publishStatus();
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(AppState.brokerLogin.userName);
        options.setPassword(AppState.brokerLogin.password.toCharArray());
        mqtt.connect(options);
        mqtt.subscribe("CD/" + serial);
        publisher = Executors.newSingleThreadScheduledExecutor();
        publisher.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                publishStatus();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void publishStatus() {
        try {
            if (mqtt != null && mqtt.isConnected())
                mqtt.publish("AC/" + serial, new MqttMessage(statusFrame()));
        } catch (MqttException e) {
            // the broker went away; the next tick tries again
        }
    }

    // ------------------------------------------------------------------ UDP easy setup

    /** Listens for easy-setup datagrams on the UDP port of the address setting. */
    public void startUdp() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(AppState.getHost(), AppState.getUdpPort()));
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] frame = new byte[256];
                boolean[] seen = new boolean[256];
                int index = -1, value = -1;
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                while (!closed) {
                    try {
                        udp.receive(p);
                    } catch (IOException e) {
                        return;
                    }
                    int len = p.getLength();
                    if ((len & 0xF00) == 0x500) {
                        index = len & 0xFF;
                        value = -1;
                    } else if ((len & 0xF00) == 0x400 && index >= 0) {
                        value = (len & 0xFF) ^ 0xA5;
                    } else if ((len & 0xF00) == 0x200 && index >= 0 && value >= 0
                            && ((value + index) & 0xFF) == (len & 0xFF)) {
                        frame[index] = (byte) value;
                        seen[index] = true;
                        decodeEasySetup(frame, seen);
                        index = -1;
                    }
                }
            }
        }, "unit-udp");
        t.setDaemon(true);
        t.start();
    }

    private void decodeEasySetup(byte[] f, boolean[] seen) {
        if (!seen[0] || !seen[1] || !seen[2] || f[0] != 'p' || f[1] != 'h' || f[2] != 'y')
            return;
        String[] fields = new String[3];
        int i = 3;
        for (int k = 0; k < 3; k++) {
            if (!seen[i])
                return;
            int len = f[i++];
            for (int j = 0; j < len; j++)
                if (!seen[i + j])
                    return;
            fields[k] = new String(f, i, len, StandardCharsets.US_ASCII);
            i += len;
        }
        if (!seen[i] || crc8(f, i) != f[i])
            return;
        easySetup = fields;
        if (fields[2].equals(serial)) {
            synchronized (this) {
                setText(0x3101, fields[0]);
                setText(0x3102, fields[1]);
                setText(0x3100, "STA");
            }
        }
    }

    private static byte crc8(byte[] buf, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            int in = (crc ^ buf[i]) & 0xFF;
            int work = 0;
            for (int b = 0; b < 8; b++) {
                if (((work ^ in) & 0x01) != 0)
                    work = (((work ^ 0x18) >> 1) & 0xFF) | 0x80;
                else
                    work = (work >> 1) & 0xFF;
                in >>= 1;
            }
            crc = work;
        }
        return (byte) crc;
    }

    // ------------------------------------------------------------------ server relay and unit server

    /** The server's command relay: runs the 50-byte command frame (hex) and answers the state blocks. */
    public synchronized Map<String, String> relay(String unitSerial, String command) {
        if (!serial.equals(unitSerial))
            return null;
        byte[] c = new byte[command.length() / 2];
        for (int i = 0; i < c.length; i++)
            c[i] = (byte) Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
        if (c.length >= 50 && new String(c, 0, 4, StandardCharsets.US_ASCII).equals("CMD+"))
            applyCommandView(c, 0);
        Map<String, String> state = new HashMap<String, String>();
        state.put("indoor", hex(indoorBlock().data));
        state.put("outdoor", hex(outdoorBlock().data));
        state.put("energy", hex(energyBlock().bytes));
        return state;
    }

    /** A 50-byte REQ+/CMD+ view (the relay's command, UnitAirServer's frame) applied to the registers. */
    private void applyCommandView(byte[] c, int at) {
        setRegister(0x1001, ((c[at + 4] & 0x0F) << 4) | (c[at + 5] & 0x0F));
        setRegister(0x1002, c[at + 6]);
        setRegister(0x1004, c[at + 7]);
        setRegister(0x1006, ((c[at + 8] & 0x0F) << 4) | (c[at + 9] & 0x0F));
        setRegister(0x1007, c[at + 10]);
        for (int i = 0; i < 5; i++)
            setRegister(0x1050 + i, c[at + 11 + i]);
        for (int i = 0; i < 15; i++)
            setRegister(0x1055 + i, c[at + 16 + i]);
        setRegister(0x101F, c[at + 42]);
        setRegister(0x1020, c[at + 46]);
        setRegister(0x1026, c[at + 45]);
    }

    /** The indoor block (94 bytes) in the app's layout. */
    private SettingsBlock indoorBlock() {
        SettingsBlock b = new SettingsBlock();
        for (int n = 0; n < 9; n++)
            b.data[n] = (byte) slot(n);
        b.setSlot15((byte) register(0x1008));
        b.setSlot16((byte) register(0x1009));
        b.setSlot17((byte) register(0x100A));
        b.setWord18((short) register(0x2002));
        b.setSlot26((byte) register(0x1026));
        b.setSlot27((byte) register(0x1027));
        b.setWord28((short) register(0x2005));
        b.setWord30((short) register(0x2003));
        b.setWord32((short) register(0x2004));
        b.setSerial(copy(text(0x3003), 13));
        b.setName(text(0x3001).getBytes(StandardCharsets.US_ASCII));
        b.setKey(text(0x3002).getBytes(StandardCharsets.US_ASCII));
        b.setSlot77((byte) register(0x101F));
        b.setSlot78((byte) register(0x1020));
        b.setSlot79((byte) register(0x1021));
        b.setSlot80((byte) register(0x1022));
        b.setSlot81((byte) register(0x1023));
        return b;
    }

    private ControlBlock outdoorBlock() {
        ControlBlock b = new ControlBlock();
        for (int i = 0; i < 6; i++)
            b.data[i] = (byte) register(0x100E + i);
        b.setWord26((short) register(0x2001));
        for (int i = 0; i < 5; i++)
            b.data[29 + i] = (byte) register(0x1050 + i);
        return b;
    }

    private Config energyBlock() {
        Config b = new Config();
        for (int i = 0; i < 15; i++)
            b.bytes[i] = (byte) register(0x1055 + i);
        b.setByte15((byte) register(0x1070));
        byte[] ssid = text(0x3200).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ssid, 0, b.bytes, 30, Math.min(32, ssid.length));
        return b;
    }

    private static byte[] copy(String s, int n) {
        byte[] out = new byte[n];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(n, b.length));
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    /**
     * Connects in to UnitAirServer: sends the 196-byte packet, reads the 64-byte frame, applies it
     * when it is a command, then sends the second packet. Returns the frame, or null on a bad one.
     */
    public byte[] connectToServer(int port) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(AppState.getHost(), port), 2000);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(packet());
            out.flush();
            byte[] frame = new byte[64];
            int got = 0, n;
            while (got < 64 && (n = in.read(frame, got, 64 - got)) > 0)
                got += n;
            if (got < 64)
                return null;
            short crc = ChecksumUtil.calculate((short) 0xFFFF, frame, 62);
            if (frame[62] != (byte) crc || frame[63] != (byte) (crc >> 8))
                return null;
            synchronized (this) {
                if (new String(frame, 12, 4, StandardCharsets.US_ASCII).equals("CMD+"))
                    applyCommandView(frame, 12);
            }
            out.write(packet());
            out.flush();
            return frame;
        } finally {
            s.close();
        }
    }

    private synchronized byte[] packet() {
        Packet p = new Packet();
        byte[] d = p.bytes;
        d[0] = (byte) 0xAA;
        d[1] = 0x55;
        d[2] = (byte) 196;
        d[5] = 1;
        System.arraycopy(energyBlock().bytes, 0, d, 12, 64);
        System.arraycopy(indoorBlock().data, 0, d, 76, 84);
        System.arraycopy(outdoorBlock().data, 0, d, 160, 34);
        short crc = ChecksumUtil.calculate((short) 0xFFFF, d, 194);
        d[194] = (byte) crc;
        d[195] = (byte) (crc >> 8);
        return d;
    }

    public void close() {
        closed = true;
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
        if (udp != null)
            udp.close();
        if (publisher != null)
            publisher.shutdownNow();
        try {
            if (mqtt != null) {
                if (mqtt.isConnected())
                    mqtt.disconnect();
                mqtt.close();
            }
        } catch (MqttException ignored) {
        }
    }
}
