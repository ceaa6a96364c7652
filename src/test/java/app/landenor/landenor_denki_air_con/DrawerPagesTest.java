/*
 * Checks that drawer pages 4 to 6 list the account's single unit and open that unit's screens.
 * start runs a unit server on a free port, routes the backend's unitRelay to it, reloads addresses
 * and starts UnitAirClient's worker; stop undoes these steps. The test signs in with the unit's
 * serial and builds the shell with the backend host in IP_LIST. It waits until one unit is known,
 * then opens Timer, Mode and Schedule, taps the first unit row on each and checks the activity
 * started. Mode's screen is also built to read the unit and send a choice to it.
 */
package app.landenor.landenor_denki_air_con;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.devices.ControlMore_Control;
import app.landenor.landenor_denki_air_con.devices.ControlMore_Schedule;
import app.landenor.landenor_denki_air_con.devices.ControlPagerRig;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;
import app.landenor.landenor_denki_air_con.devices.UnitRule;
import app.landenor.landenor_denki_air_con.mode.ModeFragment;
import app.landenor.landenor_denki_air_con.schedule.ScheduleFragment;
import app.landenor.landenor_denki_air_con.timer.TimerFragment;
import app.landenor.standin.UnitStandIn;

/** Drawer pages 4 to 6 (Schedule, Timer, Mode): the account's units, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private UnitStandIn unit;
    private ServiceController<UnitAirClient> client;

    @Before
    public void start() throws Exception {
        unit = new UnitStandIn("AB12C0340001", "Living", "1234", 3);
        // Port 0 picks a free port. The chosen port goes into landenor.unit.port, and
        // reloadAddresses, called after the property is set, applies it.
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        // Requests the backend relays to a unit are handed to this unit's relay.
        backend.server.unitRelay = unit::relay;
        AppState.reloadAddresses();
        client = Robolectric.buildService(UnitAirClient.class).create();
        client.get().startWorker();
    }

    @After
    public void stop() {
        // UnitAirClient's static state outlives the test, so it is reset before the service is
        // destroyed.
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        client.destroy();
        unit.close();
        // The port property is cleared and addresses reloaded, so later tests use the default unit
        // address.
        System.clearProperty("landenor.unit.port");
        AppState.reloadAddresses();
    }

    /** Waits for the page of the drawer position, then taps its first unit; the screen's intent. */
    private static Intent openAndTapFirst(DeviceManagement home, int position, Class<?> page, Class<?> screen) throws Exception {
        // Waits until the fragment tagged with the position exists and its unit list shows at
        // least one row.
        await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag("" + position);
            return f != null && f.getView() != null
                    && ((ListView) f.getView().findViewById(R.id.listUnits)).getChildCount() > 0;
        });
        Fragment shown = home.getSupportFragmentManager().findFragmentByTag("" + position);
        assertEquals(page, shown.getClass());
        ListView units = (ListView) shown.getView().findViewById(R.id.listUnits);
        // Row 0 is the unit, listed by its name "Living".
        assertEquals("Living", units.getAdapter().getItem(0));
        units.performItemClick(units.getChildAt(0), 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Tapping must hand the first known unit, as the same object, to
        // DeviceHolder.filterService.
        assertSame(UnitAirClient.airUnits.get(0), DeviceHolder.filterService);
        return started;
    }

    @Test
    public void schedulesTimersAndModePagesOpenTheUnitsScreens() throws Exception {
        new ControlPagerRig(backend).signIn("dora@example.com", "AB12C0340001", "");
        // As the login screen hands over the addresses it found on the LAN.
        Intent intent = new Intent().putStringArrayListExtra("IP_LIST", new ArrayList<String>(Arrays.asList(AppState.getHost())));
        final DeviceManagement home = Robolectric.buildActivity(DeviceManagement.class, intent).setup().get();
        // The shell's scan of the given address must find exactly one unit.
        await(() -> UnitAirClient.airUnits.size() == 1);
        ListView drawer = (ListView) home.findViewById(R.id.listDrawer);

        // Position 5 is Timer; tapping its unit opens ControlMore_Schedule.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        openAndTapFirst(home, 5, TimerFragment.class, ControlMore_Schedule.class);

        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        Intent mode = openAndTapFirst(home, 6, ModeFragment.class, ControlMore_Control.class);
        // Leaving the home page stopped the unit; the screen the Mode page opens reads it and sends a choice to it.
        unit.setRegister(0x1006, 0x20);
        ControlMore_Control screen = Robolectric.buildActivity(ControlMore_Control.class, mode).setup().get();
        TextView fan = screen.findViewById(R.id.txtFanStatus);
        // Uses UnitRule's await, which waits on values coming from the unit. With register 0x1006
        // set to 0x20 the fan must read "Med", and Dry must set register 0x1001 to 0x01.
        UnitRule.await(() -> fan.getText().toString().equals("Med"));
        screen.findViewById(R.id.imgBtnModeDry).performClick();
        UnitRule.await(() -> unit.register(0x1001) == 0x01);

        // The drawer ignores its Schedule entry; the page opens through selectPage only.
        DeviceManagement.selectPage(4);
        // The Schedule page also opens ControlMore_Schedule for its unit.
        openAndTapFirst(home, 4, ScheduleFragment.class, ControlMore_Schedule.class);
    }
}
