package app.landenor.landenor_denki_air_con.devices;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;

/** Device list: the account's units merged with the LAN scan, their state per card, power from a card. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "");
    /**
     * Created in the test and destroyed after it, so the worker thread does not carry into the
     * next test.
     */
    private ServiceController<UnitAirClient> client;

    @After
    public void stopClient() {
        if (client != null) client.destroy();
    }

    /**
     * Finds the laid-out card whose name label matches. It returns null while the RecyclerView has
     * not bound that card yet, which the awaits rely on.
     */
    private View card(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.txtAirName)).getText().toString().equals(name)) return card;
        }
        return null;
    }

    @Test
    public void theUnitOnTheLanShowsItsTemperatureAndIsSwitchedOffFromItsCard() throws Exception {
        // A second unit of the account, reported offline by the server and absent from the LAN.
        rule.addUnit("Office", "LDA01A2B04C5");
        // The server's Offline status is what the Office card keeps showing, since no unit answers
        // for it on the LAN.
        rule.server.accounts.account("ann@example.com").units.get("LDA01A2B04C5").info.put("status", "Offline");
        rule.login();

        rule.unit.setRegister(0x1001, 0x10);
        // The background sync the login screen starts, which the scan uses.
        client = Robolectric.buildService(UnitAirClient.class).create();
        client.get().startWorker();
        ArrayList<String> lan = new ArrayList<>();
        lan.add("127.0.0.1");
        FragmentActivity activity = UnitRule.host(new DevicesFragment(lan));
        final RecyclerView list = activity.findViewById(R.id.recyclerList);
        await(() -> card(list, "Living") != null && card(list, "Office") != null);
        // Two cards, not three: the LAN unit already belongs to the account and is listed once.
        assertEquals(2, list.getAdapter().getItemCount());

        final TextView living = card(list, "Living").findViewById(R.id.txtStatus);
        final TextView office = card(list, "Office").findViewById(R.id.txtStatus);
        await(() -> living.getText().toString().equals("25.0°c"));
        assertEquals("Offline", office.getText().toString());
        // With no live unit behind it, the offline card has no visible power control.
        assertEquals(View.INVISIBLE, card(list, "Office").findViewById(R.id.btnPower).getVisibility());

        card(list, "Living").findViewById(R.id.btnPower).performClick();
        // Power off shows as the upper four bits of register 0x1001 dropping to zero.
        await(() -> (rule.unit.register(0x1001) >> 4) == 0);
        await(() -> living.getText().toString().equals(activity.getString(R.string.management_timer_text_turn_off)));
    }
}
