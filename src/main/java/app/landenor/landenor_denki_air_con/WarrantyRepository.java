/*
 * Fetches air-conditioner unit and warranty records from a remote server and hands the parsed
 * results to listeners supplied by the caller. Each public load method stores its listener in a
 * field and starts a new background thread. The three unit lookups post a form through HttpClient
 * and parse the reply on that thread, while the warranty and history calls go through
 * NetworkConnect with a ResponseCallback. Replies are JSON objects carrying code, message and
 * data, read through getJsonString, which turns any missing or failing value into an empty string.
 * Unit results fill an AirSystemInfo.UnitInfo and warranty results fill a WarrantyResult; a unit
 * lookup can also register a new AirStatus session in AppState.systemInfo.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;

import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.HttpClient;
import app.landenor.libs.NetworkConnect;
import app.landenor.libs.SettingsStore.WarrantyDetail;
import app.landenor.libs.SettingsStore.WarrantyEntry;
import app.landenor.libs.SettingsStore.WarrantyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarrantyRepository {
    String logTag = "Warranty";
    public final int codeOne = 1;
    public final int codeTwo = 2;;
    public final int codeThree = 3;

    /**
     * Each listener field holds only the listener from the latest matching load call. Results read
     * the field when they arrive, so if a second call is made before the first finishes, both
     * results go to the second listener.
     */
    private WarrantyListener warrantyListener;
    private HistoryListener historyListener;
    private CustomerListener customerListener;
    private UnitListener unitListener;
    private LocationListener2 locationListener;

    /**
     * Receives the result of loadCustomer: onFound with the filled UnitInfo, or onError with the
     * server message or an exception message.
     */
    public interface CustomerListener {
        void onFound(AirSystemInfo.UnitInfo unitInfo);
        void onError(String errorMsg);
    }
    /**
     * onError receives null when the reply is empty or the transport fails, and a message string
     * otherwise.
     */
    public interface WarrantyListener {
        void onWarranty(WarrantyResult result);
        void onError(String errorMsg);
    }
    /**
     * onSuccess gets the reply code as result, the data array elements joined as JSON text, and
     * the server message. onError gets null, a message or a code.
     */
    public interface HistoryListener {
        void onSuccess(String result, String strData, String errorMsg);
        void onError(String errorMsg);
    }
    /**
     * onNotFound carries no reason: a non-SUCCESS code, a missing serial entry and a parse failure
     * all end there.
     */
    public interface UnitListener {
        void onFound(AirSystemInfo.UnitInfo unitInfo);
        void onNotFound();
    }
    /**
     * Used by loadByLocation. As with UnitListener, every failure path ends in onNotFound,
     * including serials shorter than 14 characters.
     */
    public interface LocationListener2 {
        void onFound(AirSystemInfo.UnitInfo unitInfo);
        void onNotFound();
    }

    /**
     * The task only holds the serial, so that the matching query method can run off the caller's
     * thread.
     */
    private class CustomerQueryTask implements Runnable {
        String serial;
        public CustomerQueryTask(String ss) {
            serial = ss;
        }

        @Override
        public void run() {
            queryDeviceBySerial(serial);
        }
    }
    private class UnitQueryTask implements Runnable {
        String serial;
        public UnitQueryTask(String ss) {
            serial = ss;
        }

        @Override
        public void run() {
            queryUnitInfo(serial);
        }
    }
    private class LocationQueryTask implements Runnable {
        String serial;
        public LocationQueryTask(String ss) {
            serial = ss;
        }

        @Override
        public void run() {
            queryUnitByLocation(serial);
        }
    }

    /**
     * Returns the data field as text when code is "200", and the message otherwise, so the caller
     * must tell the two apart by their content. For example,
     * {"code":"200","message":"ok","data":"[...]"} returns "[...]" and appends "ok" to
     * responseData, while {"code":"404","message":"none"} returns "none". A body that is not JSON
     * returns the exception's text.
     */
    private String parseResponse(String response, StringBuilder responseData) {
        String err = null;
        String errorMsg;
        String dataMsg;

        try {
            JSONObject jsonObject = new JSONObject(response);
            getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            errorMsg = getJsonString(jsonObject, "message");

            if (code.equals("200")) {
                dataMsg = getJsonString(jsonObject, "data");
                if (responseData != null) responseData.append(errorMsg);
                err = dataMsg;
            } else {
                err = errorMsg;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            err = e.toString();
        }
        return err;
    }

    /**
     * Unlike parseResponse, this returns the code for every reply except code "400", for which it
     * returns the message. For a non-400 reply, each element of the data array is appended as JSON
     * text with no separator, so two records give {...}{...}, and the message is appended to
     * respError. A body that is not JSON returns the exception text and leaves both builders
     * untouched.
     */
    private String parseHistoryResponse(String response, StringBuilder responseData, StringBuilder respError) {
        String err = null;

        try {
            JSONObject jsonObject = new JSONObject(response);
            getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            err = getJsonString(jsonObject, "message");
            JSONArray jsonArrayData = null;

            if (!code.equals("400")) {
                // optJSONArray gives null when data is absent or is not an array. Such replies add
                // nothing to responseData but still return the code.
                jsonArrayData = jsonObject.optJSONArray("data");
                if (jsonArrayData != null && jsonArrayData.length() > 0) {
                    for (int ii = 0; ii < jsonArrayData.length(); ii++) {
                        jsonObject = jsonArrayData.getJSONObject(ii);
                        if (responseData != null) {
                            responseData.append(jsonObject.toString());
                        }
                    }
                }
                if (respError != null)
                    respError.append(err);

                err = code;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            err = e.toString();
        }
        return err;
    }

    /**
     * A missing key or any other failure logs a warning and yields an empty string. Callers
     * therefore see "" instead of an exception, and a later JSON parse of that value is where the
     * failure shows up.
     */
    private String getJsonString(JSONObject jo, String column) {
        String value = "";
        try {
            value = new String(jo.getString(column));
        } catch (Exception e) {
            Log.w(logTag, e.getMessage());
        }
        return value;
    }

    /**
     * Recovers the raw code, because parseHistoryResponse returns the message rather than the code
     * for 400 replies. A body that cannot be parsed gives an empty string.
     */
    private String getResponseCode(String response) {
        try {
            return getJsonString(new JSONObject(response), "code");
        } catch (JSONException e) {
            return "";
        }
    }

    @SuppressLint("LongLogTag")
    private void queryUnitByLocation(String serial) {
        String uri = AppState.baseUrl + AppState.unitByLocationPath;
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.new UnitInfo();

        Location location;

        // These defaults are sent when no last known location is available, so the request still
        // goes out with 0.0 coordinates.
        String latitude = "0.0";
        String longitude = "0.0";

        location = DeviceManagement.getLastKnownLocation();
        if (location != null) {
            latitude = "" + location.getLatitude();
            Log.i(logTag, "Latitude = " + location.getLatitude());
            longitude = "" + location.getLongitude();
            Log.i(logTag, "Longitude = " + location.getLongitude());
        }
        else {
            Log.i(logTag, "Location = " + location);
        }

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("cus_id", AppState.systemInfo.userId);
        postParams.put("cus_token", AppState.systemInfo.token);
        postParams.put("serial", serial);
        postParams.put("latitude", latitude);
        postParams.put("longitude", longitude);

        // Blocks this background thread until the reply arrives. A reply that is not a JSON object
        // falls into the catch below and is reported as not found.
        String response = HttpClient.postForm(uri, postParams);

        Log.i(logTag, "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            getJsonString(jsonObject, "message");

            // A success depends on code. Any code other than SUCCESS is reported as not found.
            if (code.equals("SUCCESS")) {
                String data = getJsonString(jsonObject, "data");

                // data is itself a JSON object keyed by serial, sent as text. If the key is
                // missing, getJsonString gives "" and the next parse throws, which also ends in
                // onNotFound.
                jsonObject = new JSONObject(data);
                String col = getJsonString(jsonObject, serial.substring(14));

                jsonObject = new JSONObject(col);
                unitInfo.model = getJsonString(jsonObject, "unit");
                // the serial holds the outdoor serial (first 13 chars) and the indoor serial (from index 14)
                unitInfo.uid = new String(serial.substring(14));
                // With a 27-character serial made of 13 characters, a separator and 13 more, name
                // gets characters 0 to 12, uid gets characters 14 to 26, and the character at
                // index 13 is dropped.
                unitInfo.name = new String(serial.substring(0, 13));

                // UnitInfo fields are reused for warranty data: address holds type, zone holds
                // model_name, firmware holds model_no, serialNo holds image, mode holds
                // default_warranty, and so on. Listeners must read the fields by this mapping,
                // which is the same in all three lookups.
                unitInfo.address = getJsonString(jsonObject, "type");
                unitInfo.zone = getJsonString(jsonObject, "model_name");
                unitInfo.firmware = getJsonString(jsonObject, "model_no");
                unitInfo.serialNo = getJsonString(jsonObject, "image");
                unitInfo.mode = getJsonString(jsonObject, "default_warranty");
                unitInfo.fanSpeed = getJsonString(jsonObject, "e_warranty");
                unitInfo.temperature = getJsonString(jsonObject, "active_date");
                unitInfo.setpoint = getJsonString(jsonObject, "parts_warranty");
                unitInfo.powerState = getJsonString(jsonObject, "comp_warranty");
                unitInfo.timer = getJsonString(jsonObject, "latitude");
                unitInfo.lastUpdate = getJsonString(jsonObject, "longitude");
                unitInfo.note = getJsonString(jsonObject, "iot");

                // Listener callbacks run on this background thread, not on the thread that called
                // the load method.
                locationListener.onFound(unitInfo);
            } else {
                locationListener.onNotFound();
            }
        } catch (Exception e) {
            Log.w(logTag, e.getMessage());
            locationListener.onNotFound();
        }
    }

    @SuppressLint("LongLogTag")
    private void queryUnitInfo(String serial) {
        String uri = AppState.baseUrl + AppState.unitInfoPath;
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.new UnitInfo();

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("cus_id", AppState.systemInfo.userId);
        postParams.put("cus_token", AppState.systemInfo.token);
        postParams.put("serial", serial);

        String response = HttpClient.postForm(uri, postParams);

        Log.i(logTag, "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                String data = getJsonString(jsonObject, "data");

                jsonObject = new JSONObject(data);
                String col = getJsonString(jsonObject, serial);

                jsonObject = new JSONObject(col);
                unitInfo.model = getJsonString(jsonObject, "unit");
                if (unitInfo.model.equals("indoor")) unitInfo.uid = new String(serial);
                else if (unitInfo.model.equals("outdoor")) unitInfo.name = new String(serial);

                unitInfo.address = getJsonString(jsonObject, "type");
                unitInfo.zone = getJsonString(jsonObject, "model_name");
                unitInfo.firmware = getJsonString(jsonObject, "model_no");
                unitInfo.serialNo = getJsonString(jsonObject, "image");
                unitInfo.mode = getJsonString(jsonObject, "default_warranty");
                unitInfo.fanSpeed = getJsonString(jsonObject, "e_warranty");
                unitInfo.temperature = getJsonString(jsonObject, "active_date");
                unitInfo.setpoint = getJsonString(jsonObject, "parts_warranty");
                unitInfo.powerState = getJsonString(jsonObject, "comp_warranty");
                unitInfo.timer = getJsonString(jsonObject, "latitude");
                unitInfo.lastUpdate = getJsonString(jsonObject, "longitude");
                unitInfo.note = getJsonString(jsonObject, "iot");

                // A server-backed AirStatus is created for this serial only when sessions has none
                // for it, so repeated lookups keep the existing session and its state.
                AirStatus airStatus = (AirStatus) AppState.systemInfo.sessions.get(serial);
                if (airStatus==null) {
                    airStatus = new AirStatus();
                    airStatus.identity.indoorId = new String("Indoor0");
                    airStatus.identity.serial = new String(serial);
                    // Every status created here gets these fixed identity values whatever model
                    // the reply names; only iot is taken from the reply.
                    airStatus.identity.modelCode = new String("6e00000003000000");
                    airStatus.identity.typeCode = new String("06");
                    airStatus.identity.iot = getJsonString(jsonObject, "iot");
                    airStatus.identity.state = "Online";

                    airStatus.serverMode = true;
                    airStatus.serverAccount = true;
                    AppState.systemInfo.addStatus(airStatus);
                }

                unitListener.onFound(unitInfo);
            } else {
                unitListener.onNotFound();
            }
        } catch (Exception e) {
            Log.w(logTag, e.getMessage());
            unitListener.onNotFound();
        }
    }

    @SuppressLint("LongLogTag")
    private void queryDeviceBySerial(String serial) {
        String uri = AppState.baseUrl + AppState.customerUnitPath;
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.new UnitInfo();

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("cus_id", AppState.systemInfo.userId);
        postParams.put("cus_token", AppState.systemInfo.token);
        postParams.put("serial", serial);

        Log.i(logTag, "cus_id = " + AppState.systemInfo.userId);
        Log.i(logTag, "serial=" + serial);

        String response = HttpClient.postForm(uri, postParams);

        Log.i(logTag, "response=" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                String dataStr = getJsonString(jsonObject, "data");

                jsonObject = new JSONObject(dataStr);
                String col = getJsonString(jsonObject, serial);

                // If the reply has no entry for the requested serial, this parse of an empty
                // string throws, and the listener gets onError before any key is examined.
                JSONObject jSerial = new JSONObject(col);

                // Walks every serial in data, not just the requested one, so both halves of an
                // indoor/outdoor pair are found. When several keys share a unit value, the key
                // visited last overwrites the earlier ones. Each key's entry is parsed again, so
                // one malformed entry aborts the lookup with onError.
                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Log.w(logTag, "data key = " + key);

                    String keyData = getJsonString(jsonObject, key);
                    String name = getJsonString(new JSONObject(keyData), "unit");

                    if (name.equals("indoor"))
                        unitInfo.uid = new String(key);
                    else if (name.equals("outdoor"))
                        unitInfo.name = new String(key);
                }

                // The descriptive fields come only from the requested serial's entry, using the
                // same mapping as the other lookups.
                unitInfo.model = getJsonString(jSerial, "unit");
                unitInfo.address = getJsonString(jSerial, "type");
                unitInfo.zone = getJsonString(jSerial, "model_name");
                unitInfo.firmware = getJsonString(jSerial, "model_no");
                unitInfo.serialNo = getJsonString(jSerial, "image");
                unitInfo.mode = getJsonString(jSerial, "default_warranty");
                unitInfo.fanSpeed = getJsonString(jSerial, "e_warranty");
                unitInfo.temperature = getJsonString(jSerial, "active_date");
                unitInfo.setpoint = getJsonString(jSerial, "parts_warranty");
                unitInfo.powerState = getJsonString(jSerial, "comp_warranty");
                unitInfo.timer = getJsonString(jSerial, "latitude");
                unitInfo.lastUpdate = getJsonString(jSerial, "longitude");
                unitInfo.note = getJsonString(jSerial, "iot");

                customerListener.onFound(unitInfo);
            } else {
                customerListener.onError(message);
            }
        } catch (Exception e) {
            Log.w("JSONException", e.getMessage());
            customerListener.onError(e.getMessage());
        }
    }

    /**
     * Each call starts a new thread that is not pooled; nothing limits how many lookups run at
     * once.
     */
    private void startCustomerQuery(String serial) {
        CustomerQueryTask sc = new CustomerQueryTask(serial);
        Thread thread = new Thread(sc);
        thread.start();
    }
    private void startUnitQuery(String serial) {
        UnitQueryTask sc = new UnitQueryTask(serial);
        Thread thread = new Thread(sc);
        thread.start();
    }
    private void startLocationQuery(String serial) {
        LocationQueryTask sc = new LocationQueryTask(serial);
        Thread thread = new Thread(sc);
        thread.start();
    }

    /**
     * The map is captured by the new thread and not copied here, so the caller should not change
     * it after loadWarranty returns.
     */
    private void startWarrantyRequest(Map<String, String> postParams) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestWarranty(postParams);
            }
        });
        thread.start();
    }

    /**
     * Sends the form with the job-list auth token. Each callback method reports to
     * warrantyListener as its only outlet.
     */
    private void requestWarranty(Map<String, String> postParams) {
        String uri = AppState.warrantyRequestPath;
        NetworkConnect nc = new NetworkConnect();
        nc.sendForm(uri, AppState.jobLists.authToken, null, postParams,
        new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                // An empty reply reaches the listener as onError(null), so listeners must accept a
                // null message.
                warrantyListener.onError(null);
            }

            @Override
            public void onSuccess(String response) {

                Log.e(logTag, "privSetWarranty " + response);
                WarrantyResult warrantyResult = AppState.jobLists.new WarrantyResult();
                StringBuilder respData = new StringBuilder();
                String respErr;
                JSONArray jsonArray = null;

                // On code "200", respErr holds the data text and respData holds the message.
                // Otherwise respErr holds the message, and the array parse below throws.
                respErr = parseResponse(response, respData);

                // Note: data is a serialized list
                try {
                    jsonArray = new JSONArray(respErr);
                    if (jsonArray.length() > 0) {
                        for (int ii = 0; ii < jsonArray.length(); ii++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(ii);
                            WarrantyEntry warrantyEntry = AppState.jobLists.new WarrantyEntry();

                            warrantyEntry.serial = getJsonString(jsonObject, "serial");
                            warrantyEntry.unit = getJsonString(jsonObject, "unit");
                            warrantyEntry.type = getJsonString(jsonObject, "type");
                            warrantyEntry.productionDay = getJsonString(jsonObject, "production_day");
                            warrantyEntry.productModel = getJsonString(jsonObject, "product_model");
                            warrantyEntry.productName = getJsonString(jsonObject, "product_name");
                            warrantyEntry.activeStatus = getJsonString(jsonObject, "active_status");
                            warrantyEntry.activeDate = getJsonString(jsonObject, "active_date");

                            // Each entry builds its own warranty list from warranty_info, which
                            // must be an array in text form. If it is missing, the parse throws
                            // and the remaining entries are skipped, but the listener still
                            // receives what was filled so far because jsonArray is already set.
                            warrantyEntry.warranties = new ArrayList<WarrantyDetail>();
                            String atr = getJsonString(jsonObject, "warranty_info");
                            JSONArray jsonArray2 = new JSONArray(atr);

                            if (jsonArray2.length() > 0) {
                                for (int jj = 0; jj < jsonArray2.length(); jj++) {
                                    JSONObject jsonObject2 = jsonArray2.getJSONObject(jj);
                                    WarrantyDetail warrantyDetail = AppState.jobLists.new WarrantyDetail();
                                    warrantyDetail.warrantyId = getJsonString(jsonObject2, "warranty_id");
                                    warrantyDetail.warrantyTitle = getJsonString(jsonObject2, "warranty_title");
                                    warrantyDetail.warrantyDays = getJsonString(jsonObject2, "warranty_days");
                                    warrantyDetail.eWarrantyDays = getJsonString(jsonObject2, "e_warranty_days");
                                    warrantyDetail.defaultWarranty = getJsonString(jsonObject2, "default_warranty");
                                    warrantyDetail.eWarranty = getJsonString(jsonObject2, "e_warranty");
                                    warrantyDetail.allWarrantyDays = getJsonString(jsonObject2, "all_warranty_days");
                                    warrantyDetail.warrantyCategory = getJsonString(jsonObject2, "warranty_category");

                                    warrantyEntry.warranties.add(warrantyDetail);
                                }
                            }

                            // Entries whose unit is "Indoor" or "Air Purifier" fill the indoor
                            // slot, and "Outdoor" fills the outdoor slot. Other units are dropped,
                            // and a later entry of the same kind replaces an earlier one.
                            if (warrantyEntry.unit != null &&
                                    (warrantyEntry.unit.equals("Indoor") || warrantyEntry.unit.equals("Air Purifier")))
                                warrantyResult.indoor = warrantyEntry;
                            else if (warrantyEntry.unit.equals("Outdoor"))
                                warrantyResult.outdoor = warrantyEntry;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // onWarranty is reached whenever respErr parsed as a list. When respErr held a
                // message instead, the JSONArray parse above failed and the message goes to onError.
                if (jsonArray != null)
                    warrantyListener.onWarranty(warrantyResult);
                else
                    warrantyListener.onError(respErr);

            }

            @Override
            public void onFailure(Throwable t) {
                // Transport failures carry no detail, because the Throwable is not passed on.
                warrantyListener.onError(null);
            }

            @Override
            public void onError(String response) {
                // Error bodies use the same envelope: one with code "200" forwards its data text,
                // and any other forwards its message.
                String str = parseResponse(response, null);
                if (str != null) warrantyListener.onError(str);
            }
        });
    }
    private void startHistoryQuery(String serial) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                queryWarrantyHistory(serial);
            }
        });
        thread.start();
    }

    /**
     * Only the serial is posted. The customer id and token used by the unit lookups are not sent;
     * the request carries the job-list auth token instead.
     */
    private void queryWarrantyHistory(String serial) {
        String uri = AppState.warrantyHistoryPath;
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("serial", serial);
        NetworkConnect nc = new NetworkConnect();
        nc.sendForm(uri, AppState.jobLists.authToken, null, postParams,
        new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                historyListener.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder respData = new StringBuilder();
                StringBuilder respError = new StringBuilder();
                String respErr;

                // For a reply with code "200", message "ok" and two records, respErr is "200",
                // respData holds both records as joined JSON and respError holds "ok".
                respErr = parseHistoryResponse(response, respData, respError);

                Log.i(logTag, "onResponse  = " + respData.toString());
                Log.i(logTag, "onResponse  = " + respErr);

                // respErr is the code for non-400 replies and the server message for 400 replies.
                // A 400 reply passes its message to onError; any other reply goes to onSuccess.
                if (respErr != null && !getResponseCode(response).equals("400")) {
                    // A body that is not JSON also reaches this branch, because getResponseCode
                    // returns "" for it; the result is then the exception text and the data is
                    // empty.
                    historyListener.onSuccess(respErr, respData.toString(), respError.toString());
                }
                else {
                    historyListener.onError(respErr);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                historyListener.onError(null);
            }

            // Error bodies are parsed the same way, so str is the message for code "400" and the
            // code for anything else.
            @Override
            public void onError(String response) {
                Log.i(logTag, "onBodyError  = " + response);
                String str = parseHistoryResponse(response, null, null);
                Log.i(logTag, "onBodyError  = " + str);

                // An error body with code "200" is dropped with no listener call, so the caller
                // gets neither callback. Codes such as "500" reach onError as the code text, not
                // the message.
                if (str != null && !str.equals("200")) {
                    historyListener.onError(str);
                }
            }
        });
    }

    /**
     * Returns at once; the listener is called later from another thread.
     */
    public void loadByLocation(String serial, LocationListener2 listener) {
        this.locationListener = listener;
        startLocationQuery(serial);
    }
    public void loadUnitBySerial(String serial, UnitListener listener) {
        this.unitListener = listener;
        startUnitQuery(serial);
    }
    public void loadCustomer(String serial, CustomerListener listener) {
        this.customerListener = listener;
        startCustomerQuery(serial);
    }
    public void loadWarrantyHistory(String serial, HistoryListener listener) {
        this.historyListener = listener;
        startHistoryQuery(serial);
    }
    /**
     * postParams forms the whole request body; nothing is added to it here.
     */
    public void loadWarranty(Map<String, String> postParams,
                             WarrantyListener listener) {
        this.warrantyListener = listener;
        startWarrantyRequest(postParams);
    }
}
