/*
 * Hands each refreshed push token to DeviceRegistrar.register. The callback only logs success or
 * the error message and does not retry.
 */
package app.landenor.landenor_denki_air_con;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Forwards each refreshed push token to DeviceRegistrar.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private DeviceRegistrar tokenRegistrar;

    public MyFirebaseInstanceIDService() {

        tokenRegistrar = new DeviceRegistrar();
    }

    private void registerToken(String token) {

        tokenRegistrar.register(token, new DeviceRegistrar.RegisterCallback() {

            @Override
            public void onSuccess() {

                Log.i("FIRE_BASE", "RefreshedToken SUCCESS");
            }

            @Override
            public void onFailure(String errorMessage) {

                Log.i("FIRE_BASE", "RefreshedToken " + errorMessage);
            }
        });
    }

    @Override
    public void onTokenRefresh() {
        // Reads the current token when told it has changed and passes it straight on for
        // registration.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token");

        registerToken(refreshedToken);
    }
}
