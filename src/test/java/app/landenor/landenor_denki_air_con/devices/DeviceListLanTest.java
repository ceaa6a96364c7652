package app.landenor.landenor_denki_air_con.devices;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.LanRule;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;
import app.landenor.standin.UnitStandIn;

import static app.landenor.landenor_denki_air_con.DrawerRig.*;
import static org.junit.Assert.assertTrue;

/** The device list (drawer page 0) with the stand-in unit on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListLanTest {
    private final UnitStandIn unit = new UnitStandIn("6E00000003001", "Living", "1234", 3);
    @Rule
    public LanRule lan = new LanRule(unit);
    private ServiceController<UnitAirClient> client;

    @After
    public void tearDown() {
        closeShell();
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        if (client != null) client.destroy();
    }

    /** The card of the named unit once it shows the text (null: any), the list laid out as frames pass. */
    private static AirInfoViewHolder card(RecyclerView list, String name, String status) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                AirInfoViewHolder card = (AirInfoViewHolder) list.findViewHolderForAdapterPosition(i);
                if (card != null && card.name.getText().toString().equals(name)
                        && (status == null || card.status.getText().toString().equals(status))) return card;
            }
            idle(100);
            Thread.sleep(20);
        }
        throw new AssertionError("no card " + name + " showing " + status);
    }

    @Test
    public void theUnitFoundOnTheLanJoinsTheAccountsUnitsAndItsCardShowsTheTemperature() throws Exception {
        signIn("lek@example.com");
        BackendAccounts.Account account = lan.server.accounts.account("lek@example.com");
        for (String serial : new String[]{unit.serial, "6E00000003002"}) {
            BackendAccounts.Unit u = new BackendAccounts.Unit();
            for (String field : new String[]{"ip", "ssid", "latitude", "longitude", "ver", "iot"}) u.info.put(field, "");
            u.info.put("serial", serial);
            u.info.put("name", serial.equals(unit.serial) ? "Living" : "Study");
            u.info.put("status", "Offline");
            u.info.put("ind_conf", "1");
            account.units.put(serial, u);
        }
        signIn("lek@example.com");
        // On, the room at 27.0 degrees (quarter degrees).
        unit.setRegister(0x1001, 0x10);
        unit.setRegister(0x1003, 108);
        // As the login screen starts the sync service.
        client = Robolectric.buildService(UnitAirClient.class).create();
        client.get().startWorker();
        openShell();
        RecyclerView list = shell().findViewById(R.id.recyclerList);
        card(list, "Living", null);
        // The user comes back to the list, which sweeps the LAN and reads the ARP table.
        backToShell();
        card(list, "Living", "27.0°c");
        card(list, "Study", null);
        // Found on the LAN and on the account: not offered as a new unit.
        assertTrue(UnitAirClient.pendingUnits.isEmpty());
    }
}
