package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

import app.landenor.standin.UnitStandIn;

/** The unit server that the login screen starts: a unit connects in on its port. */
@RunWith(RobolectricTestRunner.class)
public class UnitAirServerTest {

    @Test
    public void aUnitSendsItsPacketAndGetsTheCommandFrame() throws Exception {
        MQTTserviceTest.bindable(UnitAirClient.class).create();
        MQTTserviceTest.bindable(MQTTservice.class);
        MQTTserviceTest.openLogin();
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(UnitAirServer.class.getName()));
        assertNotNull(started);
        // The system runs the service the app started.
        ServiceController<UnitAirServer> controller = Robolectric.buildService(UnitAirServer.class, started).create();
        UnitAirServer server = controller.get();
        // It can listen on its fixed port only once no other build on this machine holds it.
        long free = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < free) {
            try (java.net.ServerSocket other = new java.net.ServerSocket(server.port)) {
                break;
            } catch (java.io.IOException held) {
                Thread.sleep(200);
            }
        }
        controller.startCommand(0, 1);
        UnitStandIn unit = new UnitStandIn("SN0020", "Shop", "0000", 3);
        try {
            byte[] frame = null;
            for (int i = 0; i < 50 && frame == null; i++) {
                try {
                    frame = unit.connectToServer(server.port);
                } catch (java.net.ConnectException notYet) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(frame);
            assertEquals((byte) 0xAA, frame[0]);
            assertEquals(0x55, frame[1]);
            assertEquals("REQ+", new String(frame, 12, 4, StandardCharsets.US_ASCII));
            assertEquals(50, frame[12 + 6]);
            long end = System.currentTimeMillis() + 10000;
            while (server.devices.isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(1, server.devices.size());
            assertEquals("SN0020", server.devices.values().iterator().next().serial.trim());
        } finally {
            controller.destroy();
        }
    }
}
