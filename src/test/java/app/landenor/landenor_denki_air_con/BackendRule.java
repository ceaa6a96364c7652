package app.landenor.landenor_denki_air_con;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import app.landenor.standin.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in on a free loopback port and points AppState, and the phone's Wi-Fi, at it. */
public class BackendRule extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        System.setProperty("landenor.host", "127.0.0.1");
        server = new BackendServer();
        System.setProperty("landenor.http.port", String.valueOf(server.start(0)));
        AppState.reloadAddresses();
        wifiAt(AppState.getHost());
    }

    /** The phone's Wi-Fi address, whose /24 the app sweeps for units. */
    static void wifiAt(String address) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("landenor.http.port");
        AppState.reloadAddresses();
    }

    /** Runs the main looper until the condition holds (callbacks of NetworkConnect arrive there). */
    public static void await(Callable<Boolean> done) throws Exception {
        await(done, 10000, 0);
    }

    /** Runs the main looper, the clock moving on by step ms a round, until the condition holds; fails past limit ms. */
    public static void await(Callable<Boolean> done, long limit, long step) throws Exception {
        long end = System.currentTimeMillis() + limit;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("not seen in " + limit / 1000 + " s");
            idle(step);
            Thread.sleep(Math.max(5, step / 5));
        }
    }

    /**
     * Runs the main looper's tasks due in the next millis and those falling due meanwhile, as
     * ShadowLooper.idleFor does, a task at a time. Scheduling a view animation's frame moves the
     * clock on, so idleFor never returns while an animation never ends; here frames run at most a
     * second past the end.
     */
    public static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + millis;
        long next;
        while ((next = looper.getNextScheduledTaskTime().toMillis()) != 0
                && next <= Math.max(until, Math.min(SystemClock.uptimeMillis(), until + 1000)))
            looper.runOneTask();
        SystemClock.setCurrentTimeMillis(until);
    }
}
