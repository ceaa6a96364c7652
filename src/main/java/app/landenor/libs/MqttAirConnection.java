/*
 * Links an air-conditioner status object to an MQTT broker. It subscribes to AC/ plus the device
 * serial to receive status frames and publishes command blocks to CD/ plus the serial. All broker
 * calls run on one HandlerThread whose handler owns the Paho client. Callers queue subscribe,
 * unsubscribe and publish requests there, and internal codes connect with a growing retry delay or
 * shut the client down. A frame that passes its checksum is copied into the status's energyF,
 * energyG and energyE buffers and mapped into mode, timer and common state, and the shared command
 * header is rebuilt from it. Each setter edits energyD, builds a six-byte change mask and sends
 * header plus energyD with a checksum.
 */
package app.landenor.libs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Vector;

import app.landenor.AirSystem.ChecksumUtil;
import app.landenor.AirSystem.ConfigBlock;
import app.landenor.AirSystem.DataBlock;
import app.landenor.AirSystem.StatusFrame;
import app.landenor.AirSystem.HeaderBlock;
import app.landenor.AirSystem.ParamBlock;
import app.landenor.AirSystem.StatusBlock;
import app.landenor.landenor_denki_air_con.AppState;

/**
 * Uses the status, enabled and retryCount fields it inherits from PollingTimer; an instance holds
 * at most one MqttThread at a time, in mqttThread, which refresh replaces and reset clears.
 */
public class MqttAirConnection extends PollingTimer
{
    private boolean started =  false;
    private int retries = 0;
    private MqttThread mqttThread = null;

    /**
     * Command header shared by schedulePoll, which refills it after each accepted frame, and
     * sendPayload, which overwrites it with a change mask and the energyD buffer; both methods are
     * synchronized on this instance.
     */
    public HeaderBlock command = new HeaderBlock();
    /**
     * Every incoming payload is loaded into this frame; the three block fields below are views
     * taken from it, and they are taken again after each accepted frame.
     */
    public StatusFrame frame = new StatusFrame();
    protected DataBlock outdoorData = frame.getDataBlock();
    protected ParamBlock indoorData = frame.getParams();
    protected StatusBlock wifiData = frame.getStatus();

    public final int codeZero = 0;
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final String acTopicPrefix = "AC/"; // subscribed topic prefix
    public final String cdTopicPrefix = "CD/"; // published topic prefix
    /**
     * Bundle keys shared by the posting methods and the handler; a request whose topic is missing
     * or blank after trimming is ignored by the handler.
     */
    public final String topicKey = "topic";
    public final String messageKey = "message";
    public final String statusKey = "status";
    public final String classnameKey = "classname";
    public final String intentnameKey = "intentname";

    @SuppressLint("LongLogTag")
    public MqttAirConnection(AirStatus status)
    {
        // Logs the device identity and then calls refresh, so the worker thread is started and the
        // AC/ subscription is queued before the constructor returns.
        this.status = status;
        retryCount = 3;
       Log.w("AirControlTCPConnectStart", "IP = " + this.status.identity.ip);
       Log.w("AirControlTCPConnectStart", "Name = " + this.status.identity.name);
       Log.w("AirControlTCPConnectStart", "Serial = " + this.status.identity.serial);
        refresh();
    }

    /**
     * Sends a Message back with the same what code and a Bundle holding the result under
     * statusKey; a null replyTo sends nothing, and a RemoteException is only printed.
     */
    private void sendReply(Messenger replyTo, int code, boolean status)
    {
        if (replyTo != null)
        {
            Bundle data = new Bundle();
            data.putBoolean(statusKey, status);
            Message msg = Message.obtain(null, code);
            msg.setData(data);
            try
            {
                replyTo.send(msg);
            }
            catch (RemoteException error)
            {
                error.printStackTrace();
            }
        }
    }

    enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Runs every broker call in order on its own Looper; start() must be called before stopHandler
     * or postMessage, because the handler is only created there.
     */
    private class MqttThread extends HandlerThread {

        private Class<?> serviceClass = null;
        private String serviceName = null;
        private MqttHandler handler = null;
        /**
         * By the switch below, connectCode shuts the client down, publishCode connects and
         * closeCode resets the retry delay; these values share one switch with SUBSCRIBE,
         * UNSUBSCRIBE and PUBLISH (1 to 3), so they must stay distinct from those.
         */
        private final int connectCode = 4;
        private final int publishCode = 5;
        private final int closeCode = 6;
        private ConnectionState state = ConnectionState.DISCONNECTED;

        MqttThread() {
            super("MqttThread");
        }

        @Override
        public void start() {
            // The handler is built only after super.start(), because its constructor asks the
            // thread for its Looper; the first message it gets, publishCode, makes the first
            // connection attempt.
            super.start();
            handler = new MqttHandler();
            handler.sendMessage(Message.obtain(null, publishCode));
        }


        /**
         * Queues the shutdown code behind every message already queued, so an UNSUBSCRIBE posted
         * just before it is still handled before the client closes.
         */
        public void stopHandler() {
            handler.sendMessage(Message.obtain(null, connectCode));
        }

        /**
         * Message.obtain(msg) copies what, data and replyTo into a fresh Message, so the caller's
         * own instance is never put on the queue.
         */
        public void postMessage(Message msg) {
            handler.sendMessage(Message.obtain(msg));
        }

