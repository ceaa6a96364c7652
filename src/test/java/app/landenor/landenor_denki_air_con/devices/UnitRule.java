package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.libs.AirStatus;
import app.landenor.libs.AirUnit;
import app.landenor.libs.PollingTimer;
import app.landenor.standin.UnitStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend and one unit stand-in on loopback, and a signed-in account that holds the unit
 * (added through LoginPrefs, as the device editor adds it).
 */
public class UnitRule extends BackendRule {
    /** Serial digits 4-5 and 8-9 are hex: DevicesFragment reads the country and model from them. */
    public static final String SERIAL = "LDA01A2B03C4";
    public UnitStandIn unit;
    public final Context context = RuntimeEnvironment.getApplication();
    private final int type;
    private int model;
    private final String cards;
    private volatile String result;

    /** A unit of this type and model whose account shows these cards on the control pager. */
    public UnitRule(int type, int model, String cards) {
        this.type = type;
        this.model = model;
        this.cards = cards;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        unit = new UnitStandIn(SERIAL, "Living", "1234", model);
        unit.setRegister(0x1021, type);
        unit.setRegister(0x1003, 100);          // room 25.0 degrees (quarter degrees)
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        AppState.reloadAddresses();
        AppState.systemInfo.sessions.clear();
        UnitAirClient.airUnits.clear();
        UnitAirClient.pendingUnits.clear();
        call(new Call() { void run() {
            new LoginPrefs(context, "ann@example.com", "pw", new LoginPrefs.PasswordLoginCallback() {
                public void onSuccess() { result = "ok"; }
                public void onFailure() { result = "failed"; }
            }); } });
        call(new Call() { void run() {
            new LoginPrefs(context, "ann@example.com", "pw", new LoginPrefs.EmailLoginCallback() {
                public void onSuccess() { result = "ok"; }
                public void onFailure() { result = "failed"; }
            }); } });
        addUnit("Living", SERIAL);
        // The server's card switch and card list for the unit; the login reads them.
        server.accounts.account("ann@example.com").units.get(SERIAL).info.put("ind_conf", "1");
        server.accounts.account("ann@example.com").units.get(SERIAL).customFunction = cards;
        login();
    }

    /** Makes the unit one of this model (0x1022) before its client is built: from 6 the app speaks the frame protocol to it. */
    public void model(int model) {
        this.model = model;
        unit.setRegister(0x1022, model);
    }

    /** Adds a unit to the account, as the device editor adds it. */
    public void addUnit(final String name, final String serial) throws Exception {
        call(new Call() { void run() {
            new LoginPrefs(context, name, serial, new LoginPrefs.AddAirCallback() {
                public void onSuccess() { result = "ok"; }
                public void onError(String message) { result = message; }
            }); } });
    }

    /** Signs in again, as the login screen does; the account's units are read anew. */
    public void login() throws Exception {
        call(new Call() { void run() {
            new LoginPrefs(context, "ann@example.com", "pw", new LoginPrefs.EmailLoginCallback() {
                public void onSuccess() { result = "ok"; }
                public void onFailure() { result = "failed"; }
            }); } });
    }

    @Override
    protected void after() {
        for (PollingTimer t : UnitAirClient.airUnits) {
            t.stop();
            t.reset();
        }
        UnitAirClient.airUnits.clear();
        unit.close();
        System.clearProperty("landenor.unit.port");
        super.after();
    }

    private abstract static class Call {
        abstract void run();
    }

    private void call(Call c) throws Exception {
        result = null;
        c.run();
        await(() -> result != null);
        if (!"ok".equals(result)) fail(result);
    }

    /** The account's status of the unit. */
    public AirStatus status() {
        return (AirStatus) AppState.systemInfo.sessions.get(SERIAL);
    }

    /** The unit's client, built by DevicesFragment.rebuildClients for a unit on the account and the LAN. */
    public PollingTimer client() throws Exception {
        AirUnit data = new AirUnit();
        data.status = status();
        data.status.identity.ip = "127.0.0.1";
        data.status.identity.state = "Online";
        // The model number the LAN scan reads: from 6 the unit speaks the frame protocol.
        data.status.identity.modelNumber = String.valueOf(model);
        data.name = SERIAL;
        data.status.serverAccount = true;
        data.connected = true;
        data.enabled = true;
        ArrayList<AirUnit> units = new ArrayList<>();
        units.add(data);
        DevicesFragment.appContext = context;
        DevicesFragment.rebuildClients(units);
        final PollingTimer client = UnitAirClient.airUnits.get(0);
        client.flush();
        await(() -> client.status.airInfoReceived);
        return client;
    }

    /** Waits until the client has no command left to send, as a user waits for the screen. */
    public void settle() throws Exception {
        await(() -> !status().commandPending);
    }

    /** An activity with the app's content frame holding the fragment, as DeviceManagement shows pages. */
    public static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitNow();
        return activity;
    }

    /**
     * The control pager of the unit's client, as DeviceManagement.showDeviceDetail shows it for a
     * card, once it has read the card list from the server.
     */
    public ControlPagerFragment pager() throws Exception {
        final ControlPagerFragment pager = new ControlPagerFragment(client());
        final FragmentActivity activity = host(pager);
        final View progress = activity.findViewById(R.id.progressLayout);
        // The pages are set up again when the card list arrives.
        final Object first = ControlPagerFragment.pager.getAdapter();
        await(() -> ControlPagerFragment.pager.getAdapter() != first && progress.getVisibility() == View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /** The view of the pager page held by a fragment of this class. */
    public static View page(ControlPagerFragment pager, Class<? extends Fragment> type) throws Exception {
        final View[] page = new View[1];
        await(() -> {
            for (Fragment f : pager.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.isAdded() && f.getView() != null) page[0] = f.getView();
            return page[0] != null;
        });
        return page[0];
    }

    /** The card of the "more" page that holds this view id, scrolled into the list. */
    public static View card(View morePage, int id) throws Exception {
        final RecyclerView list = morePage.findViewById(R.id.recyclerList);
        final View[] found = new View[1];
        await(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                for (int c = 0; c < list.getChildCount(); c++)
                    if (list.getChildAt(c).findViewById(id) != null) found[0] = list.getChildAt(c);
                if (found[0] != null) return true;
            }
            return false;
        });
        return found[0];
    }

    /** The screen that a button of this activity has started, created as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity started(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper in step with the clock (the screens' ticks) until the condition holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        BackendRule.await(done, 15000, 100);
    }
}
