package app.landenor.libs;

import static app.landenor.libs.AirTcpConnectionTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.standin.BackendServer;
import app.landenor.standin.UnitStandIn;

/** Remote control of a unit with model below 6 through the server's command relay. */
@RunWith(RobolectricTestRunner.class)
public class LocalAirConnectionTest {
    private BackendServer backend;
    private UnitStandIn unit;
    private LocalAirConnection connection;

    @Before
    public void start() throws Exception {
        backend = new BackendServer();
        System.setProperty("landenor.http.port", String.valueOf(backend.start(0)));
        AppState.reloadAddresses();
        unit = new UnitStandIn("SN0030", "Study", "5555", 2);
        backend.unitRelay = unit::relay;
        Map<String, String> form = new HashMap<>();
        form.put("cus_email", "owner@example.com");
        form.put("cus_password", "secret1");
        HttpClient.post(AppState.baseUrls[0] + AppState.accountPath, form);
        // What a login leaves behind: the user's email and token.
        AppState.systemInfo.deviceType = "owner@example.com";
        AppState.systemInfo.deviceNote = backend.accounts.account("owner@example.com").token;
        form.clear();
        form.put("cus_email", AppState.systemInfo.deviceType);
        form.put("cus_token", AppState.systemInfo.deviceNote);
        form.put("air_serial", "SN0030");
        form.put("air_name", "Study");
        HttpClient.post(AppState.baseUrls[0] + AppState.addAirPath, form);
    }

    @After
    public void stop() {
        if (connection != null)
            connection.reset();
        backend.stop();
    }

    @Test
    public void aCommandGoesThroughTheRelayAndTheAnswerShowsIt() throws Exception {
        // As DevicesFragment builds it for an account unit with model below 6 that is not on the LAN.
        final AirStatus status = new AirStatus();
        status.identity.serial = "SN0030";
        connection = new LocalAirConnection(RuntimeEnvironment.getApplication(), status);
        connection.flush();
        waitUntil(() -> status.airInfoReceived, 5000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeState.getSlot2());
        Thread.sleep(200);

        connection.receiveByte((byte) 58);
        waitUntil(() -> unit.register(0x1002) == 58, 5000);
        assertEquals(58, unit.register(0x1002));
        waitUntil(() -> status.modeState.getSlot2() == 58, 5000);
        assertEquals(58, status.modeState.getSlot2());
    }
}
