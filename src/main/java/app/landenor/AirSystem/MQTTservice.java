/*
 * Keeps a broker connection alive on a dedicated handler thread and turns each accepted status
 * frame into a rebuilt command frame. onCreate starts ConnectionThread, whose MqttHandler acts on
 * numbered messages: 5 connects with a doubling retry delay and re-subscribes, 4 tears the client
 * down and 6 resets the delay. Codes 1 to 3 subscribe, unsubscribe or publish the topic from a
 * Bundle and reply through the sender's Messenger. messageArrived runs on the client's callback
 * thread. It checks each frame's checksum and topic against the unit selected in
 * UnitAirClient.airInfo, stores the parsed blocks in service fields and calls sendCommand, which
 * builds the command from them.
 */
package app.landenor.AirSystem;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.landenor.libs.AirStatus;
import app.landenor.landenor_denki_air_con.AppState;

import java.util.Vector;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MQTTservice extends Service {
    /**
     * Static, so the command frame and its contents outlive any one service instance; sendCommand
     * and buildCommand fill it, and messageArrived logs its data.
     */
    static public HeaderBlock commandBuilder = new HeaderBlock();
    /**
     * messageArrived loads each incoming payload into it before the checksum and topic checks, and
     * sendCommand reads slot 4 from it.
     */
    static public StatusFrame statusParser = new StatusFrame();
    public class MQTTBinder extends Binder {
        public MQTTservice getService() { return MQTTservice.this; }
    }

    /**
     * Static flag read by tryStart; once set, later onStartCommand calls skip the superclass call.
     */
    private static boolean started = false;
    private static int retryCount = 0;
    private static ConnectionThread clientThread = null;
    private final String logTag = "MQTTservice";
    /**
     * The three blocks stay null until messageArrived accepts a frame; buildCommand dereferences
     * all three, so sendCommand must not run before that.
     */
    protected DataBlock controlSettings = null;
    protected ParamBlock settings = null;
    protected StatusBlock clockSettings = null;
    private final IBinder binder = new MQTTBinder();

    /**
     * Appends two uppercase hex digits per byte, formatting a negative byte as unsigned, so {0x0A,
     * (byte)0xFF} becomes "0AFF".
     */
    static public String toHex(byte[] bytes) {
        String hex= "";
        for (int i=0; i<bytes.length; i++) {
            hex = hex + String.format("%02X", bytes[i]);
        }
        return hex;
    }

    /**
     * Answers a request handled in handleMessage: the reply uses the request's what code as its id
     * and carries the outcome under "status". With no replyTo Messenger nothing is sent, and a
     * failed send is only printed.
     */
    private void sendReply(Messenger m, int id, boolean status) {
        if (m != null) {
            Bundle b = new Bundle();
            b.putBoolean("status", status);
            Message msg = Message.obtain(null, id);
            msg.setData(b);
            try {
                m.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the class so two starts cannot both see false: the first call marks the
     * service started and returns false, and every later call returns true.
     */
    private static synchronized boolean tryStart() {
        if (started) return true;
        started = true;
        return false;
    }

    /**
     * Copies the last accepted parameter block field by field into the command's config block. It
     * then takes one field each from the data and status blocks and blanks the 30-byte text area.
     * Runs inside sendCommand after the header fields are set.
     */
    private synchronized void buildCommand() {
        ConfigBlock block = commandBuilder.getConfig();
        block.setSlot0(settings.getSlot0());
        block.setSlot1(settings.getSlot1());
        block.setSlot2(settings.getSlot2());
        block.setSlot3(settings.getSlot3());
        block.setSlot4(settings.getSlot4());
        block.setSlot5(settings.getSlot5());
        block.setSlot6(settings.getSlot6());
        block.setSlot7(settings.getSlot7());
        block.setSlot8(settings.getSlot8());
        block.setBit0(settings.getBit0());
        block.setBit1(settings.getBit1());
        block.setBit2(settings.getBit2());
        block.setBit3(settings.getBit3());
        block.setSlot9(settings.getSlot9());
        block.setSlot10(settings.getSlot10());
        block.setSlot11(settings.getSlot11());
        block.setSlot12(settings.getSlot12());
        block.setSlot13(settings.getSlot13());
        block.setSlot14(settings.getSlot14());
        block.setSlot15(settings.getSlot15());
        block.setSlot16(settings.getSlot16());
        block.setSlot17(settings.getSlot17());
        block.setSlot18(controlSettings.getSlot14());
        block.setSlot22(clockSettings.getSlot38());
        // copy to Block: Text
        block.setText(new byte[30]);
        // copy to Block: Energy
        AirStatus info = UnitAirClient.airInfo;
        // With no unit selected the energy-block step is skipped and the command keeps only the
        // copied fields.
        if (info != null) {
            commandBuilder.readConfig(info.energyD.data);
        }
    }

    /**
     * Sets the fixed header words and slot 5 and echoes slot 4 from the last parsed status frame.
     * It then fills the body through buildCommand, leaving the result in commandBuilder.data.
     */
    public synchronized void sendCommand() {
        commandBuilder.setWord0((short)0xAA55);
        commandBuilder.setWord2((short)50);
        commandBuilder.setSlot4(statusParser.getSlot4());
        commandBuilder.setSlot5((byte)1);
        buildCommand();
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        // Constructing the thread also starts it and queues the first connect tick, so connecting
        // begins as soon as the service is created.
        clientThread = new ConnectionThread();
        Log.w(logTag, "MQTTC onCreate");
    }

    public void onDestroy() {
        if (clientThread != null) {
            // Only queues the close message; the handler disconnects, closes the client and quits
            // its looper on its own thread.
            clientThread.requestClose();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both paths return START_STICKY; only the first start passes through to the superclass.
        if (MQTTservice.tryStart()) return START_STICKY;
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    enum ConnectionState {DISCONNECTED, CONNECTING, CONNECTED}

    /**
     * Owns the looper that serializes connect, subscribe, unsubscribe, publish and close requests,
     * so the client is driven from one thread apart from the library's own callbacks.
     */
    private class ConnectionThread extends HandlerThread {
        private  Class <?>serviceClass = null;
        private String lastTopic = null;
        private MqttHandler handler = null;
        /**
         * Set to CONNECTED by a successful connect and back to DISCONNECTED by connectionLost; the
         * connect tick returns early while CONNECTED, so extra ticks are harmless.
         */
        private MQTTservice.ConnectionState state = MQTTservice.ConnectionState.DISCONNECTED;

        ConnectionThread() {
            super("MQTTservice");
            // start() must come before the handler is built, because MqttHandler passes
            // getLooper() to its superclass and a HandlerThread has no looper until it runs.
            start();
            handler = new MqttHandler();
            handler.sendMessage(Message.obtain(null, 5));
        }

        public void requestClose() {
            handler.sendMessage(Message.obtain(null, 4));
        }

        private class MqttHandler extends Handler implements MqttCallback {
            /**
             * Host and port are read from AppState once, when the handler is built, so a later
             * change does not reach this client.
             */
            private final String brokerHost = AppState.getHost();
            private final int brokerPort = AppState.getMqttPort();
            private final String brokerUri = "tcp://" + brokerHost + ":" + brokerPort;

            private final int connectTimeout = 2000;
            private final int maxRetryDelay = 32000;
            /**
             * Starts at 2000 ms and doubles on each failed connect up to 32000: failures retry
             * after 4000, 8000, 16000, then 32000 ms repeatedly. A successful connect or message 6
             * sets it back to 2000.
             */
            private int retryDelay = 2000;
            private MqttClient mqttClient = null;
            private MqttConnectOptions connectOptions = new MqttConnectOptions();

            /**
             * Holds the topics subscribed successfully, plus the wildcard added on connect, and
             * each successful connect subscribes to all of them again.
             */
            private Vector<String> pendingTopics = new Vector<String>();

            MqttHandler() {
                super(ConnectionThread.this.getLooper());
                // With a clean session the broker discards subscriptions on disconnect, which is
                // why the connect tick subscribes to pendingTopics again after reconnecting.
                connectOptions.setCleanSession(true);
                try {
                    mqttClient = new MqttClient(brokerUri, MqttClient.generateClientId(), null);
                    // Registers this handler for messageArrived and connectionLost; the client
                    // calls them on its own thread, not on this handler's looper.
                    mqttClient.setCallback((MqttCallback)this);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Returns false on any MqttException, including when the client is not connected, so
             * handleMessage records only topics the broker accepted.
             */
            private boolean subscribe(String t) {
                try {
                    mqttClient.subscribe(t);
                    Log.w(logTag, "MQTTC subscribe");
                } catch (MqttException e) {
                    Log.d(this.getClass().getCanonicalName(), "Subscribe failed with reason code = " + e.getReasonCode());
                    return false;
                }
                return true;
            }

            private boolean publish(String t, byte[] m) {
                MqttMessage msg = new MqttMessage();
                msg.setPayload(m);
                try {
                    mqttClient.publish(t, msg);
                } catch (MqttPersistenceException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                return true;
            }

            private boolean unsubscribe(String t) {
                try {
                    mqttClient.unsubscribe(t);
                } catch (MqttException e) {
                    Log.d(this.getClass().getCanonicalName(), "Unsubscribe failed with reason code = " + e.getReasonCode());
                    return false;
                }
                return true;
            }

            /**
             * Runs on the client's callback thread for each message on a subscribed topic. A frame
             * is accepted only when the parser loads it, the ChecksumUtil result over its data
             * equals getLength(), and the topic is AC/ plus the selected unit's serial. Under the
             * AC/+ wildcard, frames from other units arrive and are ignored: with serial ABC,
             * AC/ABC is accepted and AC/XYZ is not.
             */
            public void messageArrived(String topic, MqttMessage message) {
                byte[] input;

                // Receive Event
                Log.d(logTag, "Receive Event");
                // Get payload size.
                input = message.getPayload();
                Log.d(logTag, "Payload Size = " + input.length);

                AirStatus info = UnitAirClient.airInfo;
                if (statusParser.loadFrame(message.getPayload())) {
                    if (ChecksumUtil.calculate((short) 0xFFFF, statusParser.data, 226) == statusParser.getLength()) {
                        if (info != null && topic.equals("AC/" + info.identity.serial)) {
                            // Each block is stored in a field and copied into the unit's matching
                            // buffer before sendCommand, because buildCommand reads these fields.
                            settings = statusParser.getParams();
                            statusParser.copyParamsTo(info.energyF.data);
                            clockSettings = statusParser.getStatus();
                            statusParser.copyStatusTo(info.energyG.data);
                            controlSettings = statusParser.getDataBlock();
                            statusParser.copyDataTo(info.energyE.data);
                            MQTTservice.this.sendCommand();
                            // AppState is updated after the command is rebuilt, when the unit's
                            // buffers are already refreshed.
                            AppState.updateUnitFromMqtt(info);
                        }
                    }
                }

                // debug
                if (info != null) {
                    // These hex dumps are logged for each message while a unit is selected,
                    // including frames that failed the checks.
                    String receive1, receive2, sending1;
                    receive1 = MQTTservice.toHex(info.energyF.data);
                    receive2 = MQTTservice.toHex(info.energyG.data);
                    sending1 = MQTTservice.toHex(commandBuilder.data);
                    Log.d(logTag, "receiving ind : " + receive1);
                    Log.d(logTag, "receiving outd : " + receive2);
                    String receive3;
                    receive3 = MQTTservice.toHex(info.energyE.data);
                    Log.d(logTag, "receiving wifi : " + receive3);
                    Log.d(logTag, "sending cmd : " + sending1);
                }

                // Send Event
                Log.d(logTag, "Send Event");
                // Get payload size.
                input = commandBuilder.data;
                Log.d(logTag, "Payload Size = " + input.length);
            }

            /**
             * Marks the state disconnected so the next tick reconnects, and schedules that tick
             * after the current retry delay, which is 2000 ms right after a successful connect.
             */
            public void connectionLost(Throwable cause) {
                Log.d(this.getClass().getCanonicalName(), "connectionLost");
                ConnectionThread.this.state = MQTTservice.ConnectionState.DISCONNECTED;
                this.sendMessageDelayed(Message.obtain(null, 5), retryDelay);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            /**
             * Dispatches on msg.what. Codes 1 to 3 read "topic" (and "message" for 3) from the
             * Bundle and fall through to sendReply; 4, 5, 6 and unknown codes return without a
             * reply.
             */
            public void handleMessage(Message msg) {
                boolean status = false;
                switch (msg.what) {
                    case 1:
                        Bundle bSub = msg.getData();
                        if (bSub != null) {
                            CharSequence csSub = bSub.getCharSequence("topic");
                            if (csSub != null) {
                                String strSub = csSub.toString().trim();
                                // The topic is trimmed and must be non-empty, and it is recorded
                                // only when the broker subscription succeeds.
                                status = !strSub.isEmpty();
                                if (status) {
                                    status = this.subscribe(strSub);
                                    if (status) {
                                        pendingTopics.add(strSub);
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        Bundle bUnsub = msg.getData();
                        if (bUnsub != null) {
                            CharSequence csUnsub = bUnsub.getCharSequence("topic");
                            if (csUnsub != null) {
                                String strUnsub = csUnsub.toString().trim();
                                status = !strUnsub.isEmpty();
                                if (status) {
                                    status = this.unsubscribe(strUnsub);
                                    if (status) {
                                        // A topic subscribed twice appears twice in pendingTopics,
                                        // and this removes only one entry.
                                        pendingTopics.remove(strUnsub);
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        Bundle bPub = msg.getData();
                        if (bPub != null) {
                            CharSequence csPub = bPub.getCharSequence("topic");
                            if (csPub != null) {
                                String strPub = csPub.toString().trim();
                                status = !strPub.isEmpty();
                                if (status) {
                                    byte[] message = bPub.getByteArray("message");
                                    status = (message != null);
                                    if (status) {
                                        // A zero-length payload decodes to an empty string and is
                                        // rejected before publishing.
                                        status = !(new String(message)).isEmpty();
                                        if (status) {
                                            status = this.publish(strPub, message);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        // The callback is detached first so no further messageArrived or
                        // connectionLost calls reach this handler while the client is torn down.
                        mqttClient.setCallback((MqttCallback) null);
                        try {
                            if (mqttClient.isConnected())
                                mqttClient.disconnect();
                            mqttClient.close();
                            Log.w(logTag, "MQTTC close");
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        // Quitting ends the HandlerThread and drops messages still queued,
                        // including pending connect ticks; no reply is sent.
                        getLooper().quit();
                        return;
                    case 5:
                        /* ConnectionTimer tick*/
                        if (ConnectionThread.this.state == MQTTservice.ConnectionState.CONNECTED) {
                            return;
                        }
                        try {
                            mqttClient.connect(connectOptions);
                            ConnectionThread.this.state = MQTTservice.ConnectionState.CONNECTED;
                            Log.d(this.getClass().getCanonicalName(), "Connected");
                            retryDelay = 2000;
                        } catch (MqttException e) {
                            Log.d(this.getClass().getCanonicalName(), "Connection attemp failed with reason code = " + e.getReasonCode() + e.getCause());
                            // Doubled before scheduling, so the first failure waits 4000 ms; once
                            // the delay reaches 32000 it stops growing.
                            if (retryDelay < maxRetryDelay)
                                retryDelay = retryDelay * 2;
                            this.sendMessageDelayed(Message.obtain(null, 5), retryDelay);
                            return;
                        }
                        // Each unit publishes its status on AC/<serial>; messageArrived takes the selected unit's.
                        if (!pendingTopics.contains("AC/+"))
                            pendingTopics.add("AC/+");
                        // Re-subscribes the topics recorded before a dropped connection as well as
                        // the wildcard; a failed subscribe here is only logged.
                        for (String t : this.pendingTopics) {
                            this.subscribe(t);
                        }
                        return;
                    case 6:
                        // Resets the backoff so the next failed connect waits 4000 ms again; it
                        // does not start a connect by itself.
                        retryDelay = 2000;
                        return;
                    default:
                        return;
                }
                MQTTservice.this.sendReply(msg.replyTo, msg.what, status);
            }
        }
    }
}
