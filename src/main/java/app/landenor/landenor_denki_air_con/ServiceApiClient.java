/*
 * Wraps the app's server endpoints behind one client: each public request method stores its
 * callback in a listener field and starts a small Runnable on a new Thread, which builds a URL
 * from AppState, sends it through NetworkConnect with AppState.jobLists.authToken, and turns the
 * JSON reply into SettingsStore items or plain values for that callback. Replies are read as JSON
 * objects with a "code" and a "message", plus a "data" array for reads, by a family of
 * near-identical parse helpers, and readString turns missing keys into empty strings. A request
 * counts as successful only when the code is "200"; an empty reply, a network failure, an error
 * body or any other code goes to the same callback's onError instead. Each listener field holds
 * one callback per kind of request, so a second call of the same kind replaces the first callback,
 * and any reply arriving after that goes to the newer one. Callbacks run wherever NetworkConnect
 * calls back; nothing here posts them to the UI thread.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.NetworkConnect;
import app.landenor.libs.SettingsStore;

public class ServiceApiClient {

    /**
     * Log tag used by readString when a key cannot be read; it is an instance field and not final.
     */
    String TAG = "Service";
    public final int STATE_IDLE = 1;
    public final int STATE_BUSY = 2;
    public final int STATE_DONE = 3;

    /**
     * Each listener field holds the callback from the most recent public request of one kind; the
     * matching network method reads the field when the reply arrives, not when the request is
     * made, so replacing it in between redirects the answer.
     */
    private TechCallback techListener;
    private JobListCallback jobListListener;
    private AppointmentListCallback appointmentListener;
    /**
     * Set by requestPrices and read by fetchServiceTypes.
     */
    private PriceCallback priceListener;
    private TypeListCallback typeListListener;
    private ServiceNameCallback serviceNameListener;
    private ScheduleCallback scheduleListener;
    /**
     * Set by requestStatus and read by submitRegistration.
     */
    private ResultCallback2 statusListener;
    /**
     * Set by requestSubmit and read by submitStatus.
     */
    private StatusCallback submitListener;
    /**
     * Set by requestCancel and read by cancelJob.
     */
    private ActionCallback actionListener;
    /**
     * Set by requestNotify and read by cancelAppointment.
     */
    private SubmitCallback cancelListener;
    /**
     * Set by requestUpload and read by uploadNotifyFile.
     */
    private NotifyJobCallback notifyListener;
    private ServiceListCallback serviceListListener;
    private JobDetailCallback jobDetailListener;
    /**
     * Set by requestCancelJob and read by submitAction.
     */
    private NotifyCallback cancelJobListener;
    private UpdateListCallback updateListListener;
    /**
     * Set by requestUpdateList and read by submitJobRequest.
     */
    private SimpleCallback updateListener;
    /**
     * Set by requestProfile and read by fetchProfileByTech.
     */
    private ProfileCallback profileListener;

    /**
     * Runs fetchTechIds on a fresh thread and returns at once, so techListener must already be
     * set; requestTechIds sets it first.
     */
    private void startTechIds() {
        FetchTechTask fetchTechTask = new FetchTechTask();
        new Thread(fetchTechTask).start();
    }

    /**
     * Runnable with no state of its own; it only calls fetchTechIds on the thread it is given.
     */
    private class FetchTechTask implements Runnable {

        public FetchTechTask() {
        }

        @Override
        public void run() {
            fetchTechIds();
        }
    }

    /**
     * Starts submitRegistration for formData on a new thread; the caller gets no handle on the
     * thread and learns the outcome only through statusListener.
     */
    private void startSubmitRequest(com.google.gson.JsonObject formData) {
        ResultTask resultTask = new ResultTask(formData);
        new Thread(resultTask).start();
    }

    /**
     * Keeps the caller's JsonObject by reference, not as a copy, so changes made to it before
     * NetworkConnect reads it change what is sent.
     */
    private class ResultTask implements Runnable {
        com.google.gson.JsonObject formData;

        public ResultTask(com.google.gson.JsonObject formData) {
            this.formData = formData;
        }

        @Override
        public void run() {
            submitRegistration(formData);
        }
    }

    /**
     * Starts submitJobRequest on a new thread with the given id and body; used by
     * requestUpdateList.
     */
    private void startSubmit(String technician_id, com.google.gson.JsonObject formData) {
        SubmitTask notifyTask = new SubmitTask(technician_id, formData);
        new Thread(notifyTask).start();
    }

    /**
     * Carries the id and JSON body from startSubmit to submitJobRequest; the id ends up appended
     * to AppState.jobSubmitUrl.
     */
    private class SubmitTask implements Runnable {
        com.google.gson.JsonObject formData;
        String technician_id;

        public SubmitTask(String technician_id, com.google.gson.JsonObject formData) {
            this.formData = formData;
            this.technician_id = technician_id;
        }

        @Override
        public void run() {
            submitJobRequest(technician_id, formData);
        }
    }

    /**
     * Starts uploadNotifyFile on a new thread with the given files and form fields; used by
     * requestUpload.
     */
    private void startUpload(Map<String, File> files, Map<String, String> params) {
        SubmitFormTask notifyTask = new SubmitFormTask(files, params);
        new Thread(notifyTask).start();
    }

    /**
     * Holds both maps by reference until the thread runs, so the caller should not change them
     * until the upload has been sent.
     */
    private class SubmitFormTask implements Runnable {
        Map<String, File> files;
        Map<String, String> params;

        public SubmitFormTask(Map<String, File> files, Map<String, String> params) {
            this.params = params;
            this.files = files;
        }

        @Override
        public void run() {
            uploadNotifyFile(files, params);
        }
    }

    /**
     * Starts cancelJob on a new thread for job_id; used by requestCancel, whose callback is stored
     * in actionListener.
     */
    private void startNotifyAck(String job_id) {
        TechTask notifyTask = new TechTask(job_id);
        new Thread(notifyTask).start();
    }

    /**
     * Carries job_id to cancelJob, which appends it to AppState.cancelJobUrl.
     */
    private class TechTask implements Runnable {
        String job_id;

        public TechTask(String job_id) {
            this.job_id = job_id;
        }

        @Override
        public void run() {
            cancelJob(job_id);
        }
    }

    /**
     * Starts cancelAppointment on a new thread for user_id; used by requestNotify, whose callback
     * is stored in cancelListener.
     */
    private void startFetchJobs(String user_id) {
        NotifyTask notifyTask = new NotifyTask(user_id);
        new Thread(notifyTask).start();
    }

    /**
     * Carries user_id to cancelAppointment, which appends it to AppState.cancelAppointmentUrl.
     */
    private class NotifyTask implements Runnable {
        String user_id;

        public NotifyTask(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public void run() {
            cancelAppointment(user_id);
        }
    }

    /**
     * Starts submitAction on a new thread for user_id; used by requestCancelJob. This overload
     * takes an id, unlike the no-argument startFetchServices, which runs fetchJobs.
     */
    private void startFetchServices(String user_id) {
        CancelTask cancelTask = new CancelTask(user_id);
        new Thread(cancelTask).start();
    }

    /**
     * Carries user_id to submitAction; the request it leads to sends no body and no files.
     */
    private class CancelTask implements Runnable {
        com.google.gson.JsonObject formData;
        String user_id;

        public CancelTask(String user_id) {
            this.formData = formData;
            this.user_id = user_id;
        }

        @Override
        public void run() {
            // The reply is reported to cancelJobListener.
            submitAction(user_id);
        }
    }

    /**
     * Starts fetchServiceCosts on a new thread for user_id; used by requestServiceList(String,
     * ServiceListCallback).
     */
    private void startFetchJobDetail(String user_id) {
        ServiceTask serviceTask = new ServiceTask(user_id);
        new Thread(serviceTask).start();
    }

    /**
     * Carries user_id to fetchServiceCosts, which appends it to AppState.serviceCostsUrl.
     */
    private class ServiceTask implements Runnable {
        String user_id;

        public ServiceTask(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public void run() {
            fetchServiceCosts(user_id);
        }
    }

    /**
     * Starts fetchProfileByTech on a new thread for job_id; used by requestProfile.
     */
    private void startFetchDetail(String job_id) {
        JobDetailTask registerTask = new JobDetailTask(job_id);
        new Thread(registerTask).start();
    }

    /**
     * Carries job_id to fetchProfileByTech, which appends it to AppState.techProfileUrl.
     */
    private class JobDetailTask implements Runnable {
        String job_id;

        public JobDetailTask(String job_id) {
            this.job_id = job_id;
        }

        @Override
        public void run() {
            fetchProfileByTech(job_id);
        }
    }

    /**
     * Starts fetchUpdateList on a new thread; the value passed in is used as the job id appended
     * to AppState.statusHistoryUrl. The no-argument startFetchUpdates runs fetchTypeList instead.
     */
    private void startFetchUpdates(String service_id) {
        UpdateListTask actionTask = new UpdateListTask(service_id);
        new Thread(actionTask).start();
    }

    /**
     * Carries the id to fetchUpdateList; the reply goes to updateListListener.
     */
    private class UpdateListTask implements Runnable {
        String job_id;

        public UpdateListTask(String job_id) {
            this.job_id = job_id;
        }

        @Override
        public void run() {
            fetchUpdateList(job_id);
        }
    }

    /**
     * Starts fetchJobList on a new thread; used by requestServiceList(ServiceNameCallback).
     */
    private void startFetchJobLists() {
        ServiceNameTask registerTask = new ServiceNameTask();
        new Thread(registerTask).start();
    }

    /**
     * Runnable with no state; its only step calls fetchJobList, which reports to
     * serviceNameListener.
     */
    private class ServiceNameTask implements Runnable {

        public ServiceNameTask() {
        }

        @Override
        public void run() {
            fetchJobList();
        }
    }

    /**
     * Starts fetchJobs on a new thread; used by requestServices, whose callback is stored in
     * jobListListener.
     */
    private void startFetchServices() {
        ServiceListTask serviceTask = new ServiceListTask();
        new Thread(serviceTask).start();
    }

    /**
     * Runnable with no state; its only step calls fetchJobs.
     */
    private class ServiceListTask implements Runnable {

        public ServiceListTask() {
        }

        @Override
        public void run() {
            fetchJobs();
        }
    }

    /**
     * Starts fetchTypeList on a new thread; used by requestUpdates(TypeListCallback).
     */
    private void startFetchUpdates() {
        TypeListTask registerTask = new TypeListTask();
        new Thread(registerTask).start();
    }

    /**
     * Runnable with no state; its only step calls fetchTypeList, which reports to
     * typeListListener.
     */
    private class TypeListTask implements Runnable {

        public TypeListTask() {
        }

        @Override
        public void run() {
            fetchTypeList();
        }
    }

    /**
     * Starts fetchNotifications on a new thread; used by requestSchedule.
     */
    private void startFetchSchedule() {
        ScheduleTask scheduleTask = new ScheduleTask();
        new Thread(scheduleTask).start();
    }

    /**
     * Runnable with no state; its only step calls fetchNotifications, which reports to
     * scheduleListener.
     */
    private class ScheduleTask implements Runnable {

        public ScheduleTask() {
        }

        @Override
        public void run() {
            fetchNotifications();
        }
    }

    /**
     * Starts fetchAppointments on a new thread; used by requestAppointments.
     */
    private void startFetchServiceList() {
        AppointmentListTask getAppointments = new AppointmentListTask();
        new Thread(getAppointments).start();
    }

    /**
     * Runnable with no state; its only step calls fetchAppointments, which reports to
     * appointmentListener.
     */
    private class AppointmentListTask implements Runnable {

        public AppointmentListTask() {
        }

        @Override
        public void run() {
            fetchAppointments();
        }
    }

    /**
     * Starts fetchJobDetail on a new thread for job_id; used by requestJobDetail.
     */
    private void startTechFetch(String job_id) {
        ProfileTask registerTask = new ProfileTask(job_id);
        new Thread(registerTask).start();
    }

    /**
     * Carries job_id to fetchJobDetail, which appends it to AppState.jobDetailUrl.
     */
    private class ProfileTask implements Runnable {
        String job_id;

        public ProfileTask(String job_id) {
            this.job_id = job_id;
        }

        @Override
        public void run() {
            fetchJobDetail(job_id);
        }
    }

    /**
     * Despite its name this only starts fetchServiceTypes on a new thread; requestPrices calls it
     * after setting priceListener.
     */
    private void fetchProfile() {
        ProfileTask2 registerTask = new ProfileTask2();
        new Thread(registerTask).start();
    }

    /**
     * Runnable with no state; its only step calls fetchServiceTypes.
     */
    private class ProfileTask2 implements Runnable {

        public ProfileTask2() {
        }

        @Override
        public void run() {
            fetchServiceTypes();
        }
    }

    /**
     * Fetches two counts from AppState.techCountUrl and reports them as integers to priceListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchServiceTypes() {
        String link = AppState.techCountUrl;
        NetworkConnect connect = new NetworkConnect();
        // Sends a fetch request with the shared auth token; all four callback methods below end in
        // priceListener.
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                // An empty reply carries neither a code nor a message, so both arguments are null.
                priceListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                String id = "";
                String text = "";
                // On code "200" sb receives the JSON text of the "data" array and is parsed again
                // below; sx receives the server message either way.
                String status = parseSimpleResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        // Each element overwrites id and text, so only the last element's "online"
                        // and "total" values survive.
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                id = readString(responseObj, "online");
                                text = readString(responseObj, "total");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Arguments go as (total, online) to match PriceCallback; for data
                    // [{"online":"3","total":"10"}] the call is onSuccess(10, 3).
                    priceListener.onSuccess(Integer.parseInt(text), Integer.parseInt(id));
                } else {
                    // Any code other than "200", including "" when the body was not JSON, is
                    // passed through with the server message or parse error text.
                    priceListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Network-level failure: no status, and the exception's text as the error.
                priceListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                // An error body is parsed the same way to recover its code and message; no content
                // builder is given because no data is read from it.
                StringBuilder sx = new StringBuilder();
                String status = parseSimpleResponse(data, null, sx);
                if (status != null) {
                    priceListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback, then starts submitRegistration for formData on a new thread; the
     * outcome comes back through ResultCallback2.
     */
    public void requestStatus(com.google.gson.JsonObject formData, ResultCallback2 callback) {
        statusListener = callback;
        startSubmitRequest(formData);
    }

    /**
     * Starts submitStatus on a new thread; used by requestSubmit after it has set submitListener.
     */
    private void sendStatusForm(com.google.gson.JsonObject formData) {
        StatusTask statusTask = new StatusTask(formData);
        new Thread(statusTask).start();
    }

    /**
     * Carries the JSON body to submitStatus by reference.
     */
    private class StatusTask implements Runnable {
        com.google.gson.JsonObject formData;

        public StatusTask(com.google.gson.JsonObject formData) {
            this.formData = formData;
        }

        @Override
        public void run() {
            submitStatus(formData);
        }
    }

    /**
     * Sends formData as JSON by PUT to AppState.technicianUrl and reports plain success or failure
     * to statusListener.
     */
    @SuppressLint("LongLogTag")
    private void submitRegistration(com.google.gson.JsonObject data) {
        String link = AppState.technicianUrl;
        NetworkConnect connect = new NetworkConnect();
        // Uses the same URL that fetchTechIds reads with a fetch; only the method and body differ.
        connect.putJson(link, AppState.jobLists.authToken, data, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                statusListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseEmptyResponse extracts no data, so success depends on the code alone.
                String status = parseEmptyResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    // No payload is returned on success; the message collected in sx is dropped.
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Network-level failure: null status and the exception text.
                statusListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from the error body; if the body is not JSON the
                // status is "" and sx holds the parse error.
                String status = parseEmptyResponse(data, null, sx);
                if (status != null) {
                    statusListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Sends the JSON body by PUT to AppState.statusUrl and reports the result to submitListener.
     */
    @SuppressLint("LongLogTag")
    private void submitStatus(com.google.gson.JsonObject data) {
        String link = AppState.statusUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.putJson(link, AppState.jobLists.authToken, data, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                submitListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseAckResponse only checks the code; any "data" field in the reply is ignored.
                String status = parseAckResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    // Success carries no payload.
                    submitListener.onSuccess();
                } else {
                    submitListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                submitListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // An error body is parsed for its code and message before reaching submitListener.
                String status = parseAckResponse(data, null, sx);
                if (status != null) {
                    submitListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback, then starts submitStatus for formData through sendStatusForm.
     */
    public void requestSubmit(com.google.gson.JsonObject formData, StatusCallback callback) {
        submitListener = callback;
        sendStatusForm(formData);
    }

    /**
     * Sends a bodyless PUT for one job and reports success or failure to actionListener.
     */
    @SuppressLint("LongLogTag")
    private void cancelJob(String job_id) {
        // The id is appended with no separator, so for job_id "42" the URL is cancelJobUrl
        // immediately followed by "42"; the base string must already end in whatever the server
        // expects before the id.
        String link = AppState.cancelJobUrl + job_id;
        NetworkConnect connect = new NetworkConnect();
        // A null body is passed, so the request carries only the URL and token.
        connect.putJson(link, AppState.jobLists.authToken, null, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                actionListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseJobResponse copies the "data" array into sb on "200", but nothing here
                // reads it; only the code matters.
                String status = parseJobResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    actionListener.onSuccess();
                } else {
                    actionListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                actionListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseJobResponse(data, null, sx);
                if (status != null) {
                    actionListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in actionListener, then starts cancelJob through startNotifyAck.
     */
    public void requestCancel(String job_id, ActionCallback callback) {
        actionListener = callback;
        startNotifyAck(job_id);
    }

    /**
     * Sends a bodyless PUT to AppState.cancelAppointmentUrl plus user_id and reports the result to
     * cancelListener.
     */
    @SuppressLint("LongLogTag")
    private void cancelAppointment(String user_id) {
        // The id is joined to the base URL with plain concatenation, as in cancelJob.
        String link = AppState.cancelAppointmentUrl + user_id;
        NetworkConnect connect = new NetworkConnect();
        connect.putJson(link, AppState.jobLists.authToken, null, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                cancelListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseStatusResponse fills sb on "200", but only the returned code is used.
                String status = parseStatusResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    cancelListener.onSuccess();
                } else {
                    cancelListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                cancelListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseStatusResponse(data, null, sx);
                if (status != null) {
                    cancelListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in cancelJobListener, then starts submitAction through
     * startFetchServices(String).
     */
    public void requestCancelJob(String user_id, NotifyCallback callback) {
        cancelJobListener = callback;
        startFetchServices(user_id);
    }

    /**
     * Fetches the status history for one job from AppState.statusHistoryUrl plus job_id and
     * reports it as a list of TechStatusItem to updateListListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchUpdateList(String job_id) {
        String link = AppState.statusHistoryUrl + job_id;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                updateListListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Created before parsing so that an empty "data" array, or one that fails to
                // parse, still yields a list rather than null.
                List<SettingsStore.TechStatusItem> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb holds the "data" array's JSON text, which is parsed again below.
                String status = parseDetailResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            // One item per array element, kept in server order.
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // TechStatusItem is an inner class of SettingsStore, so each item
                                // is created against the AppState.jobLists instance.
                                SettingsStore.TechStatusItem item = AppState.jobLists.new TechStatusItem();
                                // Each field is read with readString, so a missing key gives ""
                                // instead of stopping the loop.
                                item.nameEn = readString(responseObj, "name_en");
                                item.nameTh = readString(responseObj, "name_th");
                                item.updateDatetimeEn = readString(responseObj, "update_datetime_en");
                                item.updateDatetimeTh = readString(responseObj, "update_datetime_th");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error stops the loop, but the items already added stay in the
                        // list.
                        e.printStackTrace();
                    }
                    // Called after the try block, so the listener gets the list even when parsing
                    // stopped early; an empty array gives an empty list.
                    updateListListener.onSuccess(list);
                } else {
                    // Non-"200" codes, including "" for a non-JSON body, go to onError with the
                    // message or parse error text.
                    updateListListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                updateListListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseDetailResponse(data, null, sx);
                if (status != null) {
                    updateListListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in updateListListener, then starts fetchUpdateList through
     * startFetchUpdates(String).
     */
    public void requestUpdates(String job_id, UpdateListCallback callback) {
        updateListListener = callback;
        startFetchUpdates(job_id);
    }

    /**
     * Fetches the detail of one job from AppState.jobDetailUrl plus job_id and reports it as a
     * single TechInfo to jobDetailListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchJobDetail(String job_id) {
        String link = AppState.jobDetailUrl + job_id;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                jobDetailListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // A single TechInfo is created before parsing, so the listener always receives an
                // object on "200"; with an empty array its fields keep whatever TechInfo starts
                // with.
                SettingsStore.TechInfo st = AppState.jobLists.new TechInfo();
                String status = parseBasicResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            // Every element writes into the same object, so with several elements
                            // the last one's values win.
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);

                                // Fields are copied one by one from snake_case keys, for example
                                // "lastname" to lastName and "status_code" to statusCode;
                                // readString turns any missing key into "".
                                st.jobId = readString(responseObj, "job_id");
                                st.emptyKeyValue = readString(responseObj, "");
                                st.techId = readString(responseObj, "tech_id");
                                st.name = readString(responseObj, "name");
                                st.lastName = readString(responseObj, "lastname");
                                st.statusCode = readString(responseObj, "status_code");
                                st.jobTypeEn = readString(responseObj, "job_type_en");
                                st.jobTypeTh = readString(responseObj, "job_type_th");
                                st.jobStatusEn = readString(responseObj, "job_status_en");
                                st.jobStatusTh = readString(responseObj, "job_status_th");
                                st.appointmentDate = readString(responseObj, "appointment_date");
                                st.appointmentDateEn = readString(responseObj, "appointment_date_en");
                                st.appointmentDateTh = readString(responseObj, "appointment_date_th");
                                st.appointmentTime = readString(responseObj, "appointment_time");
                                st.serial = readString(responseObj, "serial");
                                st.symptom = readString(responseObj, "symptom");
                                st.latitude = readString(responseObj, "latitude");
                                st.longitude = readString(responseObj, "longitude");
                                st.telephone = readString(responseObj, "telephone");
                                st.profilePicture = readString(responseObj, "profile_picture");
                                st.radius = readString(responseObj, "radius");
                                st.problemImg = readString(responseObj, "problem_img");
                                st.serviceCost = readString(responseObj, "service_cost");
                                st.serviceUnit = readString(responseObj, "service_unit");
                                st.rating = readString(responseObj, "rating");
                                st.ratingCount = readString(responseObj, "rating_count");
                                st.verify = readString(responseObj, "verify");
                                st.comment = readString(responseObj, "comment");
                                st.installList = readString(responseObj, "install_list");
                                st.paymentStatus = readString(responseObj, "payment_status");
                                st.installTotal = readString(responseObj, "install_total");
                                st.installTotalUnit = readString(responseObj, "install_total_unit");
                                st.address = readString(responseObj, "address");
                                st.district = readString(responseObj, "district");
                                st.province = readString(responseObj, "province");
                                st.postalCode = readString(responseObj, "postal_code");
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error leaves the fields read so far in place, and the object is
                        // still reported below.
                        e.printStackTrace();
                    }
                    // Reached on every "200" reply, whether or not parsing finished.
                    jobDetailListener.onSuccess(st);
                } else {
                    jobDetailListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                jobDetailListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseBasicResponse(data, null, sx);
                if (status != null) {
                    jobDetailListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in jobDetailListener, then starts fetchJobDetail through startTechFetch.
     */
    public void requestJobDetail(String job_id, JobDetailCallback callback) {
        jobDetailListener = callback;
        startTechFetch(job_id);
    }

    /**
     * Fetches the price list for user_id from AppState.serviceCostsUrl plus the id and reports it
     * as PriceItem objects to serviceListListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchServiceCosts(String user_id) {
        String link = AppState.serviceCostsUrl + user_id;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                serviceListListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Starts empty so that a reply with no elements gives an empty list.
                List<SettingsStore.PriceItem> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text, parsed again below.
                String status = parseReplyResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // One PriceItem per element, with id, names, cost and unit kept as
                                // strings exactly as readString returns them.
                                SettingsStore.PriceItem item = AppState.jobLists.new PriceItem();
                                item.serviceId = readString(responseObj, "service_id");
                                item.serviceNameEn = readString(responseObj, "service_name_en");
                                item.serviceNameTh = readString(responseObj, "service_name_th");
                                item.cost = readString(responseObj, "cost");
                                item.unit = readString(responseObj, "unit");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called even if parsing stopped early, with the items collected up to that
                    // point.
                    serviceListListener.onSuccess(list);
                } else {
                    serviceListListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                serviceListListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseReplyResponse(data, null, sx);
                if (status != null) {
                    serviceListListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in serviceListListener and starts fetchServiceCosts through
     * startFetchJobDetail; the other requestServiceList overload takes no id and fetches service
     * names.
     */
    public void requestServiceList(String user_id, ServiceListCallback callback) {
        serviceListListener = callback;
        startFetchJobDetail(user_id);
    }

    /**
     * Posts the files and form fields as a form to AppState.jobRequestUrl and reports the "notify"
     * and "job_id" values of the reply to notifyListener.
     */
    @SuppressLint("LongLogTag")
    private void uploadNotifyFile(Map<String, File> files, Map<String, String> params) {
        String link = AppState.jobRequestUrl;
        NetworkConnect connect = new NetworkConnect();
        // Both maps go to NetworkConnect.sendForm as given; this method does not look inside them.
        connect.sendForm(link, AppState.jobLists.authToken, files, params, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                notifyListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // Both start as "", so a "200" reply with an empty "data" array reports two empty
                // strings.
                String id = "";
                String text = "";
                String status = parseNotifyResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            // Each element overwrites the pair, so only the last element is
                            // reported.
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                id = readString(responseObj, "notify");
                                text = readString(responseObj, "job_id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The order (notify, job_id) matches NotifyJobCallback's (notify, jobId).
                    notifyListener.onSuccess(id, text);
                } else {
                    notifyListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                notifyListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseNotifyResponse(data, null, sx);
                if (status != null) {
                    notifyListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in notifyListener, then starts uploadNotifyFile through startUpload.
     */
    public void requestUpload(Map<String, File> files, Map<String, String> params, NotifyJobCallback callback) {
        notifyListener = callback;
        startUpload(files, params);
    }

    /**
     * Fetches bookings from AppState.jobsUrl and reports them as BookingItem objects to
     * jobListListener; the mapping is the same one fetchAppointments uses, only the URL and parser
     * differ.
     */
    @SuppressLint("LongLogTag")
    private void fetchJobs() {
        String link = AppState.jobsUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                jobListListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Starts empty so that a reply with no elements gives an empty list rather than
                // null.
                List<SettingsStore.BookingItem> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text.
                String status = parseAppointmentResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // One BookingItem per element, each created against
                                // AppState.jobLists because it is an inner class.
                                SettingsStore.BookingItem item = AppState.jobLists.new BookingItem();
                                item.jobId = readString(responseObj, "job_id");
                                item.techId = readString(responseObj, "tech_id");
                                item.appointmentDate = readString(responseObj, "appointment_date");
                                item.appointmentDateEn = readString(responseObj, "appointment_date_en");
                                item.appointmentDateTh = readString(responseObj, "appointment_date_th");
                                item.appointmentTime = readString(responseObj, "appointment_time");
                                item.statusCode = readString(responseObj, "status_code");
                                item.jobTypeEn = readString(responseObj, "job_type_en");
                                item.jobTypeTh = readString(responseObj, "job_type_th");
                                item.jobStatusEn = readString(responseObj, "job_status_en");
                                item.jobStatusTh = readString(responseObj, "job_status_th");
                                item.name = readString(responseObj, "name");
                                item.lastName = readString(responseObj, "lastname");
                                item.radius = readString(responseObj, "radius");
                                item.latitude = readString(responseObj, "latitude");
                                item.longitude = readString(responseObj, "longitude");
                                item.image = readString(responseObj, "image");
                                item.telephone = readString(responseObj, "telephone");
                                item.serial = readString(responseObj, "serial");
                                item.symptom = readString(responseObj, "symptom");
                                // The key "my_tech" goes to myTech and, like every other field, is
                                // "" when absent.
                                item.myTech = readString(responseObj, "my_tech");
                                item.verify = readString(responseObj, "verify");
                                item.paymentStatus = readString(responseObj, "payment_status");
                                item.serviceCost = readString(responseObj, "service_cost");
                                item.serviceUnit = readString(responseObj, "service_unit");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called after the try block, so a parse error still delivers the items
                    // gathered before it.
                    jobListListener.onSuccess(list);
                } else {
                    jobListListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                jobListListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseAppointmentResponse(data, null, sx);
                if (status != null) {
                    jobListListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in serviceNameListener and starts fetchJobList through
     * startFetchJobLists; the same name with a String id fetches prices instead.
     */
    public void requestServiceList(ServiceNameCallback callback) {
        serviceNameListener = callback;
        startFetchJobLists();
    }

    /**
     * Fetches service names from AppState.serviceNamesUrl and reports them as ServiceName objects,
     * each with an English and a Thai name.
     */
    @SuppressLint("LongLogTag")
    private void fetchJobList() {
        String link = AppState.serviceNamesUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                serviceNameListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Starts empty so that a reply with no elements gives an empty list.
                List<SettingsStore.ServiceName> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text.
                String status = parseServiceResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // One ServiceName per element in server order; each missing name
                                // becomes "".
                                SettingsStore.ServiceName item = AppState.jobLists.new ServiceName();
                                item.nameEn = readString(responseObj, "name_en");
                                item.nameTh = readString(responseObj, "name_th");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called even after a parse error, with the items collected so far.
                    serviceNameListener.onSuccess(list);
                } else {
                    serviceNameListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                serviceNameListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseServiceResponse(data, null, sx);
                if (status != null) {
                    serviceNameListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Fetches one technician profile from AppState.techProfileUrl plus the given id and reports it
     * as a single TechDetail to profileListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchProfileByTech(String job_id) {
        String link = AppState.techProfileUrl + job_id;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                profileListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // Created before parsing so the listener always receives an object on "200"; it is
                // named data1 because the callback's parameter is already called data.
                SettingsStore.TechDetail data1 = AppState.jobLists.new TechDetail();
                String status = parseProfileResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            // All elements write into data1, so with several elements the last one
                            // wins.
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                data1.name = readString(responseObj, "name");
                                data1.lastName = readString(responseObj, "lastname");
                                data1.telephone = readString(responseObj, "telephone");
                                data1.email = readString(responseObj, "email");
                                data1.profileImg = readString(responseObj, "profile_img");
                                data1.address = readString(responseObj, "address");
                                data1.district = readString(responseObj, "district");
                                data1.province = readString(responseObj, "province");
                                data1.postalCode = readString(responseObj, "postal_code");
                                data1.latitude = readString(responseObj, "latitude");
                                data1.longitude = readString(responseObj, "longitude");
                                // The server key "landenor_certification" is stored in the shorter
                                // field certification.
                                data1.certification = readString(responseObj, "landenor_certification");
                                data1.approvalDate = readString(responseObj, "approval_date");
                                data1.expiryDate = readString(responseObj, "expiry_date");
                                data1.verify = readString(responseObj, "verify");
                                data1.rating = readString(responseObj, "rating");
                                data1.ratingCount = readString(responseObj, "rating_count");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached on every "200" reply, including one whose array was empty or only
                    // partly parsed.
                    profileListener.onSuccess(data1);
                } else {
                    profileListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                profileListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseProfileResponse(data, null, sx);
                if (status != null) {
                    profileListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in profileListener, then starts fetchProfileByTech through
     * startFetchDetail.
     */
    public void requestProfile(String job_id, ProfileCallback callback) {
        profileListener = callback;
        startFetchDetail(job_id);
    }

    /**
     * Stores the callback in updateListener and starts submitJobRequest; service_id becomes the id
     * appended to AppState.jobSubmitUrl.
     */
    public void requestUpdateList(String service_id, com.google.gson.JsonObject data, SimpleCallback callback) {
        updateListener = callback;
        startSubmit(service_id, data);
    }

    /**
     * Posts the JSON body to AppState.jobSubmitUrl plus the id and reports plain success or
     * failure to updateListener.
     */
    @SuppressLint("LongLogTag")
    private void submitJobRequest(String technician_id, com.google.gson.JsonObject data) {
        // Plain concatenation: for id "7" the URL is jobSubmitUrl immediately followed by "7".
        String link = AppState.jobSubmitUrl + technician_id;
        NetworkConnect connect = new NetworkConnect();
        // Unlike the other submit methods this one uses POST rather than PUT.
        connect.postJson(link, AppState.jobLists.authToken, data, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                updateListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseBlankResponse extracts no data, so only the code decides the outcome.
                String status = parseBlankResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    updateListener.onSuccess();
                } else {
                    updateListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                updateListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseBlankResponse(data, null, sx);
                if (status != null) {
                    updateListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Fetches the customer's technicians from AppState.technicianUrl and hands each "tech_id" to
     * techListener one at a time.
     */
    @SuppressLint("LongLogTag")
    private void fetchTechIds() {
        String link = AppState.technicianUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                techListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Never filled or passed on; each id is delivered straight through the callback
                // instead.
                List<String> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text.
                String status = parseTechResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        String text = "";
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // text is reused, so each call gets this element's id; a missing
                                // key gives "".
                                text = readString(responseObj, "tech_id");
                                // The listener is called once per element, so for data
                                // [{"tech_id":"5"},{"tech_id":"9"}] it receives onSuccess("5") and
                                // then onSuccess("9"), and must cope with several calls per
                                // request.
                                techListener.onSuccess(text);
                            }
                        } else {
                            // No technician of the customer's own: still answer, with an empty id.
                            techListener.onSuccess(text);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any code other than "200" is reported once, with the server message.
                    techListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                techListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseTechResponse(data, null, sx);
                if (status != null) {
                    techListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Sends an empty form to AppState.actionUrl plus user_id and reports plain success or failure
     * to cancelJobListener.
     */
    @SuppressLint("LongLogTag")
    private void submitAction(String user_id) {
        String link = AppState.actionUrl + user_id;
        NetworkConnect connect = new NetworkConnect();
        // Passes null for both files and fields, so only the URL and token identify the action.
        connect.sendForm(link, AppState.jobLists.authToken, null, null, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                cancelJobListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                // parseSimpleAckResponse extracts no data; only the code decides the outcome.
                String status = parseSimpleAckResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    cancelJobListener.onSuccess();
                } else {
                    cancelJobListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                cancelJobListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseSimpleAckResponse(data, null, sx);
                if (status != null) {
                    cancelJobListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in cancelListener, then starts cancelAppointment through startFetchJobs.
     */
    public void requestNotify(String user_id, SubmitCallback callback) {
        cancelListener = callback;
        startFetchJobs(user_id);
    }

    /**
     * Submits a form with no fields to AppState.jobNotifyUrl and reports the "notify" and "job_id"
     * values of the reply to scheduleListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchNotifications() {
        String link = AppState.jobNotifyUrl;
        NetworkConnect connect = new NetworkConnect();
        // Uses submitForm, a different NetworkConnect call from the sendForm used by the upload,
        // with a null field set.
        connect.submitForm(link, AppState.jobLists.authToken, null, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                scheduleListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // Both start as "", so a "200" reply with an empty "data" array reports two empty
                // strings.
                String id = "";
                String text = "";
                String status = parseScheduleResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            // Each element overwrites the pair, so only the last element is
                            // reported.
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                id = readString(responseObj, "notify");
                                text = readString(responseObj, "job_id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Order (notify, job_id) matches ScheduleCallback's (notify, jobId).
                    scheduleListener.onSuccess(id, text);
                } else {
                    scheduleListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                scheduleListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseScheduleResponse(data, null, sx);
                if (status != null) {
                    scheduleListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in scheduleListener, then starts fetchNotifications through
     * startFetchSchedule.
     */
    public void requestSchedule(ScheduleCallback callback) {
        scheduleListener = callback;
        startFetchSchedule();
    }

    /**
     * Fetches appointments from AppState.appointmentsUrl and reports them as BookingItem objects
     * to appointmentListener, using the same field mapping as fetchJobs.
     */
    @SuppressLint("LongLogTag")
    private void fetchAppointments() {
        String link = AppState.appointmentsUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                appointmentListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Starts empty so that a reply with no elements gives an empty list.
                List<SettingsStore.BookingItem> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text.
                String status = parseListResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // One BookingItem per element, each bound to AppState.jobLists as
                                // an inner class.
                                SettingsStore.BookingItem item = AppState.jobLists.new BookingItem();
                                item.jobId = readString(responseObj, "job_id");
                                item.techId = readString(responseObj, "tech_id");
                                item.appointmentDate = readString(responseObj, "appointment_date");
                                item.appointmentDateEn = readString(responseObj, "appointment_date_en");
                                item.appointmentDateTh = readString(responseObj, "appointment_date_th");
                                item.appointmentTime = readString(responseObj, "appointment_time");
                                item.statusCode = readString(responseObj, "status_code");
                                item.jobTypeEn = readString(responseObj, "job_type_en");
                                item.jobTypeTh = readString(responseObj, "job_type_th");
                                item.jobStatusEn = readString(responseObj, "job_status_en");
                                item.jobStatusTh = readString(responseObj, "job_status_th");
                                item.name = readString(responseObj, "name");
                                item.lastName = readString(responseObj, "lastname");
                                item.radius = readString(responseObj, "radius");
                                item.latitude = readString(responseObj, "latitude");
                                item.longitude = readString(responseObj, "longitude");
                                item.image = readString(responseObj, "image");
                                item.telephone = readString(responseObj, "telephone");
                                item.serial = readString(responseObj, "serial");
                                item.symptom = readString(responseObj, "symptom");
                                item.myTech = readString(responseObj, "my_tech");
                                item.verify = readString(responseObj, "verify");
                                item.paymentStatus = readString(responseObj, "payment_status");
                                item.serviceCost = readString(responseObj, "service_cost");
                                item.serviceUnit = readString(responseObj, "service_unit");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called after the try block, so a parse error still delivers the items
                    // gathered before it.
                    appointmentListener.onSuccess(list);
                } else {
                    appointmentListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                appointmentListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseListResponse(data, null, sx);
                if (status != null) {
                    appointmentListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Fetches service types from AppState.serviceTypesUrl and reports them as ServiceType objects
     * to typeListListener.
     */
    @SuppressLint("LongLogTag")
    private void fetchTypeList() {
        String link = AppState.serviceTypesUrl;
        NetworkConnect connect = new NetworkConnect();
        connect.fetch(link, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {
            @Override
            public void onEmpty() {
                typeListListener.onError(null, null);
            }

            @Override
            public void onSuccess(String data) {
                // Starts empty so that a reply with no elements gives an empty list.
                List<SettingsStore.ServiceType> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder sx = new StringBuilder();
                JSONArray Jsonarray;
                // On "200" sb receives the "data" array text.
                String status = parseServiceListResponse(data, sb, sx);
                if (status != null && status.equals("200")) {
                    try {
                        Jsonarray = new JSONArray(sb.toString());
                        if (Jsonarray.length() > 0) {
                            for (int i = 0; i < Jsonarray.length(); i++) {
                                JSONObject responseObj = Jsonarray.getJSONObject(i);
                                // Each type carries English and Thai names plus its "type_code",
                                // all as strings.
                                SettingsStore.ServiceType item = AppState.jobLists.new ServiceType();
                                item.nameEn = readString(responseObj, "name_en");
                                item.nameTh = readString(responseObj, "name_th");
                                item.typeCode = readString(responseObj, "type_code");
                                list.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called even after a parse error, with the items collected so far.
                    typeListListener.onSuccess(list);
                } else {
                    typeListListener.onError(status, sx.toString());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                typeListListener.onError(null, e.toString());
            }

            @Override
            public void onError(String data) {
                StringBuilder sx = new StringBuilder();
                // Recovers the code and message from an error body.
                String status = parseServiceListResponse(data, null, sx);
                if (status != null) {
                    typeListListener.onError(status, sx.toString());
                }
            }
        });
    }

    /**
     * Stores the callback in typeListListener and starts fetchTypeList; the same name with a job
     * id fetches a status history instead.
     */
    public void requestUpdates(TypeListCallback callback) {
        typeListListener = callback;
        startFetchUpdates();
    }

    /**
     * Stores the callback in jobListListener, then starts fetchJobs through the no-argument
     * startFetchServices.
     */
    public void requestServices(JobListCallback callback) {
        jobListListener = callback;
        startFetchServices();
    }

    /**
     * Stores the callback in appointmentListener, then starts fetchAppointments through
     * startFetchServiceList.
     */
    public void requestAppointments(AppointmentListCallback callback) {
        appointmentListener = callback;
        startFetchServiceList();
    }

    /**
     * Stores the callback in techListener, then starts fetchTechIds; the callback may be called
     * several times for one request.
     */
    public void requestTechIds(TechCallback callback) {
        techListener = callback;
        startTechIds();
    }

    /**
     * Stores the callback in priceListener, then starts fetchServiceTypes through fetchProfile.
     */
    public void requestPrices(PriceCallback callback) {
        priceListener = callback;
        fetchProfile();
    }

    /**
     * Filled by fetchTechIds: onSuccess runs once per technician element, or once with "" when
     * there are none. In every callback interface here, a null status in onError means no server
     * code was read (empty reply or network failure), and a null error means the reply was empty.
     */
    public interface TechCallback {
        void onSuccess(String techId);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchServiceTypes with the "total" and "online" values of the last array element,
     * parsed as int.
     */
    public interface PriceCallback {
        void onSuccess(int total, int online);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchJobs; the list is never null but may be empty.
     */
    public interface JobListCallback {
        void onSuccess(List<SettingsStore.BookingItem> list);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchAppointments; same item type and mapping as JobListCallback, from a different
     * URL.
     */
    public interface AppointmentListCallback {
        void onSuccess(List<SettingsStore.BookingItem> list);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchJobList with English and Thai service names.
     */
    public interface ServiceNameCallback {
        void onSuccess(List<SettingsStore.ServiceName> list);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchTypeList with names and type codes.
     */
    public interface TypeListCallback {
        void onSuccess(List<SettingsStore.ServiceType> list);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchNotifications with the "notify" and "job_id" of the last element, each ""
     * when absent.
     */
    public interface ScheduleCallback {
        void onSuccess(String notify, String jobId);

        void onError(String status, String error);
    }

    /**
     * Used by requestStatus; onSuccess means submitRegistration got code "200".
     */
    public interface ResultCallback2 {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Used by requestSubmit; onSuccess means submitStatus got code "200".
     */
    public interface StatusCallback {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Used by requestCancel; onSuccess means cancelJob got code "200".
     */
    public interface ActionCallback {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Used by requestNotify; onSuccess means cancelAppointment got code "200".
     */
    public interface SubmitCallback {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Filled by uploadNotifyFile with the "notify" and "job_id" of the last element of the reply.
     */
    public interface NotifyJobCallback {
        void onSuccess(String notify, String jobId);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchServiceCosts; the list is never null but may be empty.
     */
    public interface ServiceListCallback {
        void onSuccess(List<SettingsStore.PriceItem> list);

        void onError(String status, String error);
    }

    /**
     * Filled by fetchJobDetail with one TechInfo, built from the last element when several arrive.
     */
    public interface JobDetailCallback {
        void onSuccess(SettingsStore.TechInfo techInfo);

        void onError(String status, String error);
    }

    /**
     * Used by requestCancelJob; onSuccess means submitAction got code "200".
     */
    public interface NotifyCallback {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Filled by fetchUpdateList with history entries in server order.
     */
    public interface UpdateListCallback {
        void onSuccess(List<SettingsStore.TechStatusItem> list);

        void onError(String status, String error);
    }

    /**
     * Used by requestUpdateList; onSuccess means submitJobRequest got code "200".
     */
    public interface SimpleCallback {
        void onSuccess();

        void onError(String status, String error);
    }

    /**
     * Filled by fetchProfileByTech with one TechDetail, built from the last element when several
     * arrive.
     */
    public interface ProfileCallback {
        void onSuccess(SettingsStore.TechDetail techDetail);

        void onError(String status, String error);
    }

    // Returns the response code; on "200" nothing is appended to content. The server message goes to error.
    private String parseAckResponse(String data, StringBuilder content, StringBuilder error) {
        // Starts as "" and stays so if the body is not JSON, which every caller treats as a
        // non-"200" result.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            // The "status" field is read and dropped; only "code" decides success.
            readString(response, "status");
            // readString coerces a numeric code, so {"code":200} and {"code":"200"} both give
            // "200".
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                if (content != null) {
                    content.append("");
                }
            }
            // The message is appended whatever the code; callers only pass it on when the code is
            // not "200".
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseBlankResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps and contract as parseAckResponse; submitJobRequest uses it.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                if (content != null) {
                    content.append("");
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    // Returns the response code; on "200" the "data" array goes to content. The server message goes to error.
    private String parseTechResponse(String data, StringBuilder content, StringBuilder error) {
        // For {"code":"200","message":"ok","data":[{"tech_id":"5"}]} this returns "200", puts
        // [{"tech_id":"5"}] in content and "ok" in error.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                // "data" is expected to be an array here; its JSON text is what callers parse
                // again with new JSONArray.
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            // Callers pass null for content when parsing an error body, but still pass error, so
            // the message survives.
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            // A body that is not JSON leaves status "" and puts the exception text in error.
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseNotifyResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; uploadNotifyFile uses it and reads "notify" and
        // "job_id" from the array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseSimpleResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchServiceTypes uses it and reads "online" and
        // "total" from the array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseScheduleResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchNotifications uses it.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseAppointmentResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchJobs uses it for the booking array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseServiceResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchJobList uses it for the service name array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseEmptyResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseAckResponse, with nothing put in content; submitRegistration uses it.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                if (content != null) {
                    content.append("");
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseListResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchAppointments uses it for the booking array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseServiceListResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchTypeList uses it for the service type array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseDetailResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchUpdateList uses it for the status history array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseJobResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; cancelJob uses it but reads only the code.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseStatusResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; cancelAppointment uses it but reads only the code.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseProfileResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchProfileByTech uses it for the profile array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseSimpleAckResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseAckResponse, with nothing put in content; submitAction uses it.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                if (content != null) {
                    content.append("");
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseBasicResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchJobDetail uses it for the job detail array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    private String parseReplyResponse(String data, StringBuilder content, StringBuilder error) {
        // Same steps as parseTechResponse; fetchServiceCosts uses it for the price array.
        String status = "";
        try {
            JSONObject response = new JSONObject(data);
            readString(response, "status");
            status = readString(response, "code");
            String msg = readString(response, "message");

            if (status.equals("200")) {
                JSONArray array = response.optJSONArray("data");
                if (content != null) {
                    content.append(array.toString());
                }
            }
            if (error != null) {
                error.append(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                error.append(e.toString());
            }
        }
        return status;
    }

    // Returns "" when the key is missing or not readable as a string.
    private String readString(JSONObject obj, String name) {
        // The default; it is what every caller gets for a missing key, so an absent field and an
        // empty one look the same.
        String result = "";
        try {
            // getString coerces numbers and booleans to text, so {"radius":5} gives "5"; a missing
            // key throws and is caught below.
            result = new String(obj.getString(name));
        } catch (Exception e) {
            // A failed read is only logged as a warning; parsing of the remaining fields goes on.
            Log.w(TAG, e.getMessage());
        }
        return result;
    }
}
