/*
 * Calls ServiceApiClient's service-server requests and ApiClient's payment request against the
 * BackendRule server, with a customer signed in and one technician added during setup. Each call
 * reports through a callback that writes got[0], and await polls that slot, so it is reset to null
 * before every call. Errors are written there too, so a failed call ends the wait and fails a
 * later assertion instead of hanging. book places a repair job and returns its id; tests then move
 * the job along server-side with acceptJob and completeJob before calling the client. The first
 * test follows one job from service types and prices, through costing, listing and detail, to
 * cancellation.
 */
package app.landenor.landenor_denki_air_con;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.landenor.libs.SettingsStore;
import app.landenor.standin.BackendService;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The service server calls of the service, cleaning, repair and booking screens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiClientTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * got[0] carries the outcome of the latest callback, whether a value or an error text.
     */
    private final Object[] got = new Object[2];
    /**
     * Id of the technician added in setup, used for accepting jobs, the favourite and the profile.
     */
    private String techId;

    @Before
    public void signIn() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("email", "cy@example.com");
        params.put("password", "secret1");
        params.put("device_id", "fcm-1");
        // Signs in with email, password and device id; on error the slot holds "error <code>".
        new ApiClient().submitParams(params, new ApiClient.ParamsCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String code) { got[0] = "error " + code; }
        });
        await(() -> got[0] != null);
        // Added directly on the server, not through the app.
        techId = backend.server.service.addTechnician("Tan", "Dee", "0899999999", true);
        // Cleared so the next call's wait does not pass on the sign-in's "ok".
        got[0] = null;
    }

    private String book() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("serial", "6E000000030000");
        params.put("symptom", "Not cooling");
        params.put("appointment_datetime", "2030-01-02 10:00:00");
        params.put("telephone", "0812345678");
        params.put("latitude", "13.7");
        params.put("longitude", "100.5");
        params.put("type", "1");
        // Books with no image files; the callback stores the new job id, or "error <status>" on
        // failure.
        new ServiceApiClient().requestUpload(new HashMap<String, File>(), params, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String jobId) { got[0] = jobId; }
            public void onError(String status, String error) { got[0] = "error " + status; }
        });
        await(() -> got[0] != null);
        // On failure this returns the error text rather than a job id.
        return (String) got[0];
    }

    @Test
    public void typesCountsCostsAndABookingToItsCancel() throws Exception {
        // This overload of requestUpdates, with no job id, lists service types; the one with a job
        // id, used later, returns the job's status history.
        new ServiceApiClient().requestUpdates(new ServiceApiClient.TypeListCallback() {
            public void onSuccess(List<SettingsStore.ServiceType> list) { got[0] = list; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertEquals("Cleaning", ((List<SettingsStore.ServiceType>) got[0]).get(0).nameEn);

        got[0] = null;
        new ServiceApiClient().requestPrices(new ServiceApiClient.PriceCallback() {
            // Reported as "total/online"; with the single technician added in setup the expected
            // value is "1/1".
            public void onSuccess(int total, int online) { got[0] = total + "/" + online; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertEquals("1/1", got[0]);

        got[0] = null;
        new ServiceApiClient().requestServiceList("12000", new ServiceApiClient.ServiceListCallback() {
            public void onSuccess(List<SettingsStore.PriceItem> list) { got[0] = list; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        // The first price item's serviceId and cost are reused below to build the job's cost
        // summary.
        SettingsStore.PriceItem price = ((List<SettingsStore.PriceItem>) got[0]).get(0);
        assertEquals("500", price.cost);

        got[0] = null;
        String jobId = book();
        BackendService.Job job = backend.server.service.jobs.get(jobId);
        assertEquals("6E000000030000", job.serial);

        // PriceSummaryItem is an inner class, so it is created on the AppState.jobLists instance;
        // the item is added to that shared summary, which is then turned into a JsonObject by a
        // Gson round trip.
        SettingsStore.PriceSummaryItem item = AppState.jobLists.new PriceSummaryItem();
        item.priceId = price.serviceId;
        item.price = price.cost;
        item.serial = job.serial;
        AppState.jobLists.priceSummary.items.add(item);
        JsonObject costs = new Gson().fromJson(new Gson().toJson(AppState.jobLists.priceSummary), JsonObject.class);
        got[0] = null;
        new ServiceApiClient().requestUpdateList(jobId, costs, new ServiceApiClient.SimpleCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        // The server parses the item's "500" price into the job's numeric cost.
        assertEquals(500.0, job.cost, 0);

        got[0] = null;
        new ServiceApiClient().requestAppointments(new ServiceApiClient.AppointmentListCallback() {
            public void onSuccess(List<SettingsStore.BookingItem> list) { got[0] = list; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        // The job just booked is the first item in the appointment list.
        assertEquals(jobId, ((List<SettingsStore.BookingItem>) got[0]).get(0).jobId);

        got[0] = null;
        new ServiceApiClient().requestJobDetail(jobId, new ServiceApiClient.JobDetailCallback() {
            public void onSuccess(SettingsStore.TechInfo info) { got[0] = info; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertEquals("Not cooling", ((SettingsStore.TechInfo) got[0]).symptom);

        got[0] = null;
        new ServiceApiClient().requestCancel(jobId, new ServiceApiClient.ActionCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        // After cancelling, the server job's status code is "5"; the history's last entry and the
        // job list report the same state.
        assertEquals("5", job.status);

        got[0] = null;
        new ServiceApiClient().requestUpdates(jobId, new ServiceApiClient.UpdateListCallback() {
            public void onSuccess(List<SettingsStore.TechStatusItem> list) { got[0] = list; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        List<SettingsStore.TechStatusItem> history = (List<SettingsStore.TechStatusItem>) got[0];
        assertEquals("Cancelled", history.get(history.size() - 1).nameEn);

        got[0] = null;
        new ServiceApiClient().requestServices(new ServiceApiClient.JobListCallback() {
            public void onSuccess(List<SettingsStore.BookingItem> list) { got[0] = list; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertEquals("5", ((List<SettingsStore.BookingItem>) got[0]).get(0).statusCode);
    }

    @Test
    public void technicianFavouriteRatingAndProfile() throws Exception {
        // The job is accepted and completed before it is rated.
        String jobId = book();
        backend.server.service.acceptJob(jobId, techId);
        backend.server.service.completeJob(jobId);

        JsonObject rating = new JsonObject();
        rating.addProperty("rating", "4");
        got[0] = null;
        // The rating body carries no job id; the assertion checks that the server applied it to
        // the booked job.
        new ServiceApiClient().requestSubmit(rating, new ServiceApiClient.StatusCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertEquals("4", backend.server.service.jobs.get(jobId).rating);

        JsonObject favourite = new JsonObject();
        favourite.addProperty("tech_id", techId);
        got[0] = null;
        // requestStatus with a tech_id adds that technician to the account's favourites.
        new ServiceApiClient().requestStatus(favourite, new ServiceApiClient.ResultCallback2() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        assertTrue(backend.server.accounts.account("cy@example.com").favouriteTechs.contains(techId));

        got[0] = null;
        new ServiceApiClient().requestProfile(techId, new ServiceApiClient.ProfileCallback() {
            public void onSuccess(SettingsStore.TechDetail detail) { got[0] = detail; }
            public void onError(String status, String error) { got[0] = error; }
        });
        await(() -> got[0] != null);
        SettingsStore.TechDetail detail = (SettingsStore.TechDetail) got[0];
        assertEquals("Tan", detail.name);
        // ratingCount is "1", coming from the single rating just submitted.
        assertEquals("1", detail.ratingCount);

        got[0] = null;
        // Cancelling a completed job fails; the error is stored with the "error" prefix so the
        // startsWith check can tell it apart from "ok".
        new ServiceApiClient().requestCancel(jobId, new ServiceApiClient.ActionCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String status, String error) { got[0] = "error " + status; }
        });
        await(() -> got[0] != null);
        assertTrue(((String) got[0]).startsWith("error"));
    }

    /**
     * Clears the slot and requests a payment; on success the slot holds the returned token, and on
     * failure "error <code>".
     */
    private void pay(String jobId, String amount) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("job_id", jobId);
        params.put("amount", amount);
        got[0] = null;
        new ApiClient().submitPayment(params, new ApiClient.PaymentCallback() {
            public void onSuccess(String token) { got[0] = token; }
            public void onError(String code, String msg) { got[0] = "error " + code; }
        });
        await(() -> got[0] != null);
    }

    @Test
    public void paymentTokenForTheCostOfADoneJob() throws Exception {
        String jobId = book();
        // The cost is set on the server job before completion, so the payment must match 800.
        backend.server.service.jobs.get(jobId).cost = 800;
        backend.server.service.acceptJob(jobId, techId);
        backend.server.service.completeJob(jobId);
        pay(jobId, "500");
        // An amount below the job's cost is rejected.
        assertTrue(((String) got[0]).startsWith("error"));
        pay(jobId, "800");
        // The matching amount returns the token that the server stored on the job.
        assertEquals(backend.server.service.jobs.get(jobId).paymentToken, got[0]);
    }
}