        /**
         * As the client's MqttCallback, this object gets arrivals and lost connections straight
         * from the Paho client; those callbacks do not pass through this handler's queue.
         */
        private class MqttHandler extends Handler implements org.eclipse.paho.client.mqttv3.MqttCallback {
            /**
             * Broker address and login are read from AppState once, when the handler is built, so
             * later changes only take effect on the next MqttThread that refresh creates.
             */
            private final String brokerHost = AppState.getHost();
            private final int brokerPort = AppState.getMqttPort();
            private final String brokerUri = "tcp://" + brokerHost + ":" + brokerPort;
            /**
             * The retry delay starts at timeoutMs (2000 ms) and is doubled on each failed connect
             * until it reaches maxRetryMs (32000 ms).
             */
            private final int timeoutMs = 2 * 1000;
            private final int maxRetryMs = 32 * 1000;
            private int retryDelayMs = timeoutMs;
            private org.eclipse.paho.client.mqttv3.MqttClient client = null;
            private org.eclipse.paho.client.mqttv3.MqttConnectOptions clientOptions = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
            /**
             * Topics requested by SUBSCRIBE, without duplicates; they are subscribed again after
             * every successful connect, because with a clean session the broker keeps no
             * subscriptions across connections.
             */
            private Vector<String> pendingTopics = new Vector<String>();

            MqttHandler()
            {
                // HandlerThread.getLooper waits until the worker thread has prepared its Looper,
                // so the handler is always bound to that thread.
                super(MqttThread.this.getLooper());
                clientOptions.setCleanSession(true);
                clientOptions.setUserName(AppState.brokerLogin.userName);
                clientOptions.setPassword(AppState.brokerLogin.password.toCharArray());
                // Paho takes this connection timeout in seconds.
                clientOptions.setConnectionTimeout(5);
                try
                {
                    // A freshly generated client id is used for each handler, and this object is
                    // registered as callback before any connect is tried.
                    client = new org.eclipse.paho.client.mqttv3.MqttClient(brokerUri, org.eclipse.paho.client.mqttv3.MqttClient.generateClientId(), null);
                    client.setCallback(this);
                }
                catch (org.eclipse.paho.client.mqttv3.MqttException error)
                {
                    error.printStackTrace();
                }
            }


            /**
             * Returns true when the subscribe call did not throw; on MqttException it logs the
             * reason code and returns false, and the caller keeps the topic in pendingTopics
             * either way.
             */
            private boolean subscribeTopic(String topic)
            {
                try
                {
                    client.subscribe(topic);
                    Log.w("MQTTservice", status.identity.serial + " MQTTC subscribe");
                    return true;
                }
                catch (org.eclipse.paho.client.mqttv3.MqttException error)
                {
                    Log.d(getClass().getCanonicalName(), "Subscribe failed with reason code = " + error.getReasonCode());
                    return false;
                }
            }

            /**
             * Wraps the bytes in an MqttMessage with Paho's default settings and publishes it; any
             * MqttException is printed and turned into false.
             */
            private boolean publishPayload(String topic, byte[] message)
            {
                org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage = new org.eclipse.paho.client.mqttv3.MqttMessage();
                mqttMessage.setPayload(message);
                try {

                    client.publish(topic, mqttMessage);
                }
                catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e)
                {
                    e.printStackTrace();
                    return false;
                }
                catch (org.eclipse.paho.client.mqttv3.MqttException error)
                {
                    error.printStackTrace();
                    return false;
                }
                return true;
            }

            /**
             * Returns true only when the unsubscribe call did not throw, which the UNSUBSCRIBE
             * case needs before dropping the topic from pendingTopics.
             */
            private boolean unsubscribeTopic(String topic)
            {
                try
                {
                    client.unsubscribe(topic);
                    Log.w("MQTTservice", status.identity.serial + " MQTTC unsubscribe");
                    return true;
                }
                catch (org.eclipse.paho.client.mqttv3.MqttException error)
                {
                    Log.d(getClass().getCanonicalName(), "Unsubscribe failed with reason code = " + error.getReasonCode());
                    return false;
                }
            }


            // message arrived on a subscribed topic
            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
            {
                // The topic argument is not used, so any payload that passes the frame check is
                // applied to this connection's status.
                byte[] payload = message.getPayload();
                Log.d("MQTTservice", "Receive Event");
                Log.d("MQTTservice", "Payload Size = " + payload.length );
               AirStatus locStatus = status;

                // pollStatus is called on each arrival, before the frame is checked.
                locStatus.pollStatus();
                
                // A frame is accepted only when loadFrame succeeds and the checksum of its first
                // 226 bytes, seeded with 0xffff, equals frame.getLength(); otherwise nothing is
                // copied and only the hex logs below run.
                if ((frame.loadFrame(payload))
                        && (ChecksumUtil.calculate((short)0xffff,frame.data,226)==frame.getLength()))
                {
                 if (locStatus!=null)
                 {
                    // Each view is taken again from frame and filled from its section, and the
                    // same section goes into the matching status buffer: params into energyF,
                    // status into energyG, data block into energyE.
                    indoorData = frame.getParams();
                    frame.copyParamsTo(indoorData.data);
                    frame.copyParamsTo(locStatus.energyF.data);

                    wifiData = frame.getStatus();
                    frame.copyStatusTo(wifiData.data);
                    frame.copyStatusTo(locStatus.energyG.data);

                    outdoorData = frame.getDataBlock();
                    frame.copyDataTo(outdoorData.data);
                    frame.copyDataTo(locStatus.energyE.data);

                    // create command block
                    schedulePoll();

                    // Runs after schedulePoll, so the command header is rebuilt from this same
                    // frame before the status buffers are mapped into the state and settings
                    // objects.
                    copyStatusToFrame(locStatus);
                }
            }
                // These hex logs run after every arrival, whether or not the frame was accepted,
                // and show the command header as it stands at that moment.
                String hexstring = toHex(locStatus.energyF.data);
                Log.d("AirControlMqttConnect", "receiving ind : " + hexstring);
                hexstring = toHex(locStatus.energyG.data);
                Log.d("AirControlMqttConnect", "receiving outd : " + hexstring);
                hexstring = toHex(locStatus.energyE.data);
                Log.d("AirControlMqttConnect", "receiving wifi : " + hexstring);
                hexstring = toHex(command.data);
                Log.d("AirControlMqttConnect", "sending cmd : " + hexstring);
                Log.d("AirControlMqttConnect", "Send Event");
                Log.d("AirControlMqttConnect", "Payload Size = " + command.data.length );
            }

