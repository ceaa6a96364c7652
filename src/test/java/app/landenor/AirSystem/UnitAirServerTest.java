package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

import app.landenor.standin.UnitStandIn;

/** A unit that connects in to the app's unit server on its port. */
@RunWith(RobolectricTestRunner.class)
public class UnitAirServerTest {

    @Test
    public void aUnitSendsItsPacketAndGetsTheCommandFrame() throws Exception {
        ServiceController<UnitAirServer> controller = Robolectric.buildService(UnitAirServer.class).create().startCommand(0, 1);
        UnitAirServer server = controller.get();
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
            long end = System.currentTimeMillis() + 3000;
            while (server.devices.isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(1, server.devices.size());
            assertEquals("SN0020", server.devices.values().iterator().next().serial.trim());
        } finally {
            controller.destroy();
        }
    }
}
