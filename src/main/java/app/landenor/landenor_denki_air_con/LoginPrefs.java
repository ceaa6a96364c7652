/*
 * Runs the app's account operations against a remote server: Facebook, email and password logins,
 * adding and deleting air conditioners, daily and monthly energy history, and setting a custom
 * function on one unit. It also has small SharedPreferences helpers for login state and country
 * code. Every constructor except the plain Context one stores a callback and starts work on
 * background threads. That work posts form parameters with HttpClient to AppState.baseUrls (picked
 * by the saved country code) plus an operation path, and parses the JSON status, code, message and
 * data fields. Results go into the shared AppState.systemInfo (user fields, sessions keyed by
 * serial, the energy catalog) before the callback fires on the worker thread. Facebook login uses
 * two threads: a Graph API request fills fbUser and sets fbParamsReady, while FbLoginLoopTask
 * waits on that flag, logs in, and on a 500 result signs up and retries once.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.HttpClient;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is set up for one operation by the constructor chosen, and only the callback field
 * for that operation is assigned.
 */
public class LoginPrefs {
    /**
     * Holds the Facebook profile fields that FbProfileTask fills from the Graph response, plus the
     * current access token string. loginWithFb and requestFbProfile send these fields to the
     * server.
     */
    public class FbUserInfo {
        public String name;
        public String fbId;
        public String email;
        public String token;
    }
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;
    // параметры  Facebook
    FbUserInfo fbUser = new FbUserInfo();
    /**
     * Each callback field is set by exactly one constructor and is used only by the matching
     * worker method. The others stay null, so an instance can only report the operation it was
     * built for.
     */
    private EmailLoginCallback emailLoginCallback ;
    private PasswordLoginCallback passwordLoginCallback ;
    private AddAirCallback addAirCallback ;
    private DeleteAirCallback deleteAirCallback ;
    private ProcessListener stateListener ;
    private DailyEnergyCallback dailyEnergyCallback ;
    private MonthlyEnergyCallback monthlyEnergyCallback ;
    private CustomFunctionCallback customFunctionCallback ;
    private FbLoginListener authListener ;
    // контекст
    Context context;
    /**
     * Ends the outer loop in FbLoginLoopTask. notifyFbLoginResult sets it to true after the
     * listener has been told the result.
     */
    private boolean processSuccess;
    /**
     * Volatile because it is written by the FbProfileTask thread and polled by the FbLoginLoopTask
     * thread. It is false only between startFbLogin and onFbParamsReady.
     */
    private volatile boolean fbParamsReady;

    /**
     * Stores the context for the preference helpers and starts no network work. Use this
     * constructor when only the SharedPreferences methods or the parse methods are needed.
     */
    public LoginPrefs(Context context) {
        processSuccess = false;
        fbParamsReady = true ;

        this.context = context;

        authListener = null;
        emailLoginCallback = null;
        passwordLoginCallback = null;
        addAirCallback = null;
        deleteAirCallback = null;
        stateListener = null;
    }

