/*
 * Runs UnitAirServer on its fixed port under Robolectric, with either a UnitStandIn or a raw
 * socket in the unit's place. The first test starts the server the way the app does, by finding
 * the Intent the login screen started; the second builds it directly and sends a 196-byte Packet
 * in two writes to check that the server joins the halves. Both tests wait for the port to be free
 * before startCommand and retry connecting until the listener answers.
 */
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

import app.landenor.landenor_denki_air_con.AppState;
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
        // Takes started services off the queue, skipping the others, until it reaches the
        // UnitAirServer Intent or the end of the queue (null).
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(UnitAirServer.class.getName()));
        assertNotNull(started);
        // The system runs the service the app started.
        ServiceController<UnitAirServer> controller = Robolectric.buildService(UnitAirServer.class, started).create();
        UnitAirServer server = controller.get();
        // Waits until nothing else holds the fixed port, so the server's listener can bind when
        // startCommand runs.
        awaitFreePort(server.port);
        controller.startCommand(0, 1);
        UnitStandIn unit = new UnitStandIn("SN0020", "Shop", "0000", 3);
        try {
            byte[] frame = null;
            // Up to 50 tries 100 ms apart, about 5 seconds, while the listener thread starts.
            for (int i = 0; i < 50 && frame == null; i++) {
                try {
                    frame = unit.connectToServer(server.port);
                } catch (java.net.ConnectException notYet) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(frame);
            // 0xAA does not fit in a signed byte (it is -86), so the expected value is cast; 0x55
            // fits without a cast.
            assertEquals((byte) 0xAA, frame[0]);
            assertEquals(0x55, frame[1]);
            assertEquals("REQ+", new String(frame, 12, 4, StandardCharsets.US_ASCII));
            assertEquals(50, frame[12 + 6]);
            long end = System.currentTimeMillis() + 10000;
            // devices is filled on the server's own thread, so the test polls for up to 10
            // seconds.
            while (server.devices.isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(1, server.devices.size());
            // The serial arrives padded to its field size, so it is trimmed.
            assertEquals("SN0020", server.devices.values().iterator().next().serial.trim());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void aPacketSplitAcrossSegmentsStillGetsTheCommandFrame() throws Exception {
        ServiceController<UnitAirServer> controller = Robolectric.buildService(UnitAirServer.class).create();
        UnitAirServer server = controller.get();
        awaitFreePort(server.port);
        controller.startCommand(0, 1);
        Packet packet = new Packet();
        packet.bytes[0] = (byte) 0xAA;
        packet.bytes[1] = 0x55;
        // copyOf pads "SN0021" with zero bytes up to the 13-byte serial field.
        packet.getInfo().setSerial(java.util.Arrays.copyOf("SN0021".getBytes(StandardCharsets.US_ASCII), 13));
        // The CRC covers bytes 0 to 193 and is stored low byte first at 194 and 195, which makes
        // 196 bytes in all.
        short crc = ChecksumUtil.calculate((short) 0xFFFF, packet.bytes, 194);
        packet.bytes[194] = (byte) crc;
        packet.bytes[195] = (byte) (crc >> 8);
        java.net.Socket unit = new java.net.Socket();
        try {
            for (int i = 0; i < 50 && !unit.isConnected(); i++) {
                try {
                    unit.connect(new java.net.InetSocketAddress(AppState.getHost(), server.port), 2000);
                } catch (java.net.ConnectException notYet) {
                    unit.close();
                    unit = new java.net.Socket();
                    Thread.sleep(100);
                }
            }
            unit.setSoTimeout(5000);
            // The unit's packet comes in two TCP segments.
            unit.getOutputStream().write(packet.bytes, 0, 100);
            unit.getOutputStream().flush();
            // The 300 ms pause makes the two halves reach the server as separate reads.
            Thread.sleep(300);
            // 100 + 96 = 196, the rest of the packet.
            unit.getOutputStream().write(packet.bytes, 100, 96);
            byte[] frame = new byte[64];
            int got = 0, n;
            // A read may return fewer than 64 bytes, so the loop adds up counts until 64, or stops
            // when read returns -1 at end of stream.
            while (got < 64 && (n = unit.getInputStream().read(frame, got, 64 - got)) > 0)
                got += n;
            assertEquals(64, got);
            assertEquals("REQ+", new String(frame, 12, 4, StandardCharsets.US_ASCII));
        } finally {
            unit.close();
            controller.destroy();
        }
    }

    /** The server can listen on its fixed port only once no other build on this machine holds it. */
    private static void awaitFreePort(int port) throws InterruptedException {
        // Waits up to 120 seconds; on timeout it returns without an error and the server's own
        // bind decides the outcome.
        long free = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < free) {
            // Binding a throwaway socket and closing it at once shows the port is free and
            // releases it for the server.
            try (java.net.ServerSocket other = new java.net.ServerSocket(port)) {
                return;
            } catch (java.io.IOException held) {
                Thread.sleep(200);
            }
        }
    }
}
