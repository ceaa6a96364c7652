package app.landenor.libs;

import static app.landenor.libs.AirTcpConnectionTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.standin.UnitStandIn;
import io.moquette.broker.Server;

/** Remote control of a unit with model 6 or more through the MQTT broker. */
@RunWith(RobolectricTestRunner.class)
public class MqttAirConnectionTest {
    private Server broker;
    private UnitStandIn unit;
    private MqttAirConnection connection;

    /** The embedded broker on a free loopback port, given to the app through the address setting. */
    public static Server startBroker() throws Exception {
        Server broker = new Server();
        Properties p = new Properties();
        p.setProperty("host", AppState.getHost());
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        broker.startServer(p);
        System.setProperty("landenor.mqtt.port", String.valueOf(port));
        AppState.reloadAddresses();
        return broker;
    }

    /** Runs the main looper (where the app's MQTT handler lives) until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void start() throws Exception {
        broker = startBroker();
        unit = new UnitStandIn("SN0010", "Hall", "0000", 8);
        unit.startMqtt();
    }

    @After
    public void stop() {
        if (connection != null)
            connection.reset();
        shadowOf(Looper.getMainLooper()).idle();
        unit.close();
        broker.stopServer();
    }

    @Test
    public void statusComesFromTheUnitAndACommandChangesIt() throws Exception {
        // As DevicesFragment builds it for an account unit that is not on the LAN.
        final AirStatus status = new AirStatus();
        status.identity.serial = "SN0010";
        connection = new MqttAirConnection(status);
        idleUntil(() -> status.airInfoReceived, 8000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeSettings.getSlot2());

        connection.receiveByte((byte) 62);
        idleUntil(() -> status.modeSettings.getSlot2() == 62, 8000);
        assertEquals(62, unit.slot(2));
        assertEquals(62, status.modeSettings.getSlot2());

        connection.handleByte((byte) 1);
        idleUntil(() -> (status.modeSettings.getSlot0() & 1) == 1, 8000);
        assertEquals(1, unit.slot(0));
    }
}
