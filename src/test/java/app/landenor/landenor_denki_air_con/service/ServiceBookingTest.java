/*
 * Robolectric tests that drive the drawer shell's service page (drawer row 7) and bookings page
 * (row 8) against the in-process backend that BackendRule supplies. setUp adds two technicians,
 * only one of them online, signs up an account through ApiClient and seeds AppState with a single
 * unit. Each test then opens the shell, picks a drawer row and steps through the fragments shown
 * in the cleaning content frame, tapping views as a user would. Results are checked on screen and
 * in the backend's job and account stores. The bookings tests instead create jobs directly through
 * ServiceApiClient via book(). Timed waits are crossed with BackendRule.idle, which moves the
 * clock past the 45 s search windows.
 */
package app.landenor.landenor_denki_air_con.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.Booking.BookingPayment;
import app.landenor.landenor_denki_air_con.Booking.ComingBookingFragment;
import app.landenor.landenor_denki_air_con.Booking.HistoryBookingFragment;
import app.landenor.landenor_denki_air_con.Booking.BookingTechInfo_Dialog2;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.MyFirebaseMessagingService;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairSelectAcFragment;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairSelectProblemFragment;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairSelectProblem_PictView;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairWaitFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningBookDoneFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningSelectAcFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningSelectLocationFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningSelectPriceFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningSelectPriceList;
import app.landenor.libs.AirStatus;
import app.landenor.libs.SettingsStore;
import app.landenor.standin.BackendService;
import app.landenor.standin.PlayServicesHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer pages 7 (service) and 8 (bookings): service types, cleaning and repair requests, the technician pages, bookings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBookingTest {
    /**
     * JUnit only applies a rule held in a public field; the rule's server gives the tests its job
     * service, accounts, image store and push sink.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The backend's job and technician store, read by the assertions and driven directly with
     * acceptJob and completeJob.
     */
    private BackendService service;
    /**
     * Id of the online technician; every accept, complete and favourite check uses this one.
     */
    private String techId;
    /**
     * Controller of the most recently started shell, kept so pickCleaning can pause and resume it
     * around the price list activity and a test can destroy it.
     */
    private ActivityController<DeviceManagement> shellController;

    @Before
    public void setUp() throws Exception {
        // Granted up front because the flows start a map-based place step and an ACTION_CALL
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE);
        service = backend.server.service;
        // One online and one offline technician: the start page then shows 2 in the database and 1
        // online, and the repair wait page reports 1 technician notified.
        techId = service.addTechnician("Somchai", "Dee", "0899999999", true);
        service.addTechnician("Anan", "Rak", "0877777777", false);
        // The telephone given here is what the place step pre-fills and what each booked job
        // carries as its telephone.
        signUp("nid@example.com", "0833333333");
        // The account's unit, as the login stores it; the device page makes its client.
        AppState.systemInfo.sessions.clear();
        AirStatus unit = new AirStatus();
        unit.identity.serial = "6E0A0F1234567";
        unit.identity.name = "Bedroom";
        unit.timerState.setWord14((short) 12);
        unit.applyStatus();
        AppState.systemInfo.addStatus(unit);
    }

    /** Signs up (which logs in) through the app's own call. */
    private static void signUp(String email, String telephone) throws Exception {
        // One-slot array the anonymous callback can write to; null means no answer yet, which is
        // what the await below polls.
        final String[] got = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret1");
        params.put("telephone", telephone);
        params.put("device_id", "fcm-services");
        new ApiClient().submitParams(params, new ApiClient.ParamsCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String code) { got[0] = "error " + code; }
        });
        BackendRule.await(() -> got[0] != null);
        // An error answer fails here with its code visible, as "error <code>".
        assertEquals("ok", got[0]);
    }

    /** The drawer shell as the login screen opens it. */
    private DeviceManagement startShell() {
        // The shell is given an empty IP list, so its units come only from AppState.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManagement.class)
                .putStringArrayListExtra("IP_LIST", new ArrayList<String>());
        // setup() runs create, start and resume; the controller is kept for later lifecycle calls.
        shellController = Robolectric.buildActivity(DeviceManagement.class, intent).setup();
        return shellController.get();
    }

    /** The drawer shell as the login screen opens it, with the drawer page picked as the user does. */
    private DeviceManagement openPage(int position) throws Exception {
        DeviceManagement shell = startShell();
        // Waits until the shell has made a client for the one seeded unit before any page is
        // picked.
        await(() -> UnitAirClient.airUnits.size() == 1);
        ListView drawer = shell.findViewById(R.id.listDrawer);
        // performItemClick needs the row view, taken from the drawer's adapter; the position is
        // passed as both position and id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Page fragments are tagged with their drawer position as a string, so finding "7" or "8"
        // means that page is in place.
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("" + position) != null);
        return shell;
    }

    /** Runs the main looper (clock included) until the condition holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Both limits are passed explicitly here, while signUp and book use the rule's shorter
        // form.
        BackendRule.await(done, 10000, 10);
    }

    /** Runs the main looper a while, for the threads that post to it. */
    private static void settle() throws Exception {
        // A fixed 300 ms wall-clock window: await keeps the main looper running until it passes,
        // so anything background threads post in that time gets handled.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The view of the step shown in the service pages' frame, once it is of the given type. */
    private static View step(DeviceManagement shell, Class<? extends Fragment> type) throws Exception {
        // Every service step sits in the same frame, so the wait holds until the fragment there is
        // of the requested type and has its view.
        await(() -> {
            Fragment f = shell.getSupportFragmentManager().findFragmentById(R.id.cleaning_content_frame);
            return type.isInstance(f) && f.getView() != null;
        });
        return shell.getSupportFragmentManager().findFragmentById(R.id.cleaning_content_frame).getView();
    }

    /**
     * A RecyclerView only creates view holders once measured and laid out; a 0 spec measures
     * unspecified and the 1000 by 4000 layout box decides which positions get a holder. Calling it
     * again after the data changes refreshes the holders.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /**
     * Throws if the id is missing or not a TextView, which fails the calling test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceStartShowsTechnicianCountsAndTypes() throws Exception {
        DeviceManagement shell = openPage(7);
        View select = step(shell, ServiceSelectFragment.class);
        // The start page is ready once the total reads 2, the two technicians from setUp, and the
        // type list has its adapter.
        await(() -> text(select, R.id.txtTechInDataBase).equals("2") && list(select, R.id.recycACList).getAdapter() != null);
        assertEquals("1", text(select, R.id.txtTechOnline));
        RecyclerView types = list(select, R.id.recycACList);
        // Four service types; row 1 is cleaning, and Next stays disabled until a type is picked.
        assertEquals(4, types.getAdapter().getItemCount());
        assertEquals("Cleaning", text(types.findViewHolderForAdapterPosition(1).itemView, R.id.txtTypeName));
        assertFalse(select.findViewById(R.id.btnNext).isEnabled());
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        select.findViewById(R.id.btnNext).performClick();
        step(shell, CleaningSelectAcFragment.class);
        // Picking cleaning sets the current job's type to "1", which the cleaning booking later
        // sends as the job type.
        assertEquals("1", AppState.jobLists.currentJob.type);
    }

    /** Page 7: picks the service type of the given row of the type list. */
    private static void pickType(DeviceManagement shell, int row) throws Exception {
        // Row 1 of the list is cleaning and row 2 is repair, as the callers use them.
        View select = step(shell, ServiceSelectFragment.class);
        await(() -> list(select, R.id.recycACList).getAdapter() != null);
        list(select, R.id.recycACList).findViewHolderForAdapterPosition(row).itemView.performClick();
        select.findViewById(R.id.btnNext).performClick();
    }

    /** Page 7, cleaning: the unit and its price from the server's price list; returns the place step. */
    private View pickCleaning(DeviceManagement shell) throws Exception {
        pickType(shell, 1);
        View units = step(shell, CleaningSelectAcFragment.class);
        RecyclerView unitList = list(units, R.id.recycACList);
        // Row 0 of the unit list carries the technician counts and the unit card is row 2; waiting
        // on row 0's "2" means the counts have loaded.
        await(() -> text(unitList.findViewHolderForAdapterPosition(0).itemView, R.id.txtTechInDataBase).equals("2"));
        View card = unitList.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Bedroom", text(card, R.id.txtAirName));
        card.findViewById(R.id.cardSelectView).performClick();
        units.findViewById(R.id.btnNext).performClick();

        View prices = step(shell, CleaningSelectPriceFragment.class);
        assertFalse(prices.findViewById(R.id.btnNext).isEnabled());
        // The edit button on the first price row starts the price list activity; the test takes
        // its intent from the shadow instead of letting it run.
        list(prices, R.id.recycPriceList).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgBtnEdit).performClick();
        Intent edit = shadowOf(shell).getNextStartedActivity();
        assertEquals("12000", edit.getStringExtra("EXTRA_BTU"));
        // The shell is paused while the price list activity is in front and resumed after it
        // finishes, so the price step shows the chosen price of 500 when it comes back.
        shellController.pause();
        CleaningSelectPriceList priceList = Robolectric.buildActivity(CleaningSelectPriceList.class, edit).setup().get();
        await(() -> ((RecyclerView) priceList.findViewById(R.id.recycPriceList)).getAdapter() != null);
        RecyclerView options = list(priceList.getWindow().getDecorView(), R.id.recycPriceList);
        assertEquals(2, options.getAdapter().getItemCount());
        options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chbPriceList).performClick();
        // Ticking an option closes the price list at once.
        assertTrue(priceList.isFinishing());
        shellController.resume();
        assertEquals("500", text(prices, R.id.txtPrice));
        prices.findViewById(R.id.btnNext).performClick();
        return step(shell, CleaningSelectLocationFragment.class);
    }

    /** The cleaning's place step, once its map is up and centred on the home. */
    private View placeOnTheMap(DeviceManagement shell) throws Exception {
        View place = pickCleaning(shell);
        // The fragment itself is needed to reach its googleMap field.
        CleaningSelectLocationFragment location = (CleaningSelectLocationFragment) shell.getSupportFragmentManager().findFragmentById(R.id.cleaning_content_frame);
        await(() -> location.googleMap != null);
        settle();
        // The map centre set here is what the booking sends as its place, checked later as
        // latitude 13.75 and longitude 100.5.
        location.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(13.75, 100.5), 17));
        settle();
        return place;
    }

    @Test
    public void cleaningBookingSendsTheJobAndItsCostList() throws Exception {
        DeviceManagement shell = openPage(7);
        View place = placeOnTheMap(shell);
        // Pre-filled from the account's telephone given at sign-up.
        assertEquals("0833333333", text(place, R.id.eTxtPhone));
        // The pickers' OK: 15 Jan 2031, 09:30.
        place.findViewById(R.id.txtDate).performClick();
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("Select date") != null);
        ((CleaningSelectLocationFragment.DatePickerFragment) shell.getSupportFragmentManager().findFragmentByTag("Select date")).onDateSet(null, 2031, 0, 15);
        place.findViewById(R.id.txtTime).performClick();
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("Select time") != null);
        ((CleaningSelectLocationFragment.TimePickerFragment) shell.getSupportFragmentManager().findFragmentByTag("Select time")).onTimeSet(null, 9, 30);
        // The date text follows dd/MM/yyyy, while the job sent to the server uses yyyy-MM-dd
        // HH:mm:ss.
        assertEquals("15/01/2031", text(place, R.id.txtDate));
        place.findViewById(R.id.btnBook).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("15/01/2031 09:30", text(confirm.getWindow().getDecorView(), R.id.txtDateTime));
        assertEquals("1", text(confirm.getWindow().getDecorView(), R.id.txtDevice));
        // Total 468 plus VAT 32 make the net 500 of the one price picked.
        assertEquals("468", text(confirm.getWindow().getDecorView(), R.id.txtTotal));
        assertEquals("32", text(confirm.getWindow().getDecorView(), R.id.txtVat));
        assertEquals("500", text(confirm.getWindow().getDecorView(), R.id.txtNet));
        confirm.findViewById(R.id.btnDone).performClick();

        // Done replaces the confirm step, and the only job in the backend is the one just sent.
        View done = step(shell, CleaningBookDoneFragment.class);
        BackendService.Job job = service.jobs.values().iterator().next();
        assertEquals("6E0A0F1234567", job.serial);
        assertEquals("1", job.type);
        assertEquals("2031-01-15 09:30:00", job.appointment);
        assertEquals("0833333333", job.telephone);
        assertEquals(13.75, Double.parseDouble(job.latitude), 1e-6);
        assertEquals(100.5, Double.parseDouble(job.longitude), 1e-6);
        assertEquals(500.0, job.cost, 0);
        // One cost item, for the single unit and price picked.
        assertEquals(1, job.costItems.length());
        done.findViewById(R.id.btnDone).performClick();
        // Done on the final step leads to the bookings page, tag "8".
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("8") != null);
    }

    /** Page 7, repair: the unit, the first problem and the given number of camera photos; returns the problem step. */
    private View pickRepair(DeviceManagement shell, int photos) throws Exception {
        pickType(shell, 2);
        View units = step(shell, RepairSelectAcFragment.class);
        // Row 0 of the repair unit list shows the online technician count; the unit card is row 2,
        // as in the cleaning list.
        await(() -> text(list(units, R.id.recycACList).findViewHolderForAdapterPosition(0).itemView, R.id.txtTechOnline).equals("1"));
        list(units, R.id.recycACList).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cardSelectView).performClick();
        units.findViewById(R.id.btnNext).performClick();
        View problem = step(shell, RepairSelectProblemFragment.class);
        await(() -> list(problem, R.id.recycProblemList).getAdapter() != null);
        RecyclerView problems = list(problem, R.id.recycProblemList);
        // Six problems are listed, and the first one, "Not cooling", is picked.
        assertEquals(6, problems.getAdapter().getItemCount());
        assertEquals("Not cooling", text(problems.findViewHolderForAdapterPosition(0).itemView, R.id.txtProblem));
        problems.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardSelectView).performClick();
        // Each photo goes through the grid cell's dialog, the picture activity and a faked camera
        // result, and ends with the shell receiving the picture activity's result.
        for (int i = 0; i < photos; i++) {
            // Laid out again on every pass so the holders match the grid after the previous photo.
            RecyclerView grid = list(problem, R.id.recyclerGrid);
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imgViewBefore).performClick();
            // The photo dialog is reached through a static field on the fragment.
            RepairSelectProblemFragment.picDialog.findViewById(R.id.btnCamera).performClick();
            Intent open = shadowOf(shell).getNextStartedActivityForResult().intent;
            RepairSelectProblem_PictView camera = Robolectric.buildActivity(RepairSelectProblem_PictView.class, open).setup().get();
            Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            // A 16 by 16 bitmap in the "data" extra stands in as the camera's thumbnail result.
            Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", photo));
            assertTrue(camera.isFinishing());
            // The picture activity's result code and intent go back to the shell as the answer to
            // the intent the shell started.
            shadowOf(shell).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        }
        return problem;
    }

    @Test
    public void repairRequestSendsProblemsAndPhotosThenWaitsForATechnician() throws Exception {
        DeviceManagement shell = openPage(7);
        View problem = pickRepair(shell, 3);
        // Three photos, three grid entries.
        assertEquals(3, list(problem, R.id.recyclerGrid).getAdapter().getItemCount());
        problem.findViewById(R.id.btnNext).performClick();

        View wait = step(shell, RepairWaitFragment.class);
        BackendService.Job job = service.jobs.values().iterator().next();
        assertEquals("2", job.type);
        assertEquals("6E0A0F1234567", job.serial);
        assertEquals("Not cooling", job.symptom);
        assertEquals("0833333333", job.telephone);
        assertEquals(3, job.problemImages.split(",").length);
        // Only the online technician of the two is notified.
        assertEquals("Notified\n1 technicians", text(wait, R.id.txtWaitStatus));
        // No technician takes it in 45 s: the search widens (technicians notified), then times out.
        settle();
        BackendRule.idle(46000);
        await(() -> job.status.equals("2") && text(wait, R.id.txtTimeWait).equals("0:45"));
        settle();
        BackendRule.idle(46000);
        await(() -> job.status.equals("6"));
        assertEquals(View.VISIBLE, wait.findViewById(R.id.btnTryAgain).getVisibility());
        assertEquals(shell.getString(R.string.service_cleaning_time_out), text(wait, R.id.txtWaitTitle));
        wait.findViewById(R.id.btnTryAgain).performClick();
        // Try again leads to the bookings page.
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("8") != null);
    }

    /** The server's pushes reach the app's push service as Play services hands them over; returns the last data. */
    private Map<String, String> deliverPushes() {
        // The returned map stays live: the sink fills it as later server pushes arrive, and putAll
        // keeps keys from earlier pushes unless a later one replaces them.
        final Map<String, String> last = new HashMap<>();
        // Firebase's provider, made as the system does at process start, tells the messaging service the app is in the foreground.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        backend.server.pushSink = push -> {
            // Each service start that Play services makes is taken off the shadow's
            // started-service queue, then run directly as a created and started
            // MyFirebaseMessagingService.
            for (Intent started : PlayServicesHost.deliverPush(RuntimeEnvironment.getApplication(), "server", push.title, push.body, push.data)) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
            }
            last.putAll(push.data);
        };
        return last;
    }

    @Test
    public void acceptedPageThenCompleteWithRatingAndFavourite() throws Exception {
        // The sink has to be set before the job flow so the accept and complete pushes reach the
        // app.
        Map<String, String> push = deliverPushes();
        DeviceManagement shell = openPage(7);
        pickRepair(shell, 0).findViewById(R.id.btnNext).performClick();
        step(shell, RepairWaitFragment.class);
        String jobId = service.jobs.keySet().iterator().next();
        // A 20 by 10 PNG; its width of 20 shows that the technician image came from the backend.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.server.images.put("tech1.png", png.toByteArray());
        service.technicians.get(techId).image = "tech1.png";
        // Accepting on the server, with pushes routed to the app, moves the wait step to the
        // accepted step.
        service.acceptJob(jobId, techId);
        View accepted = step(shell, ServiceTechAcceptFragment.class);
        await(() -> text(accepted, R.id.txtTechName).equals("Somchai Dee"));
        assertEquals("0899999999", text(accepted, R.id.txtTelephone));
        ImageView photo = accepted.findViewById(R.id.imgTech);
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 20);
        accepted.findViewById(R.id.btnDone).performClick();
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("8") != null);

        service.completeJob(jobId);
        // The completion push carries status "complete" and the job id used below.
        assertEquals("complete", push.get("status"));
        // The user taps the notice: MainActivity stores its job and status, and the shell opens page 7 for them.
        RuntimeEnvironment.getApplication().getSharedPreferences("JOB_PREFS", 0).edit()
                .putString("job_id", push.get("job_id")).putString("status", push.get("status")).commit();
        // A fresh shell reads the stored job and status and opens the complete step on its own.
        DeviceManagement again = startShell();
        View complete = step(again, ServiceTechCompleteFragment.class);
        await(() -> text(complete, R.id.txtTechName).equals("Somchai Dee"));
        ((RatingBar) complete.findViewById(R.id.ratingBar)).setRating(4);
        complete.findViewById(R.id.chkCusTech).performClick();
        // Done sends the 4-star rating and, with the box ticked, adds the technician to the
        // account's favourites, then returns to page 8.
        complete.findViewById(R.id.btnDone).performClick();
        await(() -> again.getSupportFragmentManager().findFragmentByTag("8") != null);
        assertEquals("4", service.jobs.get(jobId).rating);
        assertTrue(backend.server.accounts.account("nid@example.com").favouriteTechs.contains(techId));
    }

    /** A job booked with the app's own calls: the request (with its photos), then its cost list. */
    private String book(String type, Calendar when, Map<String, File> photos, int price) throws Exception {
        // Slot 0 holds the job id (or an error), slot 1 the cost list answer. Type "1" gets
        // symptom "-" and other types "Not cooling". The US locale keeps the appointment digits
        // ASCII.
        final String[] got = new String[2];
        Map<String, String> p = new HashMap<>();
        p.put("serial", "6E0A0F1234567");
        p.put("symptom", type.equals("1") ? "-" : "Not cooling");
        p.put("appointment_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when.getTime()));
        p.put("telephone", "0833333333");
        p.put("latitude", "13.7");
        p.put("longitude", "100.5");
        p.put("type", type);
        // photos may be null, as most callers pass it, for a request without images.
        new ServiceApiClient().requestUpload(photos, p, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String jobId) { got[0] = jobId; }
            public void onError(String code, String msg) { got[0] = "error " + code; }
        });
        BackendRule.await(() -> got[0] != null);
        // One cost item for the unit at the given price; a price of 700 later shows up as JOB_COST
        // "700" and "700THB".
        JsonObject cost = new JsonParser().parse("{\"items\":[{\"priceId\":\"1\",\"price\":\"" + price + "\",\"serial\":\"6E0A0F1234567\"}]}").getAsJsonObject();
        new ServiceApiClient().requestUpdateList(got[0], cost, new ServiceApiClient.SimpleCallback() {
            public void onSuccess() { got[1] = "ok"; }
            public void onError(String code, String msg) { got[1] = "error " + code; }
        });
        BackendRule.await(() -> got[1] != null);
        assertEquals("ok", got[1]);
        return got[0];
    }

    private static Calendar inHours(int hours) {
        // Relative to now, so a negative count gives a past time; inHours(-48) is two days ago and
        // lands in the history list.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    private static View card(DeviceManagement shell, int list, int position) {
        // Uses the list helper, so the list is laid out first and a missing position gives a null
        // holder.
        return list(shell.getWindow().getDecorView(), list).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void bookingsListCallCancelFavouritePayAndDetails() throws Exception {
        // Three jobs: 72 h ahead (may be cancelled), 3 h ahead (under a day, so no cancel) and a
        // repair with one photo 48 h ago, completed below so it is in history.
        String ahead = book("1", inHours(72), null, 500);
        String soon = book("1", inHours(3), null, 500);
        File photo = File.createTempFile("problem", ".png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(photo.toPath(), png.toByteArray());
        Map<String, File> photos = new HashMap<>();
        photos.put("problem_img1", photo);
        String done = book("2", inHours(-48), photos, 700);
        // All three are accepted so every card has a technician to show.
        for (String id : new String[]{ahead, soon, done}) service.acceptJob(id, techId);
        service.completeJob(done);
        // The same 30-px-wide PNG serves as the technician image, so width 30 identifies it on the
        // card.
        backend.server.images.put("tech1.png", png.toByteArray());
        service.technicians.get(techId).image = "tech1.png";

        DeviceManagement shell = openPage(8);
        await(() -> shell.findViewById(R.id.recycComingList) != null && shell.findViewById(R.id.recycACList) != null
                && list(shell.getWindow().getDecorView(), R.id.recycComingList).getAdapter() != null
                && list(shell.getWindow().getDecorView(), R.id.recycACList).getAdapter() != null);
        settle();
        // The two future jobs are upcoming; the completed one is not.
        assertEquals(2, list(shell.getWindow().getDecorView(), R.id.recycComingList).getAdapter().getItemCount());
        View first = card(shell, R.id.recycComingList, 0);
        assertEquals("Somchai Dee", text(first, R.id.txtName));
        ImageView techPhoto = first.findViewById(R.id.imgViewTech);
        await(() -> techPhoto.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) techPhoto.getDrawable()).getBitmap().getWidth() == 30);
        assertEquals(View.VISIBLE, first.findViewById(R.id.frmLayoutCancel).getVisibility());
        // Less than a day ahead: no cancel.
        assertEquals(View.GONE, card(shell, R.id.recycComingList, 1).findViewById(R.id.frmLayoutCancel).getVisibility());
        first.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0899999999", call.getDataString());
        first.findViewById(R.id.btnCancel).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the cancel moves that job from upcoming to history: 1 and 2 rows, and status
        // "5" on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(shell.getWindow().getDecorView(), R.id.recycComingList).getAdapter().getItemCount() == 1
                && list(shell.getWindow().getDecorView(), R.id.recycACList).getAdapter().getItemCount() == 2);
        assertEquals("5", service.jobs.get(ahead).status);

        settle();
        // After the cancel, row 1 of the history list is the completed repair.
        View history = card(shell, R.id.recycACList, 1);
        assertEquals("repair (Completed)", text(history, R.id.txtJob));
        history.findViewById(R.id.btnPayment).performClick();
        Intent pay = shadowOf(shell).getNextStartedActivity();
        assertEquals(BookingPayment.class.getName(), pay.getComponent().getClassName());
        assertEquals(done, pay.getStringExtra("JOB_ID"));
        // The payment screen gets the job id and its cost as text.
        assertEquals("700", pay.getStringExtra("JOB_COST"));
        history.findViewById(R.id.imgViewFavourite).performClick();
        // Favouriting from the history card reaches the server's account asynchronously, hence the
        // wait.
        await(() -> backend.server.accounts.account("nid@example.com").favouriteTechs.contains(techId));

        history.findViewById(R.id.cardTechView).performClick();
        // The details screen is started for result; the test builds it from that intent.
        Intent open = shadowOf(shell).getNextStartedActivityForResult().intent;
        BookingTechInfo_Dialog2 details = Robolectric.buildActivity(BookingTechInfo_Dialog2.class, open).setup().get();
        View root = details.getWindow().getDecorView();
        await(() -> text(root, R.id.txtUserName).equals("Somchai Dee") && text(root, R.id.txtProblems).equals("Not cooling")
                && root.findViewById(R.id.layoutStatus3).getVisibility() == View.VISIBLE);
        assertEquals("Job ID: " + done, text(root, R.id.txtJobID));
        assertEquals("repair - Completed", text(root, R.id.txtJobStatus));
        assertEquals("700THB", text(root, R.id.txtInstallPrice));
        assertEquals("Completed", text(root, R.id.txtStatus3Title));
        // Status row 4 stays hidden for a job that ended at completed.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.layoutStatus4).getVisibility());
        ImageView problem = root.findViewById(R.id.imgViewProblem1);
        // Width 30 shows that the uploaded problem photo was loaded back from the backend.
        await(() -> problem.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) problem.getDrawable()).getBitmap().getWidth() == 30);
    }

    @Test
    public void bookingWithoutAPhoneIsNotSentAndTheDialogStillCancels() throws Exception {
        DeviceManagement shell = openPage(7);
        View place = pickCleaning(shell);
        ((EditText) place.findViewById(R.id.eTxtPhone)).setText("");
        place.findViewById(R.id.btnBook).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btnDone).performClick();
        settle();
        assertTrue(service.jobs.isEmpty());
        assertEquals(View.INVISIBLE, confirm.findViewById(R.id.pgressBarLayout).getVisibility());
        confirm.findViewById(R.id.btnCancel).performClick();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void okAgainAfterARefusedCostListBooksTheSameJobOnce() throws Exception {
        DeviceManagement shell = openPage(7);
        View place = placeOnTheMap(shell);
        place.findViewById(R.id.btnBook).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The server refuses the cost list (no items): the job is made, the dialog stays open.
        ArrayList<SettingsStore.PriceSummaryItem> picked = AppState.jobLists.priceSummary.items;
        // An empty item list makes the server refuse the cost list after creating the job. The
        // same list is put back before the second OK, which must reuse that job: still one job,
        // now costing 500.
        AppState.jobLists.priceSummary.items = new ArrayList<>();
        confirm.findViewById(R.id.btnDone).performClick();
        await(() -> service.jobs.size() == 1 && confirm.findViewById(R.id.pgressBarLayout).getVisibility() == View.INVISIBLE);
        AppState.jobLists.priceSummary.items = picked;
        confirm.findViewById(R.id.btnDone).performClick();
        step(shell, CleaningBookDoneFragment.class);
        assertEquals(1, service.jobs.size());
        assertEquals(500.0, service.jobs.values().iterator().next().cost, 0);
    }

    @Test
    public void cancelOnTheWaitPageCancelsTheRequest() throws Exception {
        DeviceManagement shell = openPage(7);
        pickRepair(shell, 0).findViewById(R.id.btnNext).performClick();
        View wait = step(shell, RepairWaitFragment.class);
        wait.findViewById(R.id.btnCancel).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step(shell, ServiceSelectFragment.class);
        assertEquals("5", service.jobs.values().iterator().next().status);
    }

    @Test
    public void theWiderSearchAnsweringAfterTheUserLeftStartsNoCountdown() throws Exception {
        DeviceManagement shell = openPage(7);
        pickRepair(shell, 0).findViewById(R.id.btnNext).performClick();
        step(shell, RepairWaitFragment.class);
        BackendService.Job job = service.jobs.values().iterator().next();
        settle();
        // The first 45 s run out and the wider search goes out; the user leaves while the server is still at it.
        synchronized (backend.server) {
            BackendRule.idle(46000);
            shellController.pause().stop().destroy();
        }
        // Passes if the late answer is handled without error while the looper runs afterwards.
        await(() -> job.status.equals("2"));
        settle();
    }

    @Test
    public void aWiderSearchThatFailsEndsTheWaitWithTryAgain() throws Exception {
        DeviceManagement shell = openPage(7);
        pickRepair(shell, 0).findViewById(R.id.btnNext).performClick();
        View wait = step(shell, RepairWaitFragment.class);
        settle();
        // The network is gone when the first 45 s run out and the wider search goes out.
        backend.server.stop();
        BackendRule.idle(46000);
        await(() -> wait.findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE);
        assertEquals(shell.getString(R.string.service_cleaning_time_out), text(wait, R.id.txtWaitTitle));
    }

    @Test
    public void leavingTheBookingsPageLeavesNoneOfItsListsBehind() throws Exception {
        DeviceManagement shell = openPage(8);
        await(() -> shell.findViewById(R.id.recycComingList) != null && shell.findViewById(R.id.recycACList) != null);
        ListView drawer = shell.findViewById(R.id.listDrawer);
        // Row 9 is picked to leave the bookings page; afterwards none of the manager's fragments
        // may be an upcoming or history list, and each one's toString names it on failure.
        drawer.performItemClick(drawer.getAdapter().getView(9, null, drawer), 9, 9);
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("9") != null);
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            assertFalse(f.toString(), f instanceof ComingBookingFragment || f instanceof HistoryBookingFragment);
        }
    }

    @Test
    public void jobDetailsTurnedSidewaysStillShowTheStatusHistory() throws Exception {
        // A completed repair with no photos, so history has the one card at row 0.
        String done = book("2", inHours(-48), null, 700);
        service.acceptJob(done, techId);
        service.completeJob(done);
        DeviceManagement shell = openPage(8);
        await(() -> shell.findViewById(R.id.recycACList) != null
                && list(shell.getWindow().getDecorView(), R.id.recycACList).getAdapter() != null);
        settle();
        card(shell, R.id.recycACList, 0).findViewById(R.id.cardTechView).performClick();
        Intent open = shadowOf(shell).getNextStartedActivityForResult().intent;
        ActivityController<BookingTechInfo_Dialog2> details = Robolectric.buildActivity(BookingTechInfo_Dialog2.class, open).setup();
        // recreate destroys and rebuilds the details activity as a configuration change does, so
        // the root taken afterwards belongs to the new instance.
        details.recreate();
        View root = details.get().getWindow().getDecorView();
        await(() -> root.findViewById(R.id.layoutStatus3).getVisibility() == View.VISIBLE);
        assertEquals("Completed", text(root, R.id.txtStatus3Title));
    }
}
