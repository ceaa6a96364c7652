/*
 * Login screen offering Facebook login, email and password login, sign-up, password reset and a
 * shortcut to the Wi-Fi picker for joining the unit's hotspot. onCreate binds UnitAirClient and
 * MQTTservice and starts UnitAirServer. When the unit service connects, the activity tries an
 * automatic login from credentials or a Facebook token kept in LoginPrefs. Every login path first
 * calls hasConnection, which also detects the air conditioner's own hotspot and offers ad-hoc mode
 * instead. A successful login, or choosing ad-hoc mode, opens AccessLoginSuccess. When the user
 * comes back to this screen, onRestart finishes it if logged in or in ad-hoc mode, and otherwise
 * rebuilds it.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.landenor.AirSystem.MQTTservice;
import app.landenor.AirSystem.UnitAirServer;
import app.landenor.AirSystem.UnitAirClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;

@SuppressLint("NewApi")
public class AccessLoginFirstState extends Activity
{
    public class StateHolder
    {
    }

    private String logTag = "AccessLoginFirstState";
    StateHolder stateHolder = new StateHolder();

    private LoginButton facebookLoginButton;
    private Button enterLoginButton;
    private Button createAccountButton;
    private Button forgetPassButton;
    private Button switchAdHocButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private CallbackManager callbackManager;
    private ProgressDialog progressDialog;
    AlertDialog networkDialog;
    /**
     * Filled from the GEO_LOGIN extra in onCreate. The value "Active" makes the unit-service
     * connection attempt an automatic login even without a saved login state. It can be null when
     * extras exist without that key, which the check in onServiceConnected allows for.
     */
    private String geoLoginValue = "";

    /**
     * Set true in the matching onServiceConnected and false on disconnect. onDestroy unbinds a
     * connection only while its flag is true, then clears the flag.
     */
    boolean unitBound = false;
    boolean mqttBound = false;
    /**
     * Static, so other classes can reach the bound services through this class. This class assigns
     * them when a service connects and never resets them.
     */
    public static UnitAirClient unitAirClient;
    public static MQTTservice mqttService;

    /**
     * Auto-login runs here, after binding completes, rather than in onCreate. The worker is
     * started first. Then an attempt is made if the user is logged in, geofencing is enabled, or
     * geoLoginValue is "Active". A Facebook token that has not expired takes priority; otherwise a
     * saved user and password are used when both are present. For example, with geoLoginValue
     * "Active", an expired token and no saved user, neither login runs and the code falls through
     * to the manual-login log.
     */
    private ServiceConnection unitServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            UnitAirClient.UnitAirBinder binder = (UnitAirClient.UnitAirBinder) iBinder;
            unitAirClient = binder.getService();
            unitAirClient.startWorker();
            unitBound = true;
            Log.d("mService : ", "ServiceConnected");
            LoginPrefs loginPrefs = new LoginPrefs(getApplicationContext());
            if(loginPrefs.isLoggedIn() || loginPrefs.isGeofenceEnabled() || (geoLoginValue != null && geoLoginValue.equals("Active")))
            {
                Log.e(logTag, "AutoLogin");
                if (loginPrefs.isFbTokenExpired() == false)
                {
                    loginWithFacebook();
                    return;
                }
                if(loginPrefs.getSavedUser() != null && loginPrefs.getSavedArg0() != null)
                {
                    loginWithEmail(loginPrefs.getSavedUser(), loginPrefs.getSavedArg0());
                    return;
                }
            }
            Log.e(logTag, "Manual Login");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            unitBound = false;
        }
    };

    /**
     * Only records the service instance and the bound flag; no login or worker start depends on
     * this connection.
     */
    private ServiceConnection mqttServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            MQTTservice.MQTTBinder binder = (MQTTservice.MQTTBinder) iBinder;
            mqttService = binder.getService();
            mqttBound = true;
            Log.d("mqttClientService : ", "ServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mqttBound = false;
        }
    };

    private void openSuccessScreen()
    {
        startActivity(new Intent(getApplicationContext(), AccessLoginSuccess.class));
    }

    /**
     * Passes the credentials and a callback to the LoginPrefs constructor, and the outcome arrives
     * through that callback. Both callbacks post to the UI thread before touching dialogs. They
     * read the progressDialog field, so they dismiss whichever progress dialog is current at that
     * moment. When hasConnection is false, no login is attempted.
     */
    private void loginWithEmail(String email, String password)
    {
        if(hasConnection())
        {
            progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);

            LoginPrefs sfl = new LoginPrefs(getApplicationContext(),email,password,new LoginPrefs.EmailLoginCallback()
            {
                @Override
                public void onSuccess()
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            Log.d("Login with E-mail", "Login Success");
                            openSuccessScreen();
                        }
                    });
                }

                @Override
                public void onFailure()
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            Log.d("Login with E-mail", "Login Failed");
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                            builder.setTitle("Login failed.");
                            builder.setMessage("Please login again.");
                            builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });
                            builder.create();
                            builder.show();
                        }
                    });

                }
            });
        }
        else
        {
            // When hasConnection returned false because the hotspot was detected, networkDialog is
            // the ad-hoc dialog still showing, so this check keeps the no-internet dialog from
            // stacking on top of it. The retry button's listener is empty, so it only closes the
            // dialog.
            if(networkDialog == null || !networkDialog.isShowing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                builder.setMessage(R.string.text_first_login_no_internet);
                builder.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                networkDialog = builder.create();
                networkDialog.show();
            }
        }
    }

    private void openForgotPassScreen()
    {
        startActivity(new Intent(getApplicationContext(), AccessForgotPassEnterMail.class));
    }

    /**
     * Opens the system Wi-Fi network picker.
     */
    private void openWifiSettings()
    {
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(intent);
    }

    /**
     * Returns true when online through Wi-Fi, mobile data or any other active network. Returns
     * false and shows the ad-hoc dialog when the Wi-Fi is the air conditioner's own hotspot.
     * Returns false when nothing is connected. Every path except the hotspot one sets
     * AppState.adHoc to false; the hotspot path leaves that to the dialog's Proceed button.
     */
    private boolean hasConnection()
    {
        // Wi-Fi connectivity is judged from the TYPE_WIFI NetworkInfo; the WifiInfo is used only
        // to read the network name.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        NetworkInfo wifiInfoNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(wifiInfoNet != null && wifiInfoNet.isConnected())
        {
            String networkSSID = null;
            String SJSSID = null;
            // The SSID comes wrapped in quotes. For example, "Home" in quotes becomes Home after
            // the quotes are cut and the result is trimmed. A value of two characters or fewer is
            // treated as having no name.
            if (wifiInfo != null && wifiInfo.getSSID() != null)
            {
                networkSSID = wifiInfo.getSSID();
                if(networkSSID != null)
                if (networkSSID.length() > 2)
                {
                    // Strip the surrounding quotes of the SSID
                    networkSSID = networkSSID.substring(1, networkSSID.length() - 1);
                    networkSSID = networkSSID.trim();
                }
                else
                    networkSSID = null;
            }

            Log.e("hasConnection","NetworkSSID = " + networkSSID);

            // SJSSID is at most the first 14 characters of the name. Shorter names are used whole;
            // longer ones are cut from the raw quoted SSID, starting after the opening quote. E.g.
            // "Landenor Denki 0123456789ABC" (25 chars) gives "Landenor Denki".
            if(networkSSID != null)
            {
                if(networkSSID.length() < 15)
                    SJSSID = new String(networkSSID);
                else
                    SJSSID = new String(wifiInfo.getSSID().substring(1, 15));
            }
            else
                networkSSID = SJSSID =  "Landenor";

            // When the name could not be read, both strings are "Landenor". That matches neither
            // hotspot test below, so a connected Wi-Fi with an unknown name counts as online.
            Log.e("hasConnection","SJSSID = " + SJSSID);

            // Connected directly to the air conditioner's own hotspot
            if(networkSSID.equals("Landenor Denki Inverter") ||
                    (SJSSID.equals("Landenor Denki") && networkSSID.length() == 25))
            {
                // The hotspot is recognised by the exact name "Landenor Denki Inverter", or by the
                // first 14 characters "Landenor Denki" together with a 25-character name. The
                // dialog is built only when no network dialog is already showing, and it is not
                // cancelable. Proceed sets AppState.adHoc to true and opens the success screen.
                if(networkDialog == null || !networkDialog.isShowing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                    TextView descView = new TextView(AccessLoginFirstState.this);
                    TextView titleView = new TextView(AccessLoginFirstState.this);

                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextSize(20);
                    titleView.setPadding(20, 20, 20, 20);
                    titleView.setText("Ad-Hoc Mode");

                    descView.setGravity(Gravity.CENTER);
                    descView.setTextSize(16);
                    descView.setPadding(20, 20, 20, 20);
                    descView.setText("You are directly connected with\nAir Conditioner");

                    builder.setCustomTitle(titleView);
                    builder.setView(descView);
                    builder.setCancelable(false);
                    builder.setNeutralButton("Proceed to Ad-Hoc Mode", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            AppState.adHoc = true;
                            openSuccessScreen();
                        }
                    });

                    // Any exception from creating or showing the dialog is caught and ignored, and
                    // the method still returns false.
                    try
                    {
                        networkDialog = builder.create();
                        networkDialog.show();
                    }
                    catch (Exception e)
                    {

                    }
                }

                return false;
            }
        }
        else
        {
            // With Wi-Fi down, a connected mobile network falls through to the final true.
            // Otherwise, any other connected active network also counts, and having none returns
            // false.
            Log.e("hasConnection", "NetworkSSID not connect.");
            NetworkInfo mobileInfoNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(mobileInfoNet != null && mobileInfoNet.isConnected())
            {

            }
            else
            {
                NetworkInfo activeInfoNet = connectivityManager.getActiveNetworkInfo();
                if(activeInfoNet == null || !activeInfoNet.isConnected())
                {
                    AppState.adHoc = false;
                    return false;
                }

            }
        }

        // Reached for a normal Wi-Fi network, connected mobile data, or another connected active
        // network.
        AppState.adHoc = false;
        return true;
    }

    /**
     * Builds LoginPrefs with a Facebook listener. On failure it logs out of the Facebook session
     * through LoginManager and shows no dialog. These callbacks dismiss the progress dialog and
     * open screens without posting to the UI thread. With no connection it shows the same
     * no-internet dialog as the email path.
     */
    private void loginWithFacebook()
    {
        if(hasConnection())
        {
            progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);
            LoginPrefs sfl = new LoginPrefs(getApplicationContext(),new LoginPrefs.FbLoginListener()
            {
                @Override
                public void onSuccess()
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    Log.d("Login with Fb", "Login Success");
                    openSuccessScreen();
                }

                @Override
                public void onFailure()
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    LoginManager.getInstance().logOut();
                    Log.d("Login with Fb", "Login Failed");
                }
            });
        }
        else
        {
            if(networkDialog == null || !networkDialog.isShowing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                builder.setMessage(R.string.text_first_login_no_internet);
                builder.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                networkDialog = builder.create();
                networkDialog.show();
            }
        }
    }

    /**
     * Forwards every activity result to the Facebook CallbackManager, which is how the callback
     * registered on the login button in onCreate receives the login outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Initialised before setContentView inflates the layout that contains the Facebook
        // LoginButton. The CallbackManager created here is the one onActivityResult forwards to.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.access_login_first_state);

        // AppState.state.values is emptied each time this screen is created.
        AppState.state.values.entrySet();
        AppState.state.values.clear();

        // A missing bundle leaves geoLoginValue empty, which does not trigger auto-login.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            geoLoginValue = bundle.getString("GEO_LOGIN");
            Log.i(logTag, "bundle = " + geoLoginValue);
        }
        else
        {
            geoLoginValue = "";
            Log.i(logTag, "bundle = Null");
        }

        // The Firebase token is fetched only to log whether one exists.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("FIRE_BASE", token != null ? "Token received" : "Token = null");

        facebookLoginButton = (LoginButton)findViewById(R.id.btnLoginWithFacebook);
        enterLoginButton = (Button)findViewById(R.id.btnEnterLogin);
        createAccountButton = (Button)findViewById(R.id.btnCreateAccount);
        forgetPassButton = (Button)findViewById(R.id.btnForgetPass);
        switchAdHocButton = (Button)findViewById(R.id.btnSwitch2AdHoc);
        emailEditText = (EditText)findViewById(R.id.editTxtEmail);
        passwordEditText = (EditText)findViewById(R.id.editTxtPassword);

        // Replaces the thread policy with one that permits everything, so StrictMode no longer
        // flags disk or network work done on the main thread of this process.
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Requests the email permission. After Facebook reports a token, LoginPrefs performs the
        // app login. Cancel and error are ignored, so the screen simply stays as it is.
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Log.i("LoginActivity", "token received");

                progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);
                LoginPrefs sfl = new LoginPrefs(getApplicationContext(),new LoginPrefs.FbLoginListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        Log.d("Login with Fb", "Login Success");
                        openSuccessScreen();
                    }

                    @Override
                    public void onFailure()
                    {
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        LoginManager.getInstance().logOut();
                        Log.d("Login with Fb", "Login Failed");
                    }
                });
            }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(FacebookException Error)
            {

            }
        });

        // Same flow as loginWithEmail, but it reads the two fields as typed, without trimming.
        enterLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(hasConnection())
                {
                    progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);

                    LoginPrefs sfl = new LoginPrefs(getApplicationContext(),emailEditText.getText().toString(),passwordEditText.getText().toString(),new LoginPrefs.EmailLoginCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    Log.d("Login with E-mail", "Login Success");
                                    openSuccessScreen();
                                }
                            });
                        }

                        @Override
                        public void onFailure()
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if(progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    Log.d("Login with E-mail", "Login Failed");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                                    builder.setTitle("Login failed.");
                                    builder.setMessage("Please login again.");
                                    builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                        }
                                    });
                                    builder.create();
                                    builder.show();
                                }
                            });

                        }
                    });
                }
                else
                {
                    if(networkDialog == null || !networkDialog.isShowing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                        builder.setMessage(R.string.text_first_login_no_internet);
                        builder.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        networkDialog = builder.create();
                        networkDialog.show();
                    }
                }
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent nextScreen;
                // Sign-up is opened with OLD_CUS set to the string "false".
                nextScreen = new Intent(getApplicationContext(), Core2019AccessSignUpAccount.class);
                nextScreen.putExtra("OLD_CUS", "false");
                startActivity(nextScreen);
            }
        });

        forgetPassButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openForgotPassScreen();
            }
        });

        switchAdHocButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openWifiSettings();
            }
        });

        // Checked once at startup. This call also raises the ad-hoc dialog when the phone is on
        // the unit's hotspot; otherwise it shows the no-internet dialog unless one is already
        // showing.
        if(!hasConnection())
        {
            if(networkDialog == null || !networkDialog.isShowing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AccessLoginFirstState.this);
                builder.setMessage(R.string.text_first_login_no_internet);
                builder.setNeutralButton(getString(R.string.text_retry), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                networkDialog = builder.create();
                networkDialog.show();
            }
        }

        // BIND_AUTO_CREATE creates the services if they are not running. Automatic login waits for
        // the unit connection callback, so it runs after onCreate returns. UnitAirServer is
        // started rather than bound, so this activity never stops it.
        Intent intent = new Intent(this, UnitAirClient.class);
        bindService(intent, unitServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, MQTTservice.class), mqttServiceConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, UnitAirServer.class));

        UnitAirClient.setAirInfoWithPeriod(null, 60);
    }

    /**
     * Unbinds only the connections whose flags show they are connected, and clears the flags.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (unitBound)
        {
            unbindService(unitServiceConnection);
            unitBound = false;
        }
        if (mqttBound)
        {
            unbindService(mqttServiceConnection);
            mqttBound = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * On return to this screen, a logged-in user or ad-hoc mode ends it. Otherwise recreate() runs
     * onCreate again, which clears AppState, rechecks the connection and binds the services again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        LoginPrefs sfl = new LoginPrefs(getApplicationContext());

        if (sfl.isLoggedIn() == true || AppState.adHoc == true)
        {
            finish();
        }
        else
        {
            recreate();
        }
    }

    /**
     * Dismisses any progress dialog left open when the activity stops; the login callbacks only
     * dismiss it if it is still showing.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
}
