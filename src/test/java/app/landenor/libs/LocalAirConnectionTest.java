/*
 * Checks that a unit on the account, with no model recorded, is driven through the backend's
 * command relay. The UnitStandIn is never started on a port: the relay route calls unit::relay for
 * each command. openDeviceList from MqttAirConnectionTest signs in, adds the unit and opens the
 * device list. stop resets and clears the static client list so the next test starts empty.
 */
package app.landenor.libs;

import static app.landenor.libs.AirTcpConnectionTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.standin.UnitStandIn;

/** Remote control of an account unit with model below 6 through the server's command relay, from the device list. */
@RunWith(RobolectricTestRunner.class)
public class LocalAirConnectionTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @After
    public void stop() {
        for (PollingTimer client : UnitAirClient.airUnits)
            client.reset();
        UnitAirClient.airUnits.clear();
    }

    @Test
    public void aCommandGoesThroughTheRelayAndTheAnswerShowsIt() throws Exception {
        final UnitStandIn unit = new UnitStandIn("SN00A2000301", "Study", "5555", 3);
        // BackendAccounts.relay checks the account, hands serial and air_command to this hook, and
        // answers with the indoor, outdoor and energy fields the unit returns.
        backend.server.unitRelay = unit::relay;
        PollingTimer client = MqttAirConnectionTest.openDeviceList("SN00A2000301", null);
        assertTrue(client instanceof LocalAirConnection);
        final AirStatus status = client.status;
        waitUntil(() -> status.airInfoReceived, 8000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeState.getSlot2());

        // receiveByte(58) shows first on the unit as 58 in register 0x1002, then in modeState slot
        // 2 once an answer has come back through the relay.
        client.receiveByte((byte) 58);
        waitUntil(() -> unit.register(0x1002) == 58, 10000);
        assertEquals(58, unit.register(0x1002));
        waitUntil(() -> status.modeState.getSlot2() == 58, 10000);
        assertEquals(58, status.modeState.getSlot2());
    }
}
