package app.landenor.landenor_denki_air_con.devices;

import static app.landenor.landenor_denki_air_con.BackendRule.await;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.standin.BackendAccounts;

/** Signs in to the backend stand-in with one unit and opens that unit's control pager, as a device card does. */
public class ControlPagerRig {
    private final BackendRule backend;
    private final Context context = RuntimeEnvironment.getApplication();
    private volatile String result;
    PollingTimer unit;
    FragmentActivity host;

    public ControlPagerRig(BackendRule backend) {
        this.backend = backend;
    }

    /** A registered user whose account holds the unit (cards listed in functions), signed in through LoginPrefs. */
    public PollingTimer signIn(String email, final String serial, String functions) throws Exception {
        result = null;
        new LoginPrefs(context, email, "pw", new LoginPrefs.PasswordLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        BackendAccounts.Unit u = new BackendAccounts.Unit();
        for (String k : new String[]{"ip", "ssid", "latitude", "longitude", "ver"}) {
            u.info.put(k, "");
        }
        u.info.put("serial", serial);
        u.info.put("name", "Living");
        u.info.put("status", "Online");
        u.info.put("ind_conf", "1");
        u.info.put("iot", "1");
        u.customFunction = functions;
        backend.server.accounts.account(email).units.put(serial, u);
        result = null;
        new LoginPrefs(context, email, "pw", new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        // An account unit not found on the LAN, as the device list keeps it.
        unit = new PollingTimer();
        unit.status = (AirStatus) AppState.systemInfo.sessions.get(serial);
        return unit;
    }

    /** Opens the unit's control pager, waits for its cards from the server and turns to the "more" page. */
    RecyclerView openMorePage(final String functions) throws Exception {
        host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ControlPagerFragment(unit)).commit();
        await(() -> functions.equals(unit.status.identity.functions)
                && host.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE);
        ControlPagerFragment.pager.setCurrentItem(1);
        await(() -> host.findViewById(R.id.recyclerList) != null
                && ((RecyclerView) host.findViewById(R.id.recyclerList)).getChildCount() > 1);
        return (RecyclerView) host.findViewById(R.id.recyclerList);
    }
}