            // connection lost
            @Override
            public void connectionLost(Throwable cause)
            {
                // Marks the client disconnected and queues a connect attempt (publishCode) after
                // the current retryDelayMs, for example 2000 ms when the last connect succeeded.
                Log.d(getClass().getCanonicalName(), "connectionLost");
                state = ConnectionState.DISCONNECTED;
                sendMessageDelayed(Message.obtain(null, publishCode), retryDelayMs);
            }

            // delivery complete
            @Override
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token)
            {
            }

            @Override
            public void handleMessage(Message msg)
            {
                // Runs each queued request on the worker thread in arrival order; only the three
                // request codes reach the reply at the end, while the internal codes return early.
                try
                {
                    // Each message waits 5 ms before it is handled; an interrupt only ends that
                    // wait early.
                    Thread.sleep(5L);
                }
                catch (InterruptedException ignore) {}

                String topic = null;
                boolean result = false;
                Bundle data = null;
                switch (msg.what)
                {
                    // The topic is added to pendingTopics even when the subscribe fails, for
                    // example while still disconnected, so the next successful connect subscribes
                    // it.
                    case SUBSCRIBE:
                        data = msg.getData();
                        if (data != null) {
                            CharSequence text = data.getCharSequence(topicKey);
                            if (text != null) {
                                topic = text.toString().trim();
                                if (!topic.isEmpty()) {
                                    result = subscribeTopic(topic);
                                    if (!pendingTopics.contains(topic)) {
                                        pendingTopics.add(topic);
                                    }
                                }
                            }
                        }
                        break;
                    case UNSUBSCRIBE:
                        data = msg.getData();
                        if (data != null) {
                            CharSequence text = data.getCharSequence(topicKey);
                            if (text != null) {
                                topic = text.toString().trim();
                                if (!topic.isEmpty()) {
                                    // The topic leaves pendingTopics only when the unsubscribe
                                    // call succeeded; after a failure it stays and is subscribed
                                    // again on the next reconnect.
                                    if ((result = unsubscribeTopic(topic))) {
                                        pendingTopics.remove(topic);
                                    }
                                }
                            }
                        }
                        break;
                    case PUBLISH:
                        data = msg.getData();
                        if (data != null) {
                            CharSequence text = data.getCharSequence(topicKey);
                            if (text != null) {
                                topic = text.toString().trim();
                                if (!topic.isEmpty()) {
                                    // A missing or zero-length payload is skipped, and the reply
                                    // then reports false.
                                    byte[] message = data.getByteArray(messageKey);
                                    if (message != null && !new String(message).isEmpty()) {
                                        result = publishPayload(topic, message);
                                    }
                                }
                            }
                        }
                        break;
                    case connectCode:
                        // stop: detach, disconnect and close the client
                        client.setCallback((org.eclipse.paho.client.mqttv3.MqttCallback)null);
                        try {
                            if (client.isConnected()) {
                                client.disconnect();
                            }
                            client.close();
                            Log.w("MQTTservice","MQTTC close");
                            // Drops queued and delayed messages, including a pending reconnect,
                            // but only when disconnect and close both succeeded.
                            removeCallbacksAndMessages(null);
                        }
                        catch (org.eclipse.paho.client.mqttv3.MqttException error)
                        {
                            error.printStackTrace();
                        }
                        // Quitting the Looper ends the thread in both cases without handling
                        // anything still queued, and no reply is sent for this code.
                        getLooper().quit();
                        return;
                    case publishCode:
                        // connect, retrying with a growing delay
                        if (state != ConnectionState.CONNECTED)
                        {
                            try
                            {
                                // MqttClient.connect blocks the worker thread until it succeeds or
                                // fails, so requests queued behind it wait that long.
                                client.connect(clientOptions);
                                state = ConnectionState.CONNECTED;
                                Log.d(getClass().getCanonicalName(), "Connected");
                                // A success resets the delay to 2000 ms for the next outage.
                                retryDelayMs = timeoutMs;
                            }
                            catch (org.eclipse.paho.client.mqttv3.MqttException error)
                            {
                                Log.d(getClass().getCanonicalName(), "Connection attemp failed with reason code = " + error.getReasonCode() + error.getCause());
                                Log.e(getClass().getCanonicalName(), error.toString());


                                // Worked delays: starting from 2000 ms, failed attempts are
                                // retried after 4000, 8000, 16000 and then 32000 ms, where it
                                // stays, because doubling stops once the delay is no longer below
                                // 32000.
                                if (retryDelayMs < maxRetryMs)
                                {
                                    retryDelayMs *= 2;
                                }
                                sendMessageDelayed(Message.obtain(null, publishCode), retryDelayMs);
                                return;
                            }
                            // Every remembered topic is subscribed again after each fresh
                            // connection; a failure here is only logged.
                            for (String pendingTopic: pendingTopics)
                            {
                                subscribeTopic(pendingTopic);
                            }
                        }
                        return;
                    case closeCode:
                        // Resets the back-off to 2000 ms without trying to connect.
                        retryDelayMs = timeoutMs;
                        return;
                    default:
                        return;
                }
                // Reached only by SUBSCRIBE, UNSUBSCRIBE and PUBLISH; it reports success under the
                // same what code to msg.replyTo when the sender set one.
                sendReply(msg.replyTo, msg.what, result);
            }
        }
    }

    /**
     * Request codes posted from outside the worker thread; they must not collide with connectCode,
     * publishCode or closeCode (4 to 6).
     */
    private final static int SUBSCRIBE = 1;
    private final static int UNSUBSCRIBE = 2;
    private final static int PUBLISH = 3;

    public void copyStatusToFrame(AirStatus locStatus)
    {
        // Statements run in order, so a slot written twice ends up with its later value; several
        // slots are written as fixed zeros rather than copied.
        locStatus.modeState.setSlot0(locStatus.energyF.getSlot0());
        locStatus.modeState.setSlot1(locStatus.energyF.getSlot1());
        locStatus.modeState.setSlot2(locStatus.energyF.getSlot2());
        locStatus.modeState.setSlot3(locStatus.energyF.getSlot3());
        locStatus.modeState.setSlot4(locStatus.energyF.getSlot4());
        locStatus.modeState.setSlot5(locStatus.energyF.getSlot5());
        locStatus.modeState.setSlot6(locStatus.energyF.getSlot6());
        locStatus.modeState.setSlot7(locStatus.energyF.getSlot7());
        locStatus.modeState.setSlot8(locStatus.energyF.getSlot8());
        locStatus.modeState.setSlot9((byte)0x00);
        locStatus.modeState.setSlot10((byte)0x00);
        locStatus.modeState.setSlot11((byte)0x00);
        locStatus.modeState.setSlot12((byte)0x00);
        locStatus.modeState.setSlot13(locStatus.energyF.getSlot10());
        locStatus.modeState.setSlot14((byte)0x00);
        locStatus.modeState.setSlot15(locStatus.energyF.getSlot18());
        locStatus.modeState.setSlot16(locStatus.energyF.getSlot19());
        // A narrowing cast keeps the low byte, so a word of 0x1234 gives 0x34 here; the >> 8 forms
        // keep the high byte, so word24 = 0x1234 puts 0x12 in slot24.
        locStatus.modeState.setSlot17((byte)locStatus.energyF.getWord20());
        locStatus.modeState.setWord18(locStatus.energyF.getWord20());
        locStatus.modeState.setWord20(locStatus.energyF.getWord22());
        locStatus.modeState.setWord22((byte)locStatus.energyF.getWord22());
        locStatus.modeState.setSlot24((byte)(locStatus.energyF.getWord24() >> 8));
        locStatus.modeState.setSlot25((byte)0x00);
        locStatus.modeState.setSlot26(locStatus.energyG.getSlot23());
        locStatus.modeState.setSlot27(locStatus.energyG.getSlot20());
        locStatus.modeState.setWord28(locStatus.energyE.getSlot5());
        locStatus.modeState.setWord30((short)locStatus.energyF.getSlot16());
        locStatus.modeState.setWord32((short)locStatus.energyF.getSlot17());
        locStatus.modeState.setSlot0(locStatus.energyE.getSlot8());
        locStatus.modeState.setSlot1(locStatus.energyE.getSlot9());
        locStatus.modeState.setSlot76((byte)0x00);
        locStatus.modeState.setSlot77(locStatus.energyF.getSlot11());
        locStatus.modeState.setSlot78(locStatus.energyF.getSlot12());
        locStatus.modeState.setSlot79(locStatus.energyF.getSlot13());
        locStatus.modeState.setSlot80(locStatus.energyF.getSlot14());
        locStatus.modeState.setSlot81(locStatus.energyF.getSlot15());
        locStatus.modeState.setWord82((short)0x0000);
        locStatus.modeState.setWord84(locStatus.energyF.getWord30());
        locStatus.modeState.setWord86(locStatus.energyF.getWord32());
        locStatus.modeState.setWord88(locStatus.energyF.getWord34());
        locStatus.modeState.setSlot90(locStatus.energyF.getSlot16());
        locStatus.modeState.setSlot91(locStatus.energyF.getSlot17());
        locStatus.modeState.setSlot92(locStatus.energyF.getSlot36());
        locStatus.modeState.setSlot93(locStatus.energyF.getSlot37());

        // timerState takes most of energyG slot for slot and ends with energyE slots 0 to 4 in
        // slots 29 to 33.
        locStatus.timerState.setSlot0(locStatus.energyG.getSlot0());
        locStatus.timerState.setSlot1(locStatus.energyG.getSlot1());
        locStatus.timerState.setSlot2(locStatus.energyG.getSlot2());
        locStatus.timerState.setSlot3(locStatus.energyG.getSlot3());
        locStatus.timerState.setSlot4(locStatus.energyG.getSlot4());
        locStatus.timerState.setSlot5(locStatus.energyG.getSlot5());
        locStatus.timerState.setSlot6(locStatus.energyG.getSlot6());
        locStatus.timerState.setSlot7(locStatus.energyG.getSlot7());
        locStatus.timerState.setSlot8(locStatus.energyG.getSlot8());
        locStatus.timerState.setSlot9(locStatus.energyG.getSlot9());
        locStatus.timerState.setWord10(locStatus.energyG.getSlot10());
        locStatus.timerState.setSlot12(locStatus.energyG.getSlot11());
        locStatus.timerState.setSlot13((byte)(locStatus.energyG.getWord12() >> 8));
        locStatus.timerState.setWord14(locStatus.energyG.getSlot9());
        locStatus.timerState.setSlot16(locStatus.energyG.getSlot14());
        locStatus.timerState.setSlot17(locStatus.energyG.getSlot15());
        locStatus.timerState.setWord18(locStatus.energyG.getSlot16());
        locStatus.timerState.setWord20(locStatus.energyG.getSlot17());
        locStatus.timerState.setSlot22((byte)(locStatus.energyG.getWord18() >> 8));
        locStatus.timerState.setSlot23((byte)locStatus.energyG.getWord18());
        locStatus.timerState.setSlot24(locStatus.energyG.getSlot20());
        locStatus.timerState.setSlot25(locStatus.energyG.getSlot21());
        locStatus.timerState.setWord26(locStatus.energyG.getSlot22());
        locStatus.timerState.setSlot28((byte)0x00);
        locStatus.timerState.setSlot29(locStatus.energyE.getSlot0());
        locStatus.timerState.setSlot30(locStatus.energyE.getSlot1());
        locStatus.timerState.setSlot31(locStatus.energyE.getSlot2());
        locStatus.timerState.setSlot32(locStatus.energyE.getSlot3());
        locStatus.timerState.setSlot33(locStatus.energyE.getSlot4());

        locStatus.commonState.setByte15(locStatus.energyE.getSlot7());
        locStatus.commonState.setShort22(locStatus.energyG.getSlot22());
        locStatus.commonState.setByte11(locStatus.energyE.getSlot10());

        // Settings are copied only after all three states are filled, and airInfoReceived is set
        // last, after applySecondaryStatus has run.
        locStatus.commonSettings.copyFrom(locStatus.commonState);
        locStatus.modeSettings.copyFrom(locStatus.modeState);
        locStatus.timerSettings.copyFrom(locStatus.timerState);
        locStatus.applySecondaryStatus();
        locStatus.airInfoReceived = true;
    }

    // Consumer is requesting payload to be sent
    // Payload will be sent using available connection
    public synchronized void sendPayload(byte[] payload)
    {
        // Builds the outgoing block in the shared command header: setName stores the change mask,
        // copyFrom adds energyD, and the checksum of the first 62 bytes, seeded with 0xffff, is
        // stored as word 62.
        String hexstring;
        AirStatus locStatus = status;
        // use headerblock format
        command.setName(payload);
        // energyD must already hold the new value, which is why every setter writes energyD before
        // calling this method.
        command.copyFrom(locStatus.energyD); // copy status data
        command.setWord62(ChecksumUtil.calculate((short)0xffff, command.data, 62)); // calculate checksum

        hexstring = toHex(command.data);
        Log.e("AirControlMqttConnect", "Send Event");
        Log.e("AirControlMqttConnect", "Payload Size = " + command.data.length );
        Log.e("AirControlMqttConnect", "sending cmd : " + hexstring);

        // A clone is queued because command is reused by the next sendPayload or schedulePoll,
        // possibly before the worker thread has published this one.
        publish(command.data.clone());

    }


    // Builds a six-byte change mask with the two given bits set
    public byte[] buildBitmask(int mask1, int mask2)
    {
        // Bit n goes into byte n / 8 at position n % 8, so buildBitmask(12, 11) sets bits 4 and 3
        // of byte 1, giving {0, 0x18, 0, 0, 0, 0}; indices are expected to be non-negative, and
        // any of 48 or more is left out.
        byte[] payload = new byte[6];
        int slot1 = mask1 / 8;
        int bit1 = mask1 % 8;

        int slot2 = mask2 / 8;
        int bit2 = mask2 % 8;

        if (slot1 < 6)
        {
            // OR is used so two indices in the same byte both stay set; two equal indices set a
            // single bit.
            payload[slot1] |= (byte) (1 << bit1);
        }
        if (slot2 < 6)
        {
            payload[slot2] |= (byte) (1 << bit2);
        }

        return payload;
    }

    // Builds a six-byte change mask with the given bit set
    public byte[] buildSingleBit(int mask)
    {
        // For example, buildSingleBit(15) gives byte 1 = 0x80 and buildSingleBit(7) gives byte 0 =
        // 0x80; an index of 48 or more returns six zero bytes.
        byte[] payload = new byte[6];
        int slot = mask / 8;
        int bit = mask % 8;

        if (slot < 6)
        {
            payload[slot] = (byte) (1 << bit);
        }
        return payload;
    }

    @Override
    public void sendByte(byte value)
    {
        // Like each single-field setter below, this writes energyD, sends it with one mask bit
        // flagged, then hands the command to the status through sendCommandWithCallback; here
        // energyD slot 1 is flagged by mask bit 6 (byte 0, 0x40).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot1(value);
        sendPayload(buildSingleBit(6));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void sendInt(int value)
    {
        // Only the low byte of value is sent, so 300 (0x12C) becomes 0x2C; mask bit 31 is byte 3,
        // 0x80.
        AirStatus locStatus = status;
        locStatus.energyD.setSlot24((byte)value);
        sendPayload(buildSingleBit(31));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void receiveByte(byte value)
    {
        // energyD slot 2, flagged by mask bit 5 (byte 0, 0x20).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot2(value);
        sendPayload(buildSingleBit(5));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void receiveInt(int value)
    {
        // Low byte only into energyD slot 25, flagged by mask bit 30 (byte 3, 0x40).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot25((byte)value);
        sendPayload(buildSingleBit(30));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void storeByte(byte value)
    {
        // energyD slot 4, flagged by mask bit 3 (byte 0, 0x08).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot4(value);
        sendPayload(buildSingleBit(3));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void storeInt(int value)
    {
        // Low byte only into energyD slot 26, flagged by mask bit 29 (byte 3, 0x20).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot26((byte)value);
        sendPayload(buildSingleBit(29));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void readByte(byte value)
    {
        // energyD slot 7, flagged by mask bit 0 (byte 0, 0x01).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot7(value);
        sendPayload(buildSingleBit(0));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void writeByte(byte value)
    {
        // energyD slot 6, flagged by mask bit 1 (byte 0, 0x02).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot6(value);
        sendPayload(buildSingleBit(1));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void handleInt(int value)
    {
        // Low byte only into energyD slot 23, flagged by mask bit 16 (byte 2, 0x01).
        AirStatus locStatus = status;
        locStatus.energyD.setSlot23((byte)value);
        sendPayload(buildSingleBit(16));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void sendFlag(boolean flag)
    {
        // Starts from the reported modeSettings slot 8, so its other bits are sent back unchanged,
        // then sets or clears bit 0 in energyD slot 8, flagged by mask bit 15 (byte 1, 0x80).
        AirStatus locStatus = status;
        byte value = (byte)(locStatus.modeSettings.getSlot8() & (byte)0xff);
        if (flag)
        {
            value |= (byte) 0x01;
        }
        else
        {
            value &= (byte)~0x01;
        }
        value = (byte)(value & (byte)0xff);
        locStatus.energyD.setSlot8(value);
        sendPayload(buildSingleBit(15));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void receiveFlag(boolean flag)
    {
        // Same as sendFlag but bits 0 and 1 move together, so a reported 0x80 is sent as 0x83 for
        // true and 0x80 for false.
        AirStatus locStatus = status;
        byte value = (byte)(locStatus.modeSettings.getSlot8() & (byte)0xff);
        if (flag)
        {
            value |= (byte) 0x03;
        }
        else
        {
            value &= (byte)~0x03;
        }
        value = (byte)(value & (byte)0xff);
        locStatus.energyD.setSlot8(value);
        sendPayload(buildSingleBit(15));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void handleByte(byte value)
    {
        // Only a value of exactly 1 sets bit 0 of slot 0, and any other value clears it; the other
        // bits come from the reported modeSettings slot 0, and mask bit 7 (byte 0, 0x80) flags the
        // change.
        AirStatus locStatus = status;

        int powerSettings = (locStatus.modeSettings.getSlot0() & 0xff);
        if (value == 1)
        {
            powerSettings |= 0x01;
        }
        else
        {
            powerSettings &= ~0x01;
        }
        locStatus.energyD.setSlot0((byte)powerSettings);
        sendPayload(buildSingleBit(7));
        locStatus.sendCommandWithCallback(this);
        Log.w("AirControlMqttConnect", "MQTTC setPower");
    }

    @Override
    public void handleFlag(boolean flag)
    {
        // Sets or clears bit 2 (0x04) of slot 0 with the same mask bit 7; like handleByte and
        // storeFlag, it starts from the reported slot rather than energyD, so a second call before
        // the next frame sends the other bits as last reported.
        AirStatus locStatus = status;

        int powerSettings = (locStatus.modeSettings.getSlot0() & 0xff);
        if (flag)
        {
            powerSettings |= 0x04;
        }
        else
        {
            powerSettings &= ~0x04;
        }
        locStatus.energyD.setSlot0((byte)powerSettings);
        sendPayload(buildSingleBit(7));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void storeFlag(boolean flag)
    {
        // Sets or clears bit 1 (0x02) of slot 0, flagged by mask bit 7 like handleByte and
        // handleFlag.
        AirStatus locStatus = status;

        int powerSettings = (locStatus.modeSettings.getSlot0() & 0xff);
        if (flag)
        {
            powerSettings |= 0x02;
        }
        else
        {
            powerSettings &= ~0x02;
        }
        locStatus.energyD.setSlot0((byte)(powerSettings & 0xff));
        sendPayload(buildSingleBit(7));
        locStatus.sendCommandWithCallback(this);
    }

    @Override
    public void sendBytes(byte[] values)
    {
    }

    @Override
    public void handleBytes(byte[] values)
    {
    }

    public void publish(byte[] payload)
    {
        // The topic is CD/ followed by the device serial, and the payload array itself goes into
        // the Bundle; with no thread, as after reset, the message is dropped without notice.
        AirStatus locStatus = status;
        Bundle data = new Bundle();
        String strTopic = cdTopicPrefix + locStatus.identity.serial;
        String strData = new String(payload);
       Log.w("MQTTservice", "Publish Topic = " + strTopic);

        data.putCharSequence(topicKey, strTopic);
        data.putByteArray(messageKey, payload);

        Message msg = Message.obtain(null, PUBLISH);
        msg.setData(data);
        if (mqttThread != null)
        {

            mqttThread.postMessage(msg);
        }
    }

    public String toHex(byte[] data)
    {
        // Two upper-case hex digits per byte, negative bytes included, so {0x0A, (byte)0xFF} gives
        // "0AFF"; an empty array gives an empty result.
        String result = "";
        for (int i = 0; i < data.length; i++)
        {
            result += String.format("%02X", data[i]);
        }
        return result;
    }

    @Override
    public synchronized void reset()
    {
        // The unsubscribe from finish is queued before the shutdown code, and the handler works in
        // order, so it runs before the client closes; clearing mqttThread makes later publish,
        // close and finish calls do nothing until refresh runs.
        try {
            enabled = true;
            started = false;
            finish();
            if (mqttThread != null)
            {
                mqttThread.stopHandler();
            }
            mqttThread = null;
        }
        catch (Exception error) {
            Log.e("AirControlMqttConnect", "Stop Service error=" + error.getMessage());
        }
    }

    @Override
    public synchronized void refresh()
    {
        // Each call creates and starts a new thread, which queues the first connect; then status
        // is reset and close() queues the AC/ subscription behind that connect, where
        // pendingTopics keeps it if the connect failed.
        try {
            enabled = false;
            mqttThread = new MqttThread();
            Log.w("AirControlMqttConnect", "MQTTC onCreate");
            if (mqttThread != null)
            {
                mqttThread.start();
                Log.w("MQTTservice", status.identity.serial + " MQTTC start");
            }
        }
        catch (Exception error) {
            Log.e("AirControlMqttConnect", "Start Service error=" + error.getMessage());
        }
        status.reset();
        Log.e("AirControlMqttConnect", "InitCommunication");
        close();
    }

    /* Subscribes to the device's AC/ topic. */
    @Override
    public void close()
    {
        // No replyTo is set, so the handler's reply step sends nothing; with no thread the request
        // is dropped.
        AirStatus locStatus = status;
        Bundle data = new Bundle();
        String strTopic = acTopicPrefix + locStatus.identity.serial;
        data.putCharSequence(topicKey, strTopic);
        Message msg = Message.obtain(null, SUBSCRIBE);
        msg.setData(data);
        Log.d("AirControlMqttConnect", "SUBSCRIBE");
        Log.d("AirControlMqttConnect", "strTopic = " + strTopic);
        Log.d("AirControlMqttConnect", "Message what = " + msg.what);
        Log.d("AirControlMqttConnect", "Message Topic = " + msg.getData().getCharSequence(topicKey).toString());
        if (mqttThread != null)
        {
            mqttThread.postMessage(msg);
        }
    }

    /* Unsubscribes from the device's AC/ topic. */
    @Override
    public void finish()
    {
        // Builds the same AC/ topic as close but posts UNSUBSCRIBE; reset calls this just before
        // stopping the thread.
        AirStatus locStatus = status;
        Bundle data = new Bundle();
        String strTopic = acTopicPrefix + locStatus.identity.serial;
        data.putCharSequence(topicKey, strTopic);
        Message msg = Message.obtain(null, UNSUBSCRIBE);
        msg.setData(data);
        Log.d("AirControlMqttConnect", "UNSUBSCRIBE");
        Log.d("AirControlMqttConnect", "strTopic = " + strTopic);
        Log.d("AirControlMqttConnect", "Message what = " + msg.what);
        Log.d("AirControlMqttConnect", "Message Topic = " + msg.getData().getCharSequence(topicKey).toString());
        if (mqttThread != null) {
            mqttThread.postMessage(msg);
        }
    }

    @Override
    public void writeFlag(boolean value)
    {
        // Sets or clears bit 4 (0x10) of the reported slot 77 into energyD slot 11, and sends the
        // reported slot 78 with bits 1 to 3 cleared (& 0xf1) in slot 12, so 0x0F becomes 0x01;
        // mask bits 11 and 12 (byte 1, 0x18) flag both.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot77() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x10;
        }
        else
        {
            flag &= (byte)~0x10;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot11(flag);

        byte flag2 = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        flag2 = (byte)(flag2 & (byte)0xf1);

        locStatus.energyD.setSlot12(flag2);
        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public void readFlag(boolean value)
    {
        // Same as writeFlag, but with bit 5 (0x20) of slot 77.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot77() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x20;
        }
        else
        {
            flag &= (byte)~0x20;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot11(flag);

        byte flag2 = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        flag2 = (byte)(flag2 & (byte)0xf1);

        locStatus.energyD.setSlot12(flag2);
        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public void setMuted(boolean value)
    {
        // Same as writeFlag, but with bit 7 (0x80) of slot 77.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot77() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x80;
        }
        else
        {
            flag &= (byte)~0x80;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot11(flag);

        byte flag2 = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        flag2 = (byte)(flag2 & (byte)0xf1);

        locStatus.energyD.setSlot12(flag2);
        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public void setActive(boolean value)
    {
        // Only slot 12 is written: the reported slot 78 with bit 0 set or cleared, then & 0xf1, so
        // a reported 0x0E with true is sent as 0x01; only mask bit 11 (byte 1, 0x08) is flagged.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x01;
        }
        else
        {
            flag &= (byte)~0x01;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot12((byte)(flag & (byte)0xf1));
        sendPayload(buildSingleBit(11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isActive()
    {
        // Reads bit 1 of the reported modeSettings slot 0, which only copyStatusToFrame fills;
        // masking with 1 isolates the bit despite sign extension, so (byte)0x82 gives true.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot0() >> 1) & 0x01) == 1;
        return value;
    }

    @Override
    public void setEnabled(boolean value)
    {
        // Sets or clears bit 6 (0x40) of the reported slot 77 into energyD slot 11, flagged by
        // mask bit 12 (byte 1, 0x10) alone, so slot 12 is sent as it already stands in energyD.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot77() & (byte)0xff);
        if (value) {
            flag |= (byte) 0x40;
        }
        else
        {
            flag &= (byte) ~0x40;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot11(flag);
        sendPayload(buildSingleBit(12));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isEnabled()
    {
        // Reads bit 4 of the reported slot 77.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot77() >> 4) & 0x01) == 1;
        return value;

    }

    @Override
    public void setConnected(boolean value)
    {
        // Slot 12 gets the reported slot 78 with bit 1 (0x02) set or cleared and bit 0 cleared (&
        // 0xfe); slot 11 gets the reported slot 77 with bits 4, 5 and 7 cleared (& 0x4f), so 0xF5
        // becomes 0x45; mask bits 11 and 12.
        AirStatus locStatus = status;

        byte flag = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x02;
        }
        else
        {
            flag &= (byte)~0x02;
        }

        locStatus.energyD.setSlot11((byte)(locStatus.modeSettings.getSlot77() & (byte)0x4f));
        locStatus.energyD.setSlot12((byte)(flag & (byte)0xfe));
        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isConnected()
    {
        // Reads bit 5 of the reported slot 77.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot77() >> 5) & 0x01) == 1;
        return value;
    }

    @Override
    public void setBusy(boolean value)
    {
        // Same as setConnected, but sets or clears bit 2 (0x04) of slot 78.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);
        if (value)
        {
            flag |= (byte)0x04;
        }
        else
        {
            flag &= (byte)~0x04;
        }
        flag = (byte)(flag & (byte)0xff);
        locStatus.energyD.setSlot11((byte)(locStatus.modeSettings.getSlot77() & (byte)0x4f));
        locStatus.energyD.setSlot12((byte)(flag & (byte)0xfe));

        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isBusy()
    {
        // Reads bit 7 of the reported slot 77; (byte)0x90 is -112, shifting by 7 gives -1 and & 1
        // gives 1, so true.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot77() >> 7) & 0x01) == 1;
        return value;

    }

    @Override
    public void setOpen(boolean value)
    {
        // Same as setConnected, but sets or clears bit 3 (0x08) of slot 78.
        AirStatus locStatus = status;
        byte flag = (byte)(locStatus.modeSettings.getSlot78() & (byte)0xff);

        if (value)
        {
            flag |= (byte)0x08;
        }
        else
        {
            flag &= (byte)~0x08;
        }
        flag = (byte)(flag & (byte)0xff);

        locStatus.energyD.setSlot11((byte)(locStatus.modeSettings.getSlot77() & (byte)0x4f));
        locStatus.energyD.setSlot12((byte)(flag & (byte)0xfe));

        sendPayload(buildBitmask(12, 11));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isOpen()
    {
        // Reads bit 0 of the reported slot 78.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot78() >> 0) & 0x01) == 1;
        return value;
    }

    @Override
    public void setLocked(boolean value)
    {
        // Works in int, where & 0xff drops sign extension, so a reported (byte)0x81 becomes 0x81
        // rather than -127; bit 7 is set or cleared and mask bit 15 flags slot 8, as in sendFlag.
        AirStatus locStatus = status;

        int flag = (locStatus.modeSettings.getSlot8() & 0xff);
        if (value)
        {
            flag |= 0x80;
        }
        else
        {
            flag &= ~0x80;
        }
        flag = flag & 0xff;
        locStatus.energyD.setSlot8((byte)flag);
        sendPayload(buildSingleBit(15));
        status.sendCommandWithCallback(this);
    }

    @Override
    public boolean isLocked()
    {
        // Reads bit 6 of the reported slot 77.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot77() >> 6) & 0x01) == 1;
        return value;
    }

    @Override
    public boolean hasError()
    {
        // Reads bit 1 of the reported slot 78.
        AirStatus locStatus = status;

        boolean value = ((locStatus.modeSettings.getSlot78() >> 1) & 0x01) == 1;
        return value;
    }

    @Override
    public boolean hasWarning()
    {
        // Reads bit 2 of the reported slot 78.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot78() >> 2) & 0x01) == 1;
        return value;
    }

    @Override
    public boolean hasPower()
    {
        // Reads bit 3 of the reported slot 78.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot78() >> 3) & 0x01) == 1;
        return value;
    }

    @Override
    public boolean isOnline()
    {
        // Reads bit 7 of the reported slot 8.
        AirStatus locStatus = status;
        boolean value = ((locStatus.modeSettings.getSlot8() >> 7) & 0x01) == 1;
        return value;
    }

    public synchronized void schedulePoll()
    {
        // Writes fixed header values (word 0 = 0xAA55, word 2 = 50, byte 5 = 1) and echoes byte 4
        // of the received frame; messageArrived calls this after each accepted frame.
        command.setWord0((short)0xAA55);
        command.setWord2((short)50);

        command.setSlot4(frame.getSlot4());

        command.setSlot5((byte)1);

        // apply current state to device
        applyStateToDevice();
    }


    private synchronized void applyStateToDevice()
    {
        // Copies indoor slots 0 to 17 and bits 0 to 3 into the config under the same numbers, slot
        // 18 from outdoor slot 14 and slot 22 from status slot 38, using the views messageArrived
        // has just refreshed.
        ConfigBlock config = command.getConfig(); // retrieve new command block

        // set indoor unit parameters in command block
        config.setSlot0(indoorData.getSlot0());
        config.setSlot1(indoorData.getSlot1());
        config.setSlot2(indoorData.getSlot2());
        config.setSlot3(indoorData.getSlot3());
        config.setSlot4(indoorData.getSlot4());
        config.setSlot5(indoorData.getSlot5());
        config.setSlot6(indoorData.getSlot6());
        config.setSlot7(indoorData.getSlot7());
        config.setSlot8(indoorData.getSlot8());
        config.setBit0(indoorData.getBit0());
        config.setBit1(indoorData.getBit1());
        config.setBit2(indoorData.getBit2());
        config.setBit3(indoorData.getBit3());
        config.setSlot9(indoorData.getSlot9());
        config.setSlot10(indoorData.getSlot10());
        config.setSlot11(indoorData.getSlot11());
        config.setSlot12(indoorData.getSlot12());
        config.setSlot13(indoorData.getSlot13());
        config.setSlot14(indoorData.getSlot14());
        config.setSlot15(indoorData.getSlot15());
        config.setSlot16(indoorData.getSlot16());
        config.setSlot17(indoorData.getSlot17());
        config.setSlot18(outdoorData.getSlot14());
        config.setSlot22(wifiData.getSlot38());

        // CRC-16 is computed when the message is sent
        byte[] text = new byte[27];
        // The text field is filled with 27 zero bytes.
        config.setText(text);

        AirStatus locStatus = status;
        if (locStatus != null)
        {
            // Once the config is filled, the energyD buffer is handed to command.readConfig; with
            // a null status this step is skipped.
            command.readConfig(locStatus.energyD.data);
        }

    }

}
