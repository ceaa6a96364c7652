package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.login.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.landenor.AirSystem.MQTTservice;
import app.landenor.AirSystem.UnitAirClient;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as the user and the system do: runs what the app starts, in the order it starts it. */
final class ShellFlow {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};

    private ShellFlow() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        BackendRule.idle(millis);
    }

    /** The next activity the app started, leaving out the system's permission dialog (answered in launch). */
    static Intent started() {
        Intent intent;
        while ((intent = shadowOf(app()).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            shadowOf(app()).getNextStartedActivity();
        }
        return intent;
    }

    /** Takes the next activity the app started (not the permission dialog). */
    static Intent takeStarted() {
        Intent intent = started();
        if (intent != null) shadowOf(app()).getNextStartedActivity();
        return intent;
    }

    /** The activity the app starts next (waiting for it), created and shown as the system does. */
    static <T extends Activity> T next(Class<T> type) throws Exception {
        await(() -> started() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(intent.toString(), type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A fresh process: MainActivity from the given intent, its permission request granted by the user. */
    static MainActivity launch(Intent intent) throws Exception {
        // What a new process starts without: no units of an earlier session, no login, no ad-hoc.
        AppUtil.appInitialized = false;
        AppState.adHoc = false;
        AppState.systemInfo.sessions.clear();
        UnitAirClient.airUnits.clear();
        LoginManager.getInstance().logOut();
        // The services the login screen binds, created as the system does when an app binds to them.
        bindable(UnitAirClient.class);
        bindable(MQTTservice.class);
        // The first creation applies the language and starts the same intent again.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return permitted(next(MainActivity.class));
    }

    /** MainActivity once its permission request is answered: the user allows all four in the system's dialog. */
    static MainActivity permitted(MainActivity main) {
        idle(1000);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0});
        idle(100);
        return main;
    }

    /** An account on the account server, made as its register call does. */
    static void register(String email, String password) {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("cus_email", email);
        params.put("cus_password", password);
        app.landenor.libs.HttpClient.post(AppState.baseUrls[0] + AppState.accountPath, params);
    }

    /** Logs in with e-mail and password on the login screen: the success screen. */
    static AccessLoginSuccess login(String email, String password) throws Exception {
        Core2019AccessLoginFirstState screen = openLogin();
        ((android.widget.EditText) screen.findViewById(R.id.editTxtEmail)).setText(email);
        ((android.widget.EditText) screen.findViewById(R.id.editTxtPassword)).setText(password);
        ((Button) screen.findViewById(R.id.btnEnterLogin)).performClick();
        return next(AccessLoginSuccess.class);
    }

    /** Prints what the screen shows: the text of each visible view, and the page a web view shows. */
    static void show(String step, Activity screen) {
        StringBuilder shown = new StringBuilder();
        collect(screen.getWindow().getDecorView(), shown);
        System.out.println("[" + step + "] " + screen.getClass().getSimpleName() + ":" + shown);
    }

    private static void collect(android.view.View view, StringBuilder shown) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof android.webkit.WebView) {
            shown.append(" {").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl()).append('}');
        } else if (view instanceof android.widget.TextView) {
            android.widget.TextView field = (android.widget.TextView) view;
            String text = field.getText().toString().replace('\n', ' ');
            if ((field.getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) text = text.replaceAll(".", "*");
            if (text.length() > 0) shown.append(" [").append(text).append(']');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), shown);
        }
    }

    private static void bindable(Class<? extends android.app.Service> type) {
        android.app.Service service = Robolectric.buildService(type).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), type),
                new ComponentName(app(), type), service.onBind(null));
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Online start: the licence page, then the agreement, then the login screen. */
    static Core2019AccessLoginFirstState openLogin() throws Exception {
        return agree(launch(launcherIntent()));
    }

    /** From the licence page: the agreement, accepted, then the login screen. */
    static Core2019AccessLoginFirstState agree(MainActivity main) throws Exception {
        ((Button) main.findViewById(R.id.btnAccept)).performClick();
        AccessLicenseAgreement agreement = next(AccessLicenseAgreement.class);
        ((CheckBox) agreement.findViewById(R.id.chbAccept)).setChecked(true);
        ((Button) agreement.findViewById(R.id.btnContinue)).performClick();
        Core2019AccessLoginFirstState login = next(Core2019AccessLoginFirstState.class);
        idle(10);
        return login;
    }
}
