/*
 * Runs the first login screen: it binds two background services, decides from saved login state
 * whether to sign in automatically, and otherwise waits for an email/password, Facebook, sign-up
 * or ad-hoc choice. Every login path first calls checkNetworkConnection, which also detects a
 * direct Wi-Fi link to the air conditioner and offers ad-hoc mode in place of a server login.
 * Email logins pass a LoginPrefs check and then ApiClient.submitLogin, while Facebook logins pass
 * ApiClient.submitFbToken and then a LoginPrefs listener, and both end in openSuccessScreen. The
 * progressDialog and noInternetDialog fields are shared by all paths. When the user comes back
 * from a later screen, onRestart either finishes this activity or recreates it.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.landenor.AirSystem.MQTTservice;
import app.landenor.AirSystem.UnitAirServer;
import app.landenor.AirSystem.UnitAirClient;

import com.payment.gateway.mobile.sdk.config.SdkConfigBuilder;
import com.payment.gateway.sdk.core.client.SdkConfig;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.payment.gateway.sdk.core.environment.Environment;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Login activity. Its fields hold the bound services, the login views and the dialogs that the
 * asynchronous login callbacks later dismiss or show.
 */
@SuppressLint("NewApi")
public class Core2019AccessLoginFirstState extends Activity {
    private LoginButton facebookLoginButton;
    /**
     * Receives Facebook login results. onActivityResult must forward to it, or the LoginButton
     * callback registered in onCreate never fires.
     */
    private CallbackManager callbackManager;
    private Button enterLoginButton;
    private Button createAccountButton;
    private Button forgotPassButton;
    private Button switchAdHocButton;
    private TextView versionText;
    private EditText emailField, passwordField;
    /**
     * Shared "Please wait" dialog. Several login paths create it, and success, failure or onStop
     * dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and used by both loginWithCredentials and loginWithFacebookToken.
     */
    private ApiClient loginApi;
    private String logTag = "Core2019AccessLoginFirstState";
    /**
     * Set from the GEO_LOGIN extra in onCreate. The value "Active" forces an auto-login attempt
     * even when no session is saved.
     */
    private String geoLogin = "";
    /**
     * Firebase token read in onCreate. It may be null, is passed as is to both ApiClient submit
     * calls, and AppState.settings receives an empty string in place of null.
     */
    private String fcmToken = null;
    /**
     * Public and static so that code outside this activity can reach the client. It is null until
     * onServiceConnected assigns it.
     */
    public static UnitAirClient unitAirClient;
    public static MQTTservice mqttService;
    /**
     * Set true only in the connection callbacks, and set false on disconnect or in onDestroy.
     */
    boolean serviceBound = false,
            mqttBound = false;
    /**
     * Connection to UnitAirClient. Its connect callback is where auto-login starts, so auto-login
     * runs only after the client service exists and its worker has been started.
     */
    private ServiceConnection unitServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the binder to get the UnitAirClient instance
            UnitAirClient.UnitAirBinder binder = (UnitAirClient.UnitAirBinder) service;
            // The service is stored in the static field before startWorker and before any login,
            // so screens opened by a successful login can already reach it.
            unitAirClient = binder.getService();
            // The worker starts before serviceBound is set. onDestroy unbinds whether or not
            // the connection has completed.
            unitAirClient.startWorker();
            serviceBound = true;
            Log.d("mService : ", "ServiceConnected");
            //start to auto Login
            LoginPrefs accountManager = new LoginPrefs(getApplicationContext());
            // Auto-login is tried when a session is saved, when geofencing is enabled, or when the
            // activity was launched with GEO_LOGIN set to "Active". For example, a geofence launch
            // with no saved session still enters this block, and if no usable Facebook token or
            // saved credentials exist it falls through to the manual-login log.
            if (accountManager.isLoggedIn() ||
                    accountManager.isGeofenceEnabled() ||
                            (geoLogin != null && geoLogin.equals("Active")))
                {
                    Log.e(logTag, "AutoLogin");
                    // Facebook takes priority: a non-expired Facebook token wins over saved email
                    // credentials, and the early return keeps both from running.
                    if (!accountManager.isFbTokenExpired()) {
                        autoLoginWithFacebook();
                        return;
                    }
                    // The saved user and the value from getSavedArg0 must both be non-null before
                    // the email auto-login is tried.
                    if (accountManager.getSavedUser() != null &&
                            accountManager.getSavedArg0() != null) {
                        autoLoginWithEmail(
                                accountManager.getSavedUser(),
                                accountManager.getSavedArg0());
                        return;
                    }
                }
            // Reached when no auto-login condition held or no saved login data was usable; the
            // screen then waits for user input.
            Log.e(logTag, "Manual Login");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Called when the service is lost unexpectedly. onDestroy also clears this flag after
            // unbinding.
            serviceBound = false;
        }
    };
    /**
     * Connection to MQTTservice. Unlike the unit connection it starts no work; it only publishes
     * the service through the static mqttService field.
     */
    private ServiceConnection mqttServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the binder to get the MQTTservice instance
            mqttService = ((MQTTservice.MQTTBinder) service).getService();

            mqttBound = true;
            Log.d("mqttClientService : ", "ServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mqttBound = false;
        }
    };
    StateHolder state = new StateHolder();

    /**
     * Installs a process-wide default socket factory for HttpsURLConnection. Its trust manager
     * first checks the chain and the key-exchange type, then the leaf certificate's validity
     * dates, and finally delegates to the platform trust store. Because setDefaultSSLSocketFactory
     * is static, the factory applies to every HttpsURLConnection created afterwards in the
     * process. Any exception while building the context is swallowed, and the previous default
     * stays in place.
     */
    public static void acceptSelectedCertificates()
    {
        TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {


          public void checkClientTrusted(X509Certificate[] chain, String authType)
          {
          }

          // Rejects in this order: a null or empty chain or auth type with
          // IllegalArgumentException, an auth type outside the four listed with
          // CertificateException, an expired or not-yet-valid leaf, and then any chain the default
          // trust manager refuses. For example, authType "DHE_RSA" fails at the list check before
          // any certificate is examined.
          public void checkServerTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {

              if (chain == null || chain.length == 0) {
                  throw new IllegalArgumentException("Certificate is null or empty");
              } else if (authType == null || authType.length() == 0) {
                  throw new IllegalArgumentException("Authtype is null or empty");
              } else if (!(authType.equalsIgnoreCase("ECDHE_RSA")
                      || authType.equalsIgnoreCase("ECDHE_ECDSA")
                      || authType.equalsIgnoreCase("RSA") || authType
                      .equalsIgnoreCase("ECDSA"))) {
                  throw new CertificateException("Certificate is not trust");

              } else {
                  try {
                      // Only chain[0], the server's own certificate, is date-checked here; the
                      // rest of the chain is left to the platform check below.
                      chain[0].checkValidity();
                  } catch (Exception e) {
                      throw new CertificateException("Certificate is not valid or trusted");
                  }
                  // The chain must also be trusted by the platform's trust store
                  getDefaultTrustManager().checkServerTrusted(chain, authType);

              }
          }

          // Returns an empty array, so this manager reports no accepted issuers.
          public X509Certificate[] getAcceptedIssuers() {
              return new X509Certificate[0];
          }
      } };

        try
                {
                SSLContext sslContext;

                // The context is requested with protocol name "SSL" and seeded with a new
                // SecureRandom. The null key manager array means no client certificate is
                // presented.
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, byPassTrustManagers, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                }
                catch(Exception e)
                        {
                        }

    }

    /**
     * Finds the platform's default X509 trust manager. It initialises a factory for the default
     * algorithm with a null KeyStore, which selects the system trust store. Security errors are
     * rewrapped as CertificateException so checkServerTrusted can propagate them, and a factory
     * with no X509 manager also ends in CertificateException. A new factory is built on every
     * call.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default trust manager");
    }

    /**
     * Forwards every activity result to the Facebook CallbackManager; the LoginButton's registered
     * callback depends on this forwarding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the sign-up screen and passes the given string as the OLD_CUS extra; the
     * create-account button passes "false".
     */
    private void openSignUp(String editIntent) {
        Core2019AccessLoginFirstState.this.startActivity(new Intent(Core2019AccessLoginFirstState.this.getApplicationContext(),
                Core2019AccessSignUpAccount.class).putExtra("OLD_CUS", editIntent));
    }

    /**
     * Performs the final server login. It shows the progress dialog only if none is already
     * showing, which lets the login button's dialog carry over, then submits the FCM token and the
     * credentials through ApiClient. Success dismisses the dialog and opens the success screen. An
     * error dismisses it and shows the server's message in an alert whose OK button only closes
     * the alert.
     */
    private void loginWithCredentials(String username, String password) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null,
                    "Please wait...", true);
        }

        loginApi.submitLogin(fcmToken,
                username,
                password,
                new ApiClient.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        openSuccessScreen();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                        msgBox.setTitle("Login failed.");
                        msgBox.setMessage(errorMsg);
                        msgBox.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        msgBox.create();
                        msgBox.show();
                    }
                }
        );
    }

    /**
     * Starts AccessLoginSuccess without finishing this activity; onRestart later decides whether
     * to finish or recreate it when the user comes back.
     */
    private void openSuccessScreen() {
        startActivity(new Intent(Core2019AccessLoginFirstState.this.getApplicationContext(),
                AccessLoginSuccess.class));
    }

    /**
     * Sends a Facebook access token to the server. On server success it builds a LoginPrefs with a
     * Facebook listener and opens the success screen only when that listener reports success. Both
     * failure branches call LoginManager.logOut so the Facebook session is dropped. Only the
     * server error shows an alert; the LoginPrefs failure just dismisses the dialog and logs.
     */
    private void loginWithFacebookToken(String fbToken) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null,
                    "Please wait...", true);
        }

        loginApi.submitFbToken(fcmToken,
                fbToken,
                new ApiClient.FbTokenCallback() {
                    @Override
                    public void onSuccess() {
                        new LoginPrefs(getApplicationContext(), new LoginPrefs.FbLoginListener() {
                            @Override
                            public void onSuccess() {
                                // Each listener callback switches to the UI thread before touching
                                // the dialog or starting an activity, because views may only be
                                // changed there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Log.e(logTag, "Face Login Success");
                                        openSuccessScreen();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        LoginManager.getInstance().logOut();
                                        Log.e(logTag, "Face Login Failed");
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMsg) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        LoginManager.getInstance().logOut();
                        AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                        msgBox.setTitle("Login failed.");
                        msgBox.setMessage(errorMsg);
                        msgBox.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        msgBox.create();
                        msgBox.show();
                    }
                }
        );
    }

    /**
     * Auto-login with saved credentials. When the network check passes it opens a new progress
     * dialog and lets LoginPrefs check the pair. On success it dismisses that dialog before
     * loginWithCredentials opens its own dialog for the server call. Without a network it shows
     * the no-internet dialog unless one is already showing.
     */
    private void autoLoginWithEmail(String user, String pass) {
        if (checkNetworkConnection()) {
            progressDialog = ProgressDialog.show(this, null,
                    "Please wait...", true);
            new LoginPrefs(getApplicationContext(), user, pass, new LoginPrefs.EmailLoginCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("AutoLogin with E-mail", "Login Success");
                            loginWithCredentials(
                                    user,
                                    pass);

                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("AutoLogin with E-mail", "Login Failed");
                            AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                            msgBox.setTitle("Login failed.");
                            msgBox.setMessage("Please login again.");
                            msgBox.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            msgBox.create();
                            msgBox.show();
                        }
                    });
                }
            });
        } else {
            // If checkNetworkConnection returned false because it found the ad-hoc network, its
            // ad-hoc prompt is already stored in noInternetDialog, so this isShowing test
            // suppresses the no-internet message.
            if (noInternetDialog == null || !noInternetDialog.isShowing()) {
                AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
                msgBox.setMessage(R.string.text_first_login_no_internet);
                // The Retry button only closes the dialog; the user must act again to start a new
                // attempt.
                msgBox.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                noInternetDialog = msgBox.create();
                noInternetDialog.show();
            }
        }
    }

    private void openForgotPassword() {
        Core2019AccessLoginFirstState.this.startActivity(new Intent(Core2019AccessLoginFirstState.this.getApplicationContext(),
                AccessForgotPassEnterMail.class));
    }

    private void openWifiSettings() {
         // Opens the system Wi-Fi picker through its action string, so the user can join the air
         // conditioner's own network.
         Core2019AccessLoginFirstState.this.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    }

    /**
     * Initialises the payment SDK configuration with the Sandbox environment each time onCreate
     * runs.
     */
    private void initEnvironment() {
        Environment environment = Environment.Sandbox;
        SdkConfigBuilder sdkConfigBuilder = new SdkConfigBuilder(this, environment);
        SdkConfig sdkConfig = sdkConfigBuilder.build();
        SdkConfig.initialize(sdkConfig);
    }

    /**
     * Shows the package's versionName, or "Version 1.0.0" when it is null. A missing package only
     * prints the stack trace and leaves the text unchanged.
     */
    private void showVersionName() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) {
                versionText.setText("Version " + versionName);
            } else {
                versionText.setText("Version 1.0.0");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }   
    }
             /**
              * Shared by the no-internet alerts and the ad-hoc prompt. Each caller tests isShowing
              * before creating another, so whichever dialog is on screen blocks the others.
              */
             AlertDialog                    noInternetDialog;

    /**
     * Returns true when Wi-Fi is connected to an ordinary network, or when Wi-Fi is not connected
     * but a mobile or other active network is; in those cases it sets AppState.adHoc to false. It
     * returns false when there is no connection at all. It also returns false when Wi-Fi is joined
     * to the air conditioner's ad-hoc network, and then shows a dialog whose button sets
     * AppState.adHoc and opens the success screen. Callers treat false as no internet, so the
     * ad-hoc case also blocks server login.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
               WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
              WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Wi-Fi is checked first; the mobile and active-network checks are reached only when Wi-Fi
        // is not connected.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                  if(mWifi != null && mWifi.isConnected())
                          {
                                                String NetworkSSID = null;
                                                if(connectionInfo != null && connectionInfo.getSSID() != null)
                           {
                             // getSSID wraps a valid UTF-8 name in double quotes, so the first and
                             // last characters are stripped. For example, a quoted HomeNet of 9
                             // characters becomes HomeNet. A raw value of two characters or fewer
                             // leaves NetworkSSID null.
                             String rawSSID = connectionInfo.getSSID();
                            if(rawSSID != null && rawSSID.length() > 2)
                                NetworkSSID = rawSSID.substring(1, rawSSID.length() - 1).trim();
                           }
                         Log.e("hasConnection", "NetworkSSID = " + NetworkSSID);
                // SJSSID holds the first 14 characters of the name, or the whole name if it is
                // shorter than 15. For "Landenor Denki Inverter" (23 characters), substring(1, 15) of
                // the quoted form gives "Landenor Denki". With no SSID it falls back to "Landenor".
                String SJSSID = (NetworkSSID != null)?(NetworkSSID.length() < 15)?(new String(NetworkSSID)) :(new String(connectionInfo.getSSID().substring(1, 15))):(new String("Landenor"));
                // The "Landenor" placeholder matches neither test below, so an unreadable SSID is
                // treated as ordinary Wi-Fi.
                if(NetworkSSID == null)
                        NetworkSSID = new String("Landenor");
                 Log.e("hasConnection", "SJSSID = " + SJSSID);
                       // Ad-hoc is recognised for the exact name "Landenor Denki Inverter", or for
                       // any 25-character name that begins with "Landenor Denki".
                       if(NetworkSSID.equals("Landenor Denki Inverter") ||
                                                      ((SJSSID.equals("Landenor Denki") && NetworkSSID.length() == 25)))
                  {
                 // If the dialog is already showing, no second prompt is built, but false is still
                 // returned.
                 if(noInternetDialog == null || !noInternetDialog.isShowing())
                                         {
                                         AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
                                         TextView titleBox = new TextView(this);
                               TextView message = new TextView(this);
                               titleBox.setTypeface(null, Typeface.BOLD);
                                         titleBox.setGravity(Gravity.CENTER);
                               titleBox.setTextSize(20f);
                               titleBox.setPadding(20, 20, 20, 20);
                               titleBox.setText("Ad-Hoc Mode");
                             message.setGravity(Gravity.CENTER);
                             message.setTextSize(16f);
                             message.setPadding(20, 20, 20, 20);
                             message.setText("You are directly connected with\n" +
                                                                        "Air Conditioner");
                                          msgBox.setCustomTitle(titleBox);
                               msgBox.setView(message);
                               // Back presses and outside taps do not close it; the Proceed button
                               // is its only action.
                               msgBox.setCancelable(false);
                               msgBox.setNeutralButton("Proceed to Ad-Hoc Mode",
                                                 new DialogInterface.OnClickListener()
                          {
                         public void onClick(DialogInterface dialog, int which)
                                                 {
                                 // Sets the global ad-hoc flag before opening the success screen,
                                 // and onRestart then finishes this activity because of it.
                                 AppState.adHoc = true;
                                 openSuccessScreen();
                                                }
                               });
                               // Any exception from creating or showing the dialog is ignored, and
                               // false is still returned.
                               try
                        {
                        noInternetDialog = msgBox.create();
                             noInternetDialog.show();
                       }
                      catch(Exception e)
                                 {
                                 }
                                     }
                                         return false;
                        }
                      }
        else
        {
            Log.e("hasConnection", "NetworkSSID not connect.");
            // The same variable is reused for the mobile network. If that is not connected,
            // getActiveNetworkInfo covers other transports before returning false.
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(!(mWifi !=  null && mWifi.isConnected())){
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if(!(networkInfo != null && networkInfo.isConnected())){
                    AppState.adHoc = false;
                    return false;
                }
            }
        }
        // Reached for an ordinary Wi-Fi network or a connected mobile or active network, and
        // clears any earlier ad-hoc flag.
        AppState.adHoc = false;
        return true;
    }

    /**
     * Auto-login using the Facebook session. After the network check it opens a progress dialog
     * and builds a LoginPrefs with a Facebook listener. On success it dismisses the dialog and
     * passes the current AccessToken's token to loginWithFacebookToken, which opens a new dialog
     * for the server call. A listener failure logs the Facebook session out.
     */
    private void autoLoginWithFacebook() {
        if (checkNetworkConnection()) {
            progressDialog = ProgressDialog.show(this, null,
                    "Please wait...", true);
            new LoginPrefs(getApplicationContext(), new LoginPrefs.FbLoginListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The token is read from the SDK's current AccessToken at this point,
                            // not from a saved copy.
                            AccessToken curAccessToken = AccessToken.getCurrentAccessToken();
                            Log.d("Login with Fb", "Login Success");
                            loginWithFacebookToken(curAccessToken.getToken());
                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            LoginManager.getInstance().logOut();
                            Log.d("Login with Fb", "Login Failed");
                        }
                    });
                }
            });
        } else {
            if (noInternetDialog == null || !noInternetDialog.isShowing()) {
                AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
                msgBox.setMessage(R.string.text_first_login_no_internet);
                msgBox.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                noInternetDialog = msgBox.create();
                noInternetDialog.show();
            }
        }   
    }

    /**
     * Order here: the Facebook SDK and CallbackManager are set up before setContentView inflates
     * the LoginButton. The GEO_LOGIN extra is read before the services are bound, because the unit
     * connection's auto-login check reads geoLogin. loginApi and the views exist before any
     * listener can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
          setContentView(R.layout.core_2019_access_login_first_state);
        AppState.state.values.entrySet();
        // Clears the shared AppState values map each time this screen is created.
        AppState.state.values.clear();
          final Bundle bundle = getIntent().getExtras();
         if (bundle != null)   {
                                 // getString returns null if the bundle lacks GEO_LOGIN, which is
                                 // why the connection callback tests geoLogin for null.
                                 geoLogin = bundle.getString("GEO_LOGIN");
                                  Log.i(logTag, "bundle = " + geoLogin);
               }
         else                {
                                  geoLogin = "";
                                 Log.i(logTag, "bundle = Null");
                                }
        // getToken can return null before Firebase has issued a token, and AppState.settings then
        // receives an empty string below.
        fcmToken = FirebaseInstanceId.getInstance().getToken();

        Log.i("FIRE_BASE", "Token = " + fcmToken);
        initEnvironment();


        if(fcmToken != null)
                AppState.settings.fcmToken = new String(fcmToken);
        else
                AppState.settings.fcmToken = new String("");

        loginApi = new ApiClient();
        //init views
        facebookLoginButton = (LoginButton) findViewById(R.id.btnLoginWithFacebook);
        versionText = (TextView) findViewById(R.id.txtVersion);
        enterLoginButton = (Button) findViewById(R.id.btnEnterLogin);
        createAccountButton = (Button) findViewById(R.id.btnCreateAccount);
        forgotPassButton = (Button) findViewById(R.id.btnForgetPass);
        switchAdHocButton = (Button) findViewById(R.id.btnSwitch2AdHoc);
        emailField = (EditText) findViewById(R.id.editTxtEmail);
        passwordField = (EditText) findViewById(R.id.editTxtPassword);

        // From API 10 on, the thread policy is replaced with one that permits all operations, so
        // StrictMode flags no disk or network work on this thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Requests the email and public_profile read permissions. A successful Facebook login
        // hands its token straight to loginWithFacebookToken, while cancel and error are only
        // logged.
        facebookLoginButton.setReadPermissions("email", "public_profile");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e(logTag, "Face Login onSuccess ");
                final String fbToken = loginResult.getAccessToken()
                        .getToken();
                loginWithFacebookToken(fbToken);
            }

            @Override
            public void onCancel() {
                Log.e(logTag, "Face Login Failed onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(logTag, "Face Login Failed " + e.toString());
            }
        });
        // Login button: after the network check, LoginPrefs checks the typed email and password,
        // and on success loginWithCredentials sends the trimmed values and reuses the dialog
        // opened here.
        enterLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNetworkConnection()) {
                    progressDialog = ProgressDialog.show(Core2019AccessLoginFirstState.this, null,
                            "Please wait...", true);
                          new LoginPrefs(getApplicationContext(), emailField.getText().toString(), passwordField.getText().toString(), new LoginPrefs.EmailLoginCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Login with E-mail", "Login Success");
                        loginWithCredentials(
                                emailField.getText().toString().trim(),
                                passwordField.getText().toString().trim());
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d("Login with E-mail", "Login Failed");
                        AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                        msgBox.setTitle("Login failed.");
                        msgBox.setMessage("Please login again.");
                        msgBox.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        msgBox.create();
                        msgBox.show();
                    }
                });
            }
        });
                } else {
                    if (noInternetDialog == null || !noInternetDialog.isShowing()) {
                        AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                        msgBox.setMessage(R.string.text_first_login_no_internet);
                    msgBox.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    noInternetDialog = msgBox.create();
                    noInternetDialog.show();
                    }
                }
            }
        });
        createAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openSignUp("false");
            }
        });
        forgotPassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openForgotPassword();
            }
        });
        switchAdHocButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiSettings();
            }
        });
        // The startup check runs after the listeners are attached. When the phone is on the air
        // conditioner's network it raises the ad-hoc prompt, and the noInternetDialog test then
        // suppresses the no-internet message.
        if (!checkNetworkConnection()) {
            if (noInternetDialog == null || !noInternetDialog.isShowing()) {
                AlertDialog.Builder msgBox = new AlertDialog.Builder(Core2019AccessLoginFirstState.this);
                msgBox.setMessage(R.string.text_first_login_no_internet);
                msgBox.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                noInternetDialog = msgBox.create();
                noInternetDialog.show();
            }
        }


              showVersionName();
                          // The unit client is bound first. Its connection callback runs later on
                          // the main thread and performs auto-login, so the login decision happens
                          // only after onCreate returns.
                          bindService(new Intent(this, UnitAirClient.class), unitServiceConnection, Context.BIND_AUTO_CREATE);
                          bindService(new Intent(this, MQTTservice.class), mqttServiceConnection, Context.BIND_AUTO_CREATE);
                          // UnitAirServer is started rather than bound, so the unbinding in
                          // onDestroy does not stop it.
                          startService(new Intent(this, UnitAirServer.class));

                       UnitAirClient.setAirInfoWithPeriod(null, 60);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy()
     {
        super.onDestroy();

        // Both connections were registered by bindService in onCreate, so they are unbound even
        // if the service has not connected yet.
        unbindService(unitServiceConnection);
        serviceBound = false;
        unbindService(mqttServiceConnection);
        mqttBound = false;
    }

    public class    StateHolder
                        {
                        }

    /**
     * Runs when the user returns from a screen this activity started. With a saved session or
     * ad-hoc mode set, the screen closes. Otherwise recreate rebuilds it through onDestroy and
     * onCreate, which unbinds and rebinds the services and can trigger auto-login again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        LoginPrefs accountManager = new LoginPrefs(getApplicationContext());
        if(accountManager.isLoggedIn() || AppState.adHoc)
        {
            finish();
        }
        else 
        {
           recreate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
