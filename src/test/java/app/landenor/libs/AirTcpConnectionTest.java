/*
 * Runs AirTcpConnection against a UnitStandIn of model 3 on a loopback port, opened before each
 * test and closed after it. connect fills the identity the way a LAN scan would and calls flush.
 * After that the connection exchanges register reads and writes with the unit, and the tests see
 * the results by polling AirStatus and the unit's registers. waitUntil here is also used by the
 * other test classes in this package.
 */
package app.landenor.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.standin.UnitStandIn;

/** Local control of a unit with model below 6 over the ASCII register protocol. */
@RunWith(RobolectricTestRunner.class)
public class AirTcpConnectionTest {
    private UnitStandIn unit;
    private AirTcpConnection connection;

    @Before
    public void startUnit() throws Exception {
        unit = new UnitStandIn("SN0001", "Bedroom", "1234", 3);
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        AppState.reloadAddresses();
    }

    @After
    public void stop() {
        if (connection != null)
            connection.reset();
        unit.close();
    }

    /**
     * Checks the condition every 20 ms until it holds or the deadline passes. It returns quietly
     * on timeout, so every caller follows it with an assertion. A 10000 ms limit allows about 500
     * checks.
     */
    static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** As DevicesFragment builds it for a unit found on the LAN. */
    private AirStatus connect(String serial) {
        AirStatus status = new AirStatus();
        status.identity.ip = "127.0.0.1";
        status.identity.serial = serial;
        status.identity.name = "Bedroom";
        connection = new AirTcpConnection(status);
        // The first test calls this same flush again later, to make the changed registers show in
        // the status.
        connection.flush();
        return status;
    }

    @Test
    public void verbsChangeTheUnitAndTheNextPollShowsIt() throws Exception {
        final AirStatus status = connect("SN0001");
        // The wait is on the serial the unit reports rather than on airInfoReceived, because the
        // second test shows that flag can turn true with no registers copied.
        waitUntil(() -> new String(status.modeSettings.getSerial()).trim().equals("SN0001"), 10000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeSettings.getSlot2());
        assertEquals("SN0001", new String(status.modeSettings.getSerial()).trim());

        // One verb at a time, as from the screens, each as soon as the unit has the last: none is lost to a sync in flight.
        connection.handleByte((byte) 1);
        // handleByte(1) shows on the unit as 0x10 in register 0x1001. receiveByte(56) lands as 56
        // in register 0x1002.
        waitUntil(() -> unit.register(0x1001) == 0x10, 10000);
        assertEquals(0x10, unit.register(0x1001));
        connection.receiveByte((byte) 56);
        waitUntil(() -> unit.register(0x1002) == 56, 10000);
        assertEquals(56, unit.register(0x1002));
        connection.handleBytes("Kitchen".getBytes());
        waitUntil(() -> unit.text(0x3001).equals("Kitchen"), 10000);
        assertEquals("Kitchen", unit.text(0x3001));

        // After this flush the status reads back modeState slot 0 as 1, slot 2 as 56 and the name
        // as Kitchen, the values the three verbs wrote. The wait is on the name because that verb
        // went last.
        connection.flush();
        waitUntil(() -> new String(status.modeState.getName()).trim().equals("Kitchen"), 10000);
        assertEquals(1, status.modeState.getSlot0());
        assertEquals(56, status.modeState.getSlot2());
        assertEquals("Kitchen", new String(status.modeState.getName()).trim());
    }

    @Test
    public void theRegistersOfAUnitWithAnotherSerialAreNotTaken() throws Exception {
        // SN9999 does not match the unit's SN0001.
        final AirStatus status = connect("SN9999");
        waitUntil(() -> status.airInfoReceived, 5000);
        assertTrue(status.airInfoReceived);
        // The reply still counts as received, but slot 2 stays 0 instead of the unit's 50 and the
        // serial stays blank, so registers under another serial are dropped.
        assertEquals(0, status.modeState.getSlot2());
        assertEquals("", new String(status.modeState.getSerial()).trim());
    }
}
