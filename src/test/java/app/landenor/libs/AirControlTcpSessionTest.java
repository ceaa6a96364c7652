/*
 * Drives an AirControlTcpSession against a UnitStandIn on a loopback port and checks what reaches
 * both the unit and the shared AirStatus. In the checksum test, a bare ServerSocket takes the
 * unit's place and sends one altered status frame. connect gives the port to the app through a
 * system property and an address reload, then builds the session, which starts talking by itself.
 * The tests only poll fields with waitUntil. stop resets the session before closing the unit, and
 * skips whichever one a test never made.
 */
package app.landenor.libs;

import static app.landenor.libs.AirTcpConnectionTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.standin.UnitStandIn;

/** Local control of a unit with model 6 or more over binary frames. */
@RunWith(RobolectricTestRunner.class)
public class AirControlTcpSessionTest {
    private UnitStandIn unit;
    private AirControlTcpSession session;

    @After
    public void stop() {
        if (session != null)
            session.reset();
        if (unit != null)
            unit.close();
    }

    /** As DevicesFragment builds it for a unit found on the LAN. */
    private AirStatus connect(int port) {
        System.setProperty("landenor.unit.port", String.valueOf(port));
        AppState.reloadAddresses();
        AirStatus status = new AirStatus();
        status.identity.ip = "127.0.0.1";
        status.identity.serial = "SN0007";
        session = new AirControlTcpSession(status);
        return status;
    }

    @Test
    public void aCommandFrameChangesTheUnitAndTheStatusFrameShowsIt() throws Exception {
        unit = new UnitStandIn("SN0007", "Living", "4321", 7);
        // start(0) lets the unit take a free port and returns it, and connect then hands that port
        // to the app.
        final AirStatus status = connect(unit.start(0));
        waitUntil(() -> status.airInfoReceived, 5000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeSettings.getSlot2());
        assertEquals("SN0007", status.identity.serial);

        // waitUntil returns quietly on timeout, so each wait on the status is followed by an
        // assertion on the unit. handleByte(1) sets bit 0 of slot 0, and receiveByte(60) moves
        // slot 2 from 50 to 60.
        session.handleByte((byte) 1);
        waitUntil(() -> (status.modeSettings.getSlot0() & 1) == 1, 10000);
        assertEquals(1, unit.slot(0));
        session.receiveByte((byte) 60);
        waitUntil(() -> status.modeSettings.getSlot2() == 60, 10000);
        assertEquals(60, unit.slot(2));
        // The earlier command's bit is still set in the status after the later command, so the
        // second frame did not undo the first.
        assertEquals(1, status.modeSettings.getSlot0() & 1);
        // setEnabled(true) is checked in two places: through isLocked on the session, and as 0x40
        // in the unit's register 0x101F.
        session.setEnabled(true);
        waitUntil(() -> session.isLocked(), 10000);
        assertEquals(0x40, unit.register(0x101F));

        session.handleBytes("Office".getBytes());
        waitUntil(() -> unit.text(0x3001).equals("Office"), 10000);
        assertEquals("Office", unit.text(0x3001));
    }

    @Test
    public void aStatusFrameWithABadChecksumIsNotTaken() throws Exception {
        final ServerSocket fake = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = fake.accept()) {
                UnitStandIn real = new UnitStandIn("SN0007", "Living", "4321", 7);
                InputStream in = s.getInputStream();
                // The first read takes what the session sends first, up to 64 bytes, before any
                // reply goes out. The second read keeps the socket open until the session writes
                // again or the other end closes.
                in.read(new byte[64]);
                byte[] frame = real.statusFrame();
                // Flipping one bit at index 226 is the only change to the frame the unit itself
                // would send.
                frame[226] ^= 1;
                s.getOutputStream().write(frame);
                in.read(new byte[64]);
            } catch (Exception ignored) {
            }
        });
        t.start();
        final AirStatus status = connect(fake.getLocalPort());
        // join waits for the server thread for up to ten seconds, so the assertions run after it
        // has sent the frame and left its second read.
        t.join(10000);
        fake.close();
        // The received flag stays false and slot 2 stays 0, so nothing from the altered frame
        // reached the status.
        assertFalse(status.airInfoReceived);
        assertEquals(0, status.modeState.getSlot2());
    }
}