    /**
     * Starts Facebook login at once. The current AccessToken is read inside startFbLogin, so the
     * SDK should already hold a logged-in token when this is built.
     */
    public LoginPrefs(Context context, FbLoginListener _authListener) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        authListener = _authListener;
        startFbLogin();
    }

    /**
     * The email, password, add-air and custom-function constructors share the same parameter shape
     * and differ only in callback type. A bare null callback therefore will not compile without a
     * cast, and the callback type decides which request is sent.
     */
    public LoginPrefs(Context _context, String email, String password, EmailLoginCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        context = _context;
        emailLoginCallback = callback;
        startEmailLogin(email, password);
    }

    /**
     * Sends email and password to the account path, not the login path. Success is reported for
     * result 200 or 300 from parseSignUpResponse.
     */
    public LoginPrefs(Context context, String email, String password, PasswordLoginCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        passwordLoginCallback = callback;

        startPasswordLogin(email, password);
    }

    /**
     * arg0 is sent as air_name and arg1 as air_serial. The request also uses the email and token
     * already held in AppState.systemInfo, so a login must have filled them first.
     */
    public LoginPrefs(Context context, String arg0, String arg1, AddAirCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        addAirCallback = callback;

        startAddAir(arg0, arg1);
    }

    /**
     * arg0 is the serial of the unit to remove, both on the server and from the local sessions
     * map.
     */
    public LoginPrefs(Context context, String arg0, DeleteAirCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        deleteAirCallback = callback;

        startDeleteAir(arg0);
    }

    /**
     * Same shape as the monthly and delete constructors; the callback type alone picks the daily
     * 30-day history request for serial arg0.
     */
    public LoginPrefs(Context context, String arg0, DailyEnergyCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        dailyEnergyCallback = callback;

        startDailyEnergy(arg0);
    }

    /**
     * Fetches twelve months of energy history for serial arg0 into the catalog's secondary
     * entries.
     */
    public LoginPrefs(Context context, String arg0, MonthlyEnergyCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        monthlyEnergyCallback = callback;

        startMonthlyEnergy(arg0);
    }

    /**
     * serial names the unit. function may be null or empty, in which case no cus_function
     * parameter is sent.
     */
    public LoginPrefs(Context context, String serial, String function, CustomFunctionCallback callback) {
        processSuccess = false;
        fbParamsReady = true ;

        this .context = context;
        customFunctionCallback = callback;

        startCustomFunction(serial, function);
    }

    /**
     * Called on the FbLoginLoopTask thread, so a listener that touches views must move the work to
     * the main thread itself.
     */
    public interface FbLoginListener {
        void onSuccess() ;
        void onFailure() ;
    }

    public interface EmailLoginCallback {
        void onSuccess() ;
        void onFailure() ;
    }

    public interface PasswordLoginCallback {
        void onSuccess() ;
        void onFailure() ;
    }

    /**
     * onError receives either the server message (status 400) or the whole raw response text when
     * it could not be parsed as JSON.
     */
    public interface AddAirCallback {
        void onSuccess() ;
        void onError(String session) ;
    }

    public interface DeleteAirCallback {
        void onSuccess() ;
        void onError(String session) ;
    }

    public interface ProcessListener {
    }

    public interface DailyEnergyCallback {
        void onSuccess() ;
        void onError(String session) ;
    }

    public interface MonthlyEnergyCallback {
        void onSuccess() ;
        void onError(String session) ;
    }

    /**
     * onSuccess receives the cus_function value the server returned, which has already been stored
     * on the matching session.
     */
    public interface CustomFunctionCallback {
        void onSuccess(String session) ;
        void onError(String session) ;
    }

    /**
     * The order matters: fbParamsReady is cleared before the async Graph request is sent and
     * before the loop thread starts, so the loop waits for the profile instead of logging in with
     * empty fbUser fields.
     */
    private void startFbLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        processSuccess = false;
        fbParamsReady = false ;
        fetchFbProfile(accessToken);

        // The loop runs on its own thread because it blocks on fbParamsReady and then makes
        // blocking HTTP calls.
        FbLoginLoopTask mThreadProcess = new FbLoginLoopTask();
        new Thread(mThreadProcess).start();

    }

    /**
     * Each start method runs its blocking HTTP work on a new Thread per call. No executor or
     * cancellation is involved, and the callback fires from that thread.
     */
    private void startEmailLogin(String email, String password) {
        EmailLoginTask mThreadProcess = new EmailLoginTask(email, password);
        new Thread(mThreadProcess).start();
    }

    private void startPasswordLogin(String email, String password) {
        PasswordLoginTask mThreadProcess = new PasswordLoginTask(email, password);
        new Thread(mThreadProcess).start();
    }

    private void startAddAir(String arg0, String arg1) {


        AddAirTask mThreadProcess = new AddAirTask(arg0, arg1);
        new Thread(mThreadProcess).start();
    }

    private void startDeleteAir(String airSerial) {
        DeleteAirTask mThreadProcess = new DeleteAirTask(airSerial);
        new Thread(mThreadProcess).start();
    }

    private void startDailyEnergy(String airSerial) {
        DailyEnergyTask mThreadProcess = new DailyEnergyTask(airSerial);
        new Thread(mThreadProcess).start();
    }

    private void startMonthlyEnergy(String airSerial) {
        MonthlyEnergyTask mThreadProcess = new MonthlyEnergyTask(airSerial);
        new Thread(mThreadProcess).start();
    }

    private void startCustomFunction(String serial, String function) {

        CustomFunctionTask mThreadProcess = new CustomFunctionTask(serial, function);
        new Thread(mThreadProcess).start();
    }

    /**
     * Waits for the Facebook profile, then logs in. On a 500 result it registers the account and
     * tries the login once more. The outer while ends after a single pass, because
     * notifyFbLoginResult sets processSuccess to true.
     */
    private class FbLoginLoopTask implements Runnable {
        @Override
        public void run() {
            Log.e("mThreadProcess : ", "Run");
            Log.e("LoginWithFb", "isProcessSuccess = " + processSuccess);
            while (!processSuccess) {
                Log.e("LoginWithFb", "isGetFbParams = " + fbParamsReady);
                // Ожидание параметров Facebook
                while (!fbParamsReady) {
                    // Polls every 5 ms until onFbParamsReady runs. Interruptions are swallowed and
                    // the wait carries on.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException _e) {
                    }
                }
                Log.e("LoginWithFb", "isGetFbParams = " + fbParamsReady);
                // The code comes from parseLoginResponse: 200 means logged in; 500 means the
                // server reports no account while the Facebook token is still valid; 400 or 0
                // means failure.
                int state = loginWithFb();
                boolean result = false ;
                if (state == 200) {
                    Log.e("LoginWithFb", "State = " + "200");
                    result = true ;
                } else if (state != 500) {
                    Log.e("LoginWithFb", "State = " + "400");
                } else {
                    Log.e("LoginWithFb", "State = " + "500");
                    // Registers the Facebook user through the account path. Only 300 (a sign-up
                    // whose Facebook token is not expired) leads to a second login attempt; 200,
                    // 400 or 0 end as failure.
                    int state2 = requestFbProfile(fbUser);
                    if (state2 == 300) {
                        Log.e("SignUpWithFb", "State = " + "300");
                        if (loginWithFb() == 200) {
                            Log.e("LoginWithFb", "State_2 = " + "200");
                            result = true ;
                        }
                    } else {
                        Log.e("LoginWithFb", "State = " + state2);
                    }
                }
                // Reached on every path through the loop body, so the listener gets exactly one
                // onSuccess or onFailure per run.
                notifyFbLoginResult(result);
            }
        }
    }

    /**
     * Carries the login arguments to the worker thread. The password and add-air tasks below
     * follow the same pattern.
     */
    private class EmailLoginTask implements Runnable {
        String email;
        String password;

        public EmailLoginTask(String emailFb, String password) {
            this.email = emailFb;
            this.password = password;
        }

        @Override
        public void run() {
            loginWithEmail(email, password);
        }
    }

    private class PasswordLoginTask implements Runnable {
        String email;
        String password;

        public PasswordLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void run() {
            loginWithPassword(email, password);
        }
    }

    private class AddAirTask implements Runnable {
        String arg0;
        String arg1;

        public AddAirTask(String arg0, String arg1) {
            this.arg0 = arg0;
            this.arg1 = arg1;
        }

        @Override
        public void run() {
            addAirCondition(arg0, arg1);
        }
    }

    private class DeleteAirTask implements Runnable {
        String arg0;

        public DeleteAirTask(String arg0) {
            this.arg0 = arg0;
        }

        @Override
        public void run() {
            deleteAirCondition(arg0);
        }
    }

    private class DailyEnergyTask implements Runnable {
        String arg0;

        public DailyEnergyTask(String arg0) {
            this.arg0 = arg0;
        }

        @Override
        public void run() {
            fetchDailyEnergy(arg0);
        }
    }

    private class MonthlyEnergyTask implements Runnable {
        String arg0;

        public MonthlyEnergyTask(String arg0) {
            this .arg0 = arg0;
        }

        @Override
        public void run() {
            fetchMonthlyEnergy(arg0);
        }
    }

    private class CustomFunctionTask implements Runnable {
        String serial;
        String function;

        public CustomFunctionTask(String serial, String function) {
            this.serial = serial;
            this.function = function;
        }

        @Override
        public void run() {
            setCustomFunction(serial, function);
        }
    }

    /**
     * Requests id, name and email for the token's user. The completion callback hands the JSON to
     * a new FbProfileTask thread, which ends the wait in FbLoginLoopTask.
     */
    public void fetchFbProfile(AccessToken accessToken) {

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                Log.i("GetFbParams : ", response.toString());
                // Проверка параметров входа в Facebook
                FbProfileTask process = new FbProfileTask(jsonObject);
                // The Graph callback only starts a thread. The field copying and the flag change
                // happen in FbProfileTask.
                new Thread(process).start();
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Copies the Graph fields into fbUser. Exceptions are caught and the flag is still raised, so
     * a missing field leaves the remaining fbUser fields unset instead of blocking the waiting
     * loop.
     */
    private class FbProfileTask implements Runnable {
        JSONObject data;

        public FbProfileTask(JSONObject jsonObject) {
            data = jsonObject;
        }

        @Override
        public void run() {
            try {
                fbUser.fbId = data.getString("id");
                fbUser.name = data.getString("name");
                fbUser.email = data.getString("email");
                // The token is read again from the SDK rather than taken from the Graph response,
                // so it is whatever token is current when this thread runs.
                fbUser.token = AccessToken.getCurrentAccessToken().getToken();

                Log.i("LoginActivity", "fb_email=" + fbUser.email);
                Log.i("LoginActivity", "fb_id=" + fbUser.fbId);
                Log.i("LoginActivity", "fb_name=" + fbUser.name);
                Log.i("LoginActivity", "fb_token=***");
                onFbParamsReady();
            } catch (Exception e) {
                e.printStackTrace();
                // Raising the flag on failure too lets FbLoginLoopTask go on and report the
                // result, usually a failed login, instead of polling forever.
                onFbParamsReady();
            }
        }
    }

    /**
     * Only sets the volatile flag. Its one effect is to release the polling wait in
     * FbLoginLoopTask.
     */
    private void onFbParamsReady() {
        fbParamsReady = true ;
        Log.d("GetFbParams", "GetFbParams : Success");
    }

    /**
     * Marks the process finished before calling the listener. A null listener still ends the loop
     * but reports nothing.
     */
    private void notifyFbLoginResult(boolean result) {
        processSuccess = true;
        if (authListener != null) {
            if (result) {
                authListener.onSuccess();
            } else {
                authListener.onFailure();
            }
        }
    }

    /**
     * Writes all three values into the APP_LOGIN file in one synchronous commit.
     * parseLoginResponse passes email, server token and the value from systemInfo.password, and
     * passes three nulls to store null strings after a failed login.
     */
    public void saveUserSession(String arg0, String arg1, String arg2) {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SP_USER", arg0);
        editor.putString("SP_TOKEN", arg1);
        editor.putString("SP_ARG0", arg2);
        editor.commit();
    }

    /**
     * Stores an arbitrary key/value in APP_LOGIN. parseLoginResponse uses the user's email as the
     * key and the comma-terminated list of unit serials as the value.
     */
    public void savePref(String arg0, String arg1) {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(arg0, arg1);
        editor.commit();
    }

    /**
     * Returns null when no session has been saved or after saveUserSession(null, null, null).
     */
    public String getSavedUser() {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        return pref.getString("SP_USER", null);
    }

    public String getSavedArg0() {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        return pref.getString("SP_ARG0", null);
    }

    /**
     * Reads the SP_LOGIN flag written by saveLoginState. It defaults to false when the flag has
     * never been saved.
     */
    public boolean isLoggedIn() {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        return pref.getBoolean("SP_LOGIN", false);
    }

    /**
     * A missing token counts as expired. This result steers both the 500 branch in
     * parseLoginResponse and the 300-versus-200 choice in parseSignUpResponse.
     */
    public boolean isFbTokenExpired() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            return accessToken.isExpired();
        } else {
            return true ;
        }
    }

    public boolean isGeofenceEnabled() {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        return pref.getBoolean("SP_GEOFENCE", false);
    }

    public void saveLoginState(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SP_LOGIN", value);
        editor.commit();
    }

    public void saveLogoutState(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SP_LOGOUT", value);
        editor.commit();
    }

    public void saveGeofenceState(boolean value) {
        SharedPreferences pref = context.getSharedPreferences("APP_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SP_GEOFENCE", value);
        editor.commit();
    }

    /**
     * Kept in its own ACCESS_COUNTRY_CODE file, apart from APP_LOGIN. The value is used as an
     * index into AppState.baseUrls by every request method.
     */
    public void saveCountryCode(int countryCode) {
        SharedPreferences pref = context.getSharedPreferences("ACCESS_COUNTRY_CODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("CountryCode", countryCode);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is saved, which selects the first base URL.
     */
    public int getCountryCode() {
        SharedPreferences pref = context.getSharedPreferences("ACCESS_COUNTRY_CODE", Context.MODE_PRIVATE);
        return pref.getInt("CountryCode", 0);
    }

    /**
     * Posts email and password to the login path and maps the parsed code to the callback. Only
     * 200 counts as success; 400, 0 and 500 all call onFailure.
     */
    private void loginWithEmail(String emailFb, String password) {

        int country = getCountryCode();
        // Values above 2 fall back to index 0; for example a stored 5 uses baseUrls[0], while 2
        // uses baseUrls[2]. The same clamp is repeated in each request method.
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.loginPath;
        // Set before the request so that parseLoginResponse, on success, can store this password
        // through saveUserSession.
        AppState.systemInfo.password = password;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", emailFb);
        params.put("cus_password", password);

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response received");
        int result = parseLoginResponse(response);
        if (result == 200) {
            emailLoginCallback.onSuccess();
        } else {
            emailLoginCallback.onFailure();
        }
    }

    /**
     * Sends the Facebook email, id and token to the account path and returns the code from
     * parseSignUpResponse. That is 300 when the SDK token is still valid, 200 when it is expired,
     * 400 on a listed error code and 0 otherwise.
     */
    private int requestFbProfile(FbUserInfo userInfo) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.accountPath;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", userInfo.email);
        params.put("cus_fb_id", userInfo.fbId);
        params.put("cus_fb_token", userInfo.token);

        Log.i("SignUpFb", "fb_email=" + userInfo.email);
        Log.i("SignUpFb", "fb_id=" + userInfo.fbId);
        Log.i("SignUpFb", "fb_token=***");

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response received");
        int result = parseSignUpResponse(response);
        return result;
    }

    /**
     * Logs in with the Facebook fields instead of a password, using the same login path as
     * loginWithEmail. It returns the raw parseLoginResponse code for FbLoginLoopTask to act on.
     */
    private int loginWithFb() {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.loginPath;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", fbUser.email);
        params.put("cus_fb_id", fbUser.fbId);
        params.put("cus_fb_token", fbUser.token);

        Log.e("LoginWithFb", "Start");
        String response = HttpClient.post(endPoint, params);
        Log.i("Facebook Login : ", "response received");
        return parseLoginResponse(response);
    }

    /**
     * Posts to the account path and reads the reply with parseSignUpResponse, so server data is
     * copied into systemInfo but no preference is written here.
     */
    private void loginWithPassword(String email, String password) {

        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.accountPath;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", email);
        params.put("cus_password", password);

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);
        int result = parseSignUpResponse(response);
        Log.d("LoginActivity", "code=" + result);
        // 300 only means the Facebook SDK token happened to be valid, so both codes are treated as
        // success.
        if (result == 200 || result == 300) {
            passwordLoginCallback.onSuccess();
        } else {
            passwordLoginCallback.onFailure();
        }
    }

    /**
     * Registers a unit for the logged-in user, then merges the returned air_info list into
     * systemInfo.sessions. Units already present by serial are left as they are.
     */
    @SuppressLint("LongLogTag")
    private void addAirCondition(String arg0, String arg1) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.addAirPath;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_name", arg0);
        params.put("air_serial", arg1);

        Log.i("LoginActivity", "TAC_EMAIL=" + AppState.systemInfo.email);
        Log.i("LoginActivity", "TAC_TOKEN=***");
        Log.i("LoginActivity", "TAC_AIR_NAME=" + arg0);
        Log.i("LoginActivity", "TAC_AIR_SERIAL=" + arg1);
        Log.w("LoginActivity", "params=" + params.keySet());
        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            // The success case is chosen by code, but the error case by status. A reply with
            // neither ADD_AIR_SUCCESS nor status 400 calls no callback at all.
            if (code.equals("ADD_AIR_SUCCESS")) {
                String data = jsonObject.getString("data");
                JSONObject dataJson = new JSONObject(data);
                JSONArray jsonAirInfo = dataJson.optJSONArray("air_info");
                JSONObject airInfo;

                AirStatus airSession;

                // An empty air_info array skips the merge, but onSuccess is still called below.
                if (jsonAirInfo.length() > 0) {
                    String airConSerials = "";
                    for (int i = 0; i < jsonAirInfo.length(); i++) {
                        airInfo = jsonAirInfo.getJSONObject(i);

                        String serial = getJsonString(airInfo, "serial");

                        airSession = (AirStatus) AppState.systemInfo.sessions.get(serial);
                        // A new session is built only for serials not yet in sessions, so existing
                        // live state for a unit is not overwritten.
                        if (airSession == null) {
                            airSession = new AirStatus();
                            airSession.identity.ip = getJsonString(airInfo, "ip");
                            airSession.identity.name = getJsonString(airInfo, "name");
                            airSession.identity.serial = getJsonString(airInfo, "serial");
                            airSession.identity.ssid = getJsonString(airInfo, "ssid");
                            airSession.identity.latitude = new String(getJsonString(airInfo, "latitude"));
                            airSession.identity.longitude = new String(getJsonString(airInfo, "longitude"));
                            airSession.identity.indConf = new String(getJsonString(airInfo, "ind_conf"));
                            airSession.identity.version = new String(getJsonString(airInfo, "ver"));
                            // Units added here get iot "1" and state "Online" as fixed values,
                            // while parseLoginResponse takes both from the server reply.
                            airSession.identity.iot = new String("1");
                            airSession.identity.state = "Online";
                            airSession.serverMode = true ;
                            airSession.serverAccount = true ;
                            AppState.systemInfo.addStatus(airSession);
                        }
                        Log.d("Air Info",
                                "IP: " + airSession.identity.ip + "\n" +
                                        "Name: " + airSession.identity.name + "\n" +
                                        "Serial: " + airSession.identity.serial + "\n" +
                                        "SID: " + airSession.identity.ssid);
                        // airConSerials is built here but not stored, unlike the list in
                        // parseLoginResponse.
                        airConSerials += airSession.identity.serial + ",";
                    }
                }
                addAirCallback.onSuccess();
            } else if (status.equals("400")) { // сообщение об ошибке
                // The server message is passed on, while a JSON parse failure below passes the
                // whole response text.
                Log.d("AddAirCondition failed", message);
                addAirCallback.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            addAirCallback.onError(response);
        }
    }

    /**
     * Removes the unit on the server and, on AIR_DEL_SUCCESS, drops the local session with the
     * same serial if one exists. The data field must still parse as JSON, or the callback gets
     * onError.
     */
    @SuppressLint("LongLogTag")
    private void deleteAirCondition(String arg0) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.deleteAirPath;
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_serial", arg0);

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("AIR_DEL_SUCCESS")) {
                String data = jsonObject.getString("data");
                JSONObject dataJson = new JSONObject(data);
                dataJson.optJSONArray("air_info");

                AirStatus airSession;

                // A serial missing from sessions is not an error: the server deletion already
                // succeeded, so onSuccess still fires.
                airSession = (AirStatus) AppState.systemInfo.sessions.get(arg0);
                if (airSession != null) {
                    AppState.systemInfo.removeStatus(airSession);
                }


                deleteAirCallback.onSuccess();
            } else if (status.equals("400")) { // сообщение об ошибке
                Log.d("DeleteAirCondition failed", message);
                deleteAirCallback.onError(message);
            }
        } catch (JSONException e) {
            Log.w("JSONException", e.getMessage());
            deleteAirCallback.onError(response);
        }
    }

    /**
     * Fetches per-day energy for one unit and rebuilds catalog.primaryEntries with exactly 30
     * entries, today back to 29 days ago. Each entry is keyed "yyyy-MM-dd", with bill stored as
     * key and hour as value. Dates missing from the reply get "0.00" for both.
     */
    @SuppressLint("LongLogTag")
    private void fetchDailyEnergy(String arg0) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.dailyEnergyPath;

        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_serial", arg0);

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            // Catalog title, subtitle and footer are shared with the monthly fetch, so whichever
            // request finishes last sets them.
            if (code.equals("SUCCESS")) {
                // данные
                String data = getJsonString(jsonObject, "data");
                JSONObject dataJson = new JSONObject(data);

                String serial = getJsonString(dataJson, "serial");
                String unit = getJsonString(dataJson, "unit");
                String currency = getJsonString(dataJson, "currency");
                getJsonString(dataJson, "energy");
                // energy is itself a JSON object, sent as a string, whose keys are dates matching
                // the names built in the loop below.
                JSONObject energyJson = new JSONObject(getJsonString(dataJson, "energy"));
                Log.d("AirEnergy", "Energy =  " + energyJson);
                AppState.systemInfo.catalog.title = new String(serial) ;
                AppState.systemInfo.catalog.subtitle = new String(unit) ;
                AppState.systemInfo.catalog.footer = new String(currency) ;

                AppState.systemInfo.catalog.primaryEntries.entrySet();
                // Cleared before refilling so entries from an earlier unit or day do not remain.
                AppState.systemInfo.catalog.primaryEntries.clear() ;

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat_year = new SimpleDateFormat("yyyy");
                SimpleDateFormat simpleDateFormat_month = new SimpleDateFormat("MM");
                SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("dd");

                String dateTime = new String();
                // The device's current year, month and day are taken as numbers from the local
                // calendar. All 30 keys are counted back from them.
                int humanAge = Integer.parseInt(simpleDateFormat_year.format(calendar.getTime()));
                int humanGender = Integer.parseInt(simpleDateFormat_month.format(calendar.getTime()));
                int humanAgeZodiac = Integer.parseInt(simpleDateFormat_date.format(calendar.getTime()));

                int year;
                int month;
                int date;
                DecimalFormat calendarASP = new DecimalFormat("00");
                for (int dayNBR = 0; dayNBR < 30; dayNBR++) {
                    AirSystemInfo.KeyValue calendarKV = AppState.systemInfo.new KeyValue();

                    year = humanAge;
                    month = humanGender;
                    // Only today's month is used, so the walk back can cross at most one month
                    // boundary, which 30 days from any day allows.
                    date = humanAgeZodiac - dayNBR;
                    if (date <= 0) {// переход на предыдущий месяц
                        // When the offset passes day 1, the length of the previous month is added.
                        // For example, on 2024-03-02 with dayNBR 3, date is -1; month 3 takes the
                        // February branch, 2024 % 4 is 0, so date becomes 28.
                        if (humanGender == 1 || humanGender == 2 || humanGender == 4 || humanGender == 6 || humanGender == 8 || humanGender == 9 || humanGender == 11) {
                            date = date + 31;
                        } else if (humanGender == 5 || humanGender == 7 || humanGender == 10 || humanGender == 12) {// 30 day month
                            date = date + 30;
                        } else {// февраль
                            if (humanAge % 4 == 0) {// leap year
                                date = date + 29;
                            } else {
                                date = date + 28;
                            }
                        }

                        // January steps back to December of the previous year; any other month
                        // steps back one. In the example above this gives 2024-02-28.
                        if (humanGender == 1) {
                            year = year - 1;
                            month = 12;
                        } else {
                            month = month - 1;
                        }
                    }
                    // The "00" pattern pads months and days to two digits, such as 3 becoming
                    // "03". Years keep all four digits.
                    String syear = calendarASP.format(year);
                    String smonth = calendarASP.format(month);
                    String sdate = calendarASP.format(date);
                    String name = syear + "-" + smonth + "-" + sdate;
                    String dateName = new String(name);
                    Log.d("AirEnergy", "Date =  " + dateName);
                    // getJsonString returns "" for a missing date, and that case is replaced by a
                    // zero bill/hour object so that each of the 30 days still gets an entry.
                    JSONObject date_chart = new String(getJsonString(energyJson, dateName)).equals("") ? new JSONObject("{\"bill\":\"0.00\",\"hour\":\"0.00\"}") : new JSONObject(getJsonString(energyJson, dateName));

                    calendarKV.key =  new String(getJsonString(date_chart, "bill"));
                    calendarKV.value = new String(getJsonString(date_chart, "hour"));
                    // Keys are added from newest to oldest; the display order depends on the
                    // catalog's own map.
                    AppState.systemInfo.catalog.addPrimary(dateName,calendarKV) ;

                    Log.d("AirEnergy", "name: " + dateName + "\nbill: " + calendarKV.key + "\nhour: " + calendarKV.value);

                }


                dailyEnergyCallback.onSuccess();
            } else if (status.equals("400")) { // сообщение об ошибке
                dailyEnergyCallback.onError(message);
            }
        } catch (JSONException e) {
            Log.w("JSONException", e.getMessage());
            dailyEnergyCallback.onError(response);
        }
    }

    /**
     * Same request shape as fetchDailyEnergy but on the monthly path. It rebuilds
     * catalog.secondaryEntries with 12 entries keyed "yyyy-MM", from the current month back 11
     * months, filling missing months with zero values.
     */
    @SuppressLint("LongLogTag")
    private void fetchMonthlyEnergy(String arg0) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.monthlyEnergyPath;

        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_serial", arg0);

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");


            if (code.equals("SUCCESS")) {
                // данные
                String data = getJsonString(jsonObject, "data");
                JSONObject dataJson = new JSONObject(data);

                String serial = getJsonString(dataJson, "serial");
                String unit = getJsonString(dataJson, "unit");
                String currency = getJsonString(dataJson, "currency");
                getJsonString(dataJson, "energy");
                JSONObject energyJson = new JSONObject(getJsonString(dataJson, "energy"));
                Log.d("AirEnergy", "Energy =  " + energyJson);
                AppState.systemInfo.catalog.title = new String(serial) ;
                AppState.systemInfo.catalog.subtitle = new String(unit) ;
                AppState.systemInfo.catalog.footer = new String(currency) ;

                AppState.systemInfo.catalog.secondaryEntries.entrySet();
                // Only the secondary map is cleared, so the daily entries held in primaryEntries
                // are kept.
                AppState.systemInfo.catalog.secondaryEntries.clear() ;

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat_year = new SimpleDateFormat("yyyy");
                SimpleDateFormat simpleDateFormat_month = new SimpleDateFormat("MM");
                SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("dd");

                String dateTime = new String();
                int humanAge = Integer.parseInt(simpleDateFormat_year.format(calendar.getTime()));
                int humanGender = Integer.parseInt(simpleDateFormat_month.format(calendar.getTime()));
                int humanAgeZodiac = Integer.parseInt(simpleDateFormat_date.format(calendar.getTime()));

                int year;
                int month;
                DecimalFormat calendarASP = new DecimalFormat("00");
                for (int monthNBR = 0; monthNBR < 12; monthNBR++) {
                    AirSystemInfo.KeyValue calendarKV = AppState.systemInfo.new KeyValue();

                    year = humanAge;
                    // Month offsets up to 11 let the count pass January at most once, so one year
                    // step back is enough.
                    month = humanGender - monthNBR;

                    // For example, in month 3 with monthNBR 5, month is -2; adding 12 gives 10 in
                    // the previous year, so the key becomes "2023-10" when the current year is
                    // 2024.
                    if (month <= 0) {// месяц прошлого года
                        month = month + 12;
                        year = humanAge - 1;
                    }
                    String syear = calendarASP.format(year);
                    String smonth = calendarASP.format(month);
                    String name = syear + "-" + smonth;
                    String dateName = new String(name);
                    Log.d("AirEnergy", "Month =  " + dateName);
                    // As in the daily fetch, a month missing from the reply becomes bill "0.00"
                    // and hour "0.00".
                    JSONObject date_chart = new String(getJsonString(energyJson, dateName)).equals("") ? new JSONObject("{\"bill\":\"0.00\",\"hour\":\"0.00\"}") : new JSONObject(getJsonString(energyJson, dateName));

                    calendarKV.key =  new String(getJsonString(date_chart, "bill"));
                    calendarKV.value = new String(getJsonString(date_chart, "hour"));

                    AppState.systemInfo.catalog.addSecondary(dateName,calendarKV) ;

                    Log.d("AirEnergy", "name: " + dateName + "\nbill: " + calendarKV.key + "\nhour: " + calendarKV.value);

                }


                monthlyEnergyCallback.onSuccess();
            } else if (status.equals("400")) { // сообщение об ошибке
                monthlyEnergyCallback.onError(message);
            }
        } catch (JSONException e) {
            Log.w("JSONException", e.getMessage());
            monthlyEnergyCallback.onError(response);
        }
    }

    /**
     * Sets or reads a unit's custom function on the server, then stores the returned cus_function
     * on the local session with that serial.
     */
    @SuppressLint("LongLogTag")
    private void setCustomFunction(String serial, String function) {
        int country = getCountryCode();
        int countryCode = (country > 2) ? 0 : country;
        String endPoint = AppState.baseUrls[countryCode] +
                AppState.customFunctionPath;

        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_serial", serial);
        // Leaving out cus_function sends only the serial and credentials; the reply's cus_function
        // is still stored and reported either way.
        if (function != null && !function.equals("")) {
            params.put("cus_function", function);
        }

        String response = HttpClient.post(endPoint, params);
        Log.i("LoginActivity", "response=" + response);

        String code;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");


            if (code.equals("SUCCESS")) {
                // данные
                String data = getJsonString(jsonObject, "data");
                JSONObject dataJson = new JSONObject(data);

                getJsonString(dataJson, "air_serial");
                String customFunc = getJsonString(dataJson, "cus_function");
                AirStatus airSession;
                // Looks up the session by the serial given by the caller, not by the air_serial in
                // the reply.
                airSession = (AirStatus) AppState.systemInfo.sessions.get(serial);
                if (airSession != null) {
                    airSession.identity.functions = new String(customFunc);
                    customFunctionCallback.onSuccess(customFunc);
                } else {
                    // The server call succeeded, but with no local session there is nowhere to
                    // store the value, so it is reported as an error.
                    customFunctionCallback.onError("Missing serial.");
                }
            } else if (status.equals("400")) { // сообщение об ошибке
                customFunctionCallback.onError(message);
            }
        } catch (JSONException e) {
            Log.w("JSONException", e.getMessage());
            customFunctionCallback.onError(response);
        }
    }

    /**
     * Turns a login reply into a result code and updates state. On LOGIN_SUCCESS it copies user
     * data into systemInfo, saves the session and login flag, and rebuilds sessions, giving 200.
     * Otherwise it gives 400 (state cleared), 500 (not registered while the Facebook token is
     * valid) or 0 (any other reply or a JSON error).
     */
    public int parseLoginResponse(String response) {
        int resultCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");
            String airConSerials = null;

            // Only the code field decides success here; status is used only in the failure checks
            // below.
            if (code.equals("LOGIN_SUCCESS")) {
                // данные пользователя
                Log.e("LoginActivity", "Data received");
                String data = jsonObject.getString("data");
                JSONObject dataJson = new JSONObject(data);
                String userId = getJsonString(dataJson, "cus_id");
                String userEmail = getJsonString(dataJson, "cus_email");
                String userName = getJsonString(dataJson, "cus_name");
                String userLastName = getJsonString(dataJson, "cus_lastname");
                String userPhone = getJsonString(dataJson, "cus_telephone");
                String userToken = getJsonString(dataJson, "cus_token");
                String userFbToken = getJsonString(dataJson, "cus_fb_token");
                String userFbId = getJsonString(dataJson, "cus_fb_id");
                Log.e("LoginActivity", "Air Info = " + dataJson.getString("air_info"));
                JSONArray jsonAirInfo = dataJson.optJSONArray("air_info");
                JSONObject airInfo;

                AppState.systemInfo.userId = new String(userId);
                AppState.systemInfo.email = new String(userEmail);
                AppState.systemInfo.userName = new String(userName);
                AppState.systemInfo.lastName = new String(userLastName);
                AppState.systemInfo.telephone = new String(userPhone);
                AppState.systemInfo.token = new String(userToken);
                AppState.systemInfo.fbToken = new String(userFbToken);
                AppState.systemInfo.fbId = new String(userFbId);
                // systemInfo.password is not in the reply; it keeps the value set by
                // loginWithEmail, or whatever was there before for a Facebook login.
                saveUserSession(AppState.systemInfo.email, AppState.systemInfo.token, AppState.systemInfo.password);

                AirStatus airSession;

                // Sessions are cleared and rebuilt only when air_info has entries. With an empty
                // array the previous sessions stay and airConSerials stays null.
                if (jsonAirInfo.length() > 0) {
                    AppState.systemInfo.sessions.entrySet();
                    AppState.systemInfo.sessions.clear() ;
                    airConSerials = "";
                    for (int i = 0; i < jsonAirInfo.length(); i++) {
                        airInfo = jsonAirInfo.getJSONObject(i);

                        airSession = new AirStatus() ;
                        airSession.identity.ip = new String(getJsonString(airInfo, "ip"));
                        airSession.identity.name = new String(getJsonString(airInfo, "name"));
                        airSession.identity.serial = new String(getJsonString(airInfo, "serial"));
                        airSession.identity.ssid = new String(getJsonString(airInfo, "ssid"));
                        // The unit's state comes from the reply's status field here, not from a
                        // fixed value as in addAirCondition.
                        airSession.identity.state = new String(getJsonString(airInfo, "status"));
                        airSession.identity.latitude = new String(getJsonString(airInfo, "latitude"));
                        airSession.identity.longitude = new String(getJsonString(airInfo, "longitude"));
                        airSession.identity.indConf = new String(getJsonString(airInfo, "ind_conf"));
                        airSession.identity.version = new String(getJsonString(airInfo, "ver"));
                        airSession.identity.iot = new String(getJsonString(airInfo, "iot"));
                        airSession.serverMode = true ;
                        airSession.serverAccount = true ;
                        AppState.systemInfo.addStatus(airSession);
                        Log.d("Air Info",
                                "IP: " + airSession.identity.ip + "\n" +
                                        "Name: " + airSession.identity.name + "\n" +
                                        "Serial: " + airSession.identity.serial + "\n" +
                                        "SID: " + airSession.identity.ssid + "\n" +
                                        "status: " + airSession.identity.state + "\n" +
                                        "WiFi Ver.: " + airSession.identity.version);
                        airConSerials += airSession.identity.serial + ",";
                    }
                }
                // SP_LOGIN is set only on this success path; the failure paths below clear the
                // session strings but leave this flag alone.
                saveLoginState(true);
                // For units "A1" and "B2" this stores "A1,B2," under the user's email; with no
                // units the value stored is null.
                savePref(AppState.systemInfo.email, airConSerials);
                Log.e("Login.setAddAirToUser", "= " + airConSerials);
                resultCode = 200;
            } else if (!message.equals("Login failed You are not Register.") && !message.equals("Please register account.") || isFbTokenExpired()) {
                // The outer test groups as (not either "not registered" message) OR (token
                // expired). So this is reached for other failures, or when the Facebook token is
                // gone. Within it, only the listed codes or status 400 clear state and give 400;
                // anything else leaves 0.
                if (code.equals("USER_NOT_EXISTS") || code.equals("MISSING_EMAIL") || code.equals("MISSING_PASSWORD") || code.equals("LOGIN_FAILED") || status.equals("400")) {
                    Log.d("Login failed", message);
                    AppState.systemInfo.userId = "";
                    AppState.systemInfo.email = "";
                    AppState.systemInfo.password = "";
                    AppState.systemInfo.userName = "";
                    AppState.systemInfo.lastName = "";
                    AppState.systemInfo.telephone = "";
                    AppState.systemInfo.token = "";
                    AppState.systemInfo.fbToken = "";
                    AppState.systemInfo.fbId = "";
                    saveUserSession(null, null, null);
                    resultCode = 400;
                }
            } else {// не зарегистрирован, токен Facebook ещё действует
                // Reached only when the message is one of the two "not registered" texts and the
                // Facebook token is still valid. The 500 lets FbLoginLoopTask try a sign-up.
                saveUserSession(null, null, null);
                resultCode = 500;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 0 means neither branch matched or the reply was not valid JSON; every caller treats it
        // as failure.
        return resultCode;
    }

    /**
     * Parses an account or sign-up reply: on success it copies user fields into systemInfo and
     * returns 300 or 200. On a listed error it clears them and returns 400, and otherwise it
     * returns 0. Unlike parseLoginResponse it writes no preferences and leaves sessions alone.
     */
    public int parseSignUpResponse(String response) {
        int resultCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            getJsonString(jsonObject, "message");

            // Either a SUCCESS code or status "200" counts as success, so a reply with only one of
            // them set is still accepted.
            if (code.equals("SUCCESS") || status.equals("200")) {
                // данные пользователя
                String data = jsonObject.getString("data");
                JSONObject dataJson = new JSONObject(data);
                String userId = getJsonString(dataJson, "cus_id");
                String userEmail = getJsonString(dataJson, "cus_email");
                String userName = getJsonString(dataJson, "cus_name");
                String userLastName = getJsonString(dataJson, "cus_lastname");
                String userPhone = getJsonString(dataJson, "cus_telephone");
                String userToken = getJsonString(dataJson, "cus_token");
                String userFbToken = getJsonString(dataJson, "cus_fb_token");
                String userFbId = getJsonString(dataJson, "cus_fb_id");
                AppState.systemInfo.userId = userId;
                AppState.systemInfo.email = userEmail;
                AppState.systemInfo.userName = userName;
                AppState.systemInfo.lastName = userLastName;
                AppState.systemInfo.telephone = userPhone;
                AppState.systemInfo.token = userToken;
                AppState.systemInfo.fbToken = userFbToken;
                AppState.systemInfo.fbId = userFbId;
                // The returned code depends on the SDK token, not on the reply: 300 tells
                // FbLoginLoopTask to retry the login, and loginWithPassword accepts both.
                if (!isFbTokenExpired()) {// токен Facebook не истек
                    resultCode = 300;
                } else {
                    resultCode = 200;
                }
            } else if (code.equals("USER_NOT_EXISTS") || code.equals("MISSING_EMAIL") || code.equals("INVALID_EMAIL") || code.equals("MISSING_PASSWORD") || code.equals("INVALID_PASSWORD") || code.equals("REGISTRATION_FAILED") || status.equals("400")) {
                // The password field is cleared too, so a later loginWithEmail must set it again
                // before parseLoginResponse saves it.
                AppState.systemInfo.userId = "";
                AppState.systemInfo.email = "";
                AppState.systemInfo.password = "";
                AppState.systemInfo.userName = "";
                AppState.systemInfo.lastName = "";
                AppState.systemInfo.telephone = "";
                AppState.systemInfo.token = "";
                AppState.systemInfo.fbToken = "";
                AppState.systemInfo.fbId = "";
                Log.d("Code", code);
                resultCode = 400;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Error Code", e.toString());
        }
        // A JSON error or an unlisted code with another status returns 0, which loginWithPassword
        // and FbLoginLoopTask both treat as failure.
        return resultCode;
    }

    /**
     * Reads a field as a String and returns "" when getString throws, such as for a missing key.
     * Callers rely on that "" (for example to detect a missing energy date) instead of catching
     * exceptions themselves.
     */
    private String getJsonString(JSONObject jsonObject, String apiParam) {
        String item = "";
        try {
            item = new String(jsonObject.getString(apiParam)) ;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
