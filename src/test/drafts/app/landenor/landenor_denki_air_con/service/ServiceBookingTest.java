package app.landenor.landenor_denki_air_con.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.Booking.BookingPayment;
import app.landenor.landenor_denki_air_con.Booking.BookingTechInfo_Dialog2;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningSelectPriceList;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairSelectProblem_PictView;
import app.landenor.libs.PollingTimer;
import app.landenor.standin.BackendService;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.ScreenRig.click;
import static app.landenor.landenor_denki_air_con.ScreenRig.idle;
import static app.landenor.landenor_denki_air_con.ScreenRig.next;
import static app.landenor.landenor_denki_air_con.ScreenRig.openPage;
import static app.landenor.landenor_denki_air_con.ScreenRig.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drawer pages 7 and 8: service types, cleaning and repair requests, the technician pages, bookings (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ServiceBookingTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private BackendService service;
    private String techId;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE);
        signUp("nid@example.com");
        backend.server.accounts.account("nid@example.com").profile.put("telephone", "0833333333");
        service = backend.server.service;
        techId = service.addTechnician("Somchai", "Dee", "0899999999", true);
        service.addTechnician("Anan", "Rak", "0877777777", false);
        UnitAirClient.airUnits.clear();
        PollingTimer unit = new PollingTimer();
        unit.status.identity.serial = "6E0A0F1234567";
        unit.status.identity.name = "Bedroom";
        UnitAirClient.airUnits.add(unit);
    }

    private RecyclerView list(DeviceManagement shell, int id) {
        RecyclerView rv = shell.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    private void pickType(DeviceManagement shell, int row) {
        RecyclerView types = list(shell, R.id.recycACList);
        types.findViewHolderForAdapterPosition(row).itemView.performClick();
        click(shell.getWindow().getDecorView(), R.id.btnNext);
    }

    private String book(String type, String appointment) throws Exception {
        final String[] got = new String[1];
        Map<String, String> p = new HashMap<>();
        p.put("serial", "6E0A0F1234567");
        p.put("symptom", "-");
        p.put("appointment_datetime", appointment);
        p.put("telephone", "0833333333");
        p.put("latitude", "13.7");
        p.put("longitude", "100.5");
        p.put("type", type);
        new ServiceApiClient().requestUpload(null, p, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String jobId) { got[0] = jobId; }
            public void onError(String code, String msg) { got[0] = "error"; }
        });
        await(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void serviceStartShowsTechnicianCountsAndTypes() {
        DeviceManagement shell = openPage(7);
        assertEquals("2", ((TextView) shell.findViewById(R.id.txtTechInDataBase)).getText().toString());
        assertEquals("1", ((TextView) shell.findViewById(R.id.txtTechOnline)).getText().toString());
        assertEquals(4, list(shell, R.id.recycACList).getAdapter().getItemCount());
        Button next = shell.findViewById(R.id.btnNext);
        assertTrue(!next.isEnabled());
        pickType(shell, 1);
        assertEquals(shell.getString(R.string.service_cleaning_title), ((TextView) shell.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void cleaningBookingSendsTheJobAndItsCostList() {
        DeviceManagement shell = openPage(7);
        pickType(shell, 1);
        list(shell, R.id.recycACList).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cardSelectView).performClick();
        click(shell.getWindow().getDecorView(), R.id.btnNext);
        click(shell.getWindow().getDecorView(), R.id.imgBtnEdit);
        CleaningSelectPriceList prices = next(shell, CleaningSelectPriceList.class);
        idle();
        RecyclerView rv = prices.findViewById(R.id.recycPriceList);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chbPriceList).performClick();
        assertTrue(prices.isFinishing());
        shell.onWindowFocusChanged(true);
        org.robolectric.Robolectric.buildActivity(DeviceManagement.class); // keeps the shell in front
        idle();
        assertEquals("500", ((TextView) shell.findViewById(R.id.txtPrice)).getText().toString());
        click(shell.getWindow().getDecorView(), R.id.btnNext);
        idle();
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1));
        click(shell.getWindow().getDecorView(), R.id.btnBook);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("500", ((TextView) confirm.findViewById(R.id.txtNet)).getText().toString());
        assertEquals("32", ((TextView) confirm.findViewById(R.id.txtVat)).getText().toString());
        confirm.findViewById(R.id.btnDone).performClick();
        idle();
        BackendService.Job job = service.jobs.values().iterator().next();
        assertEquals("6E0A0F1234567", job.serial);
        assertEquals("1", job.type);
        assertEquals(500.0, job.cost, 0);
        assertEquals(1, job.costItems.length());
    }

    @Test
    public void repairRequestSendsProblemsAndPhotoThenWaitsAndCancels() {
        DeviceManagement shell = openPage(7);
        pickType(shell, 2);
        idle();
        list(shell, R.id.recycACList).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cardSelectView).performClick();
        click(shell.getWindow().getDecorView(), R.id.btnNext);
        RecyclerView problems = list(shell, R.id.recycProblemList);
        assertEquals(6, problems.getAdapter().getItemCount());
        problems.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardSelectView).performClick();
        click(shell.getWindow().getDecorView(), R.id.btnCamera);
        RepairSelectProblem_PictView camera = next(shell, RepairSelectProblem_PictView.class);
        Intent shot = Shadows.shadowOf(camera).getNextStartedActivityForResult().intent;
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        Shadows.shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, photo);
        idle();
        click(shell.getWindow().getDecorView(), R.id.btnNext);
        BackendService.Job job = service.jobs.values().iterator().next();
        assertEquals("2", job.type);
        assertEquals("Not cooling", job.symptom);
        assertTrue(!job.problemImages.isEmpty());
        ShadowLooper.idleMainLooper(Duration.ofSeconds(46));
        idle();
        assertEquals("2", job.status);
        click(shell.getWindow().getDecorView(), R.id.btnCancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5", job.status);
    }

    @Test
    public void acceptedPageThenCompleteWithRatingAndFavourite() throws Exception {
        String jobId = book("1", "2030-01-02 10:00:00");
        service.acceptJob(jobId, techId);
        RuntimeEnvironment.getApplication().getSharedPreferences("JOB_PREFS", 0).edit()
                .putString("job_id", jobId).putString("status", "accept").commit();
        DeviceManagement shell = openPage(7);
        assertEquals("Somchai Dee", ((TextView) shell.findViewById(R.id.txtTechName)).getText().toString());
        assertEquals("0899999999", ((TextView) shell.findViewById(R.id.txtTelephone)).getText().toString());

        service.completeJob(jobId);
        RuntimeEnvironment.getApplication().getSharedPreferences("JOB_PREFS", 0).edit().putString("status", "complete").commit();
        DeviceManagement.selectPage(7);
        idle();
        ((RatingBar) shell.findViewById(R.id.ratingBar)).setRating(4);
        shell.findViewById(R.id.chkCusTech).performClick();
        click(shell.getWindow().getDecorView(), R.id.btnDone);
        assertEquals("4", service.jobs.get(jobId).rating);
        assertTrue(backend.server.accounts.account("nid@example.com").favouriteTechs.contains(techId));
    }

    @Test
    public void bookingsListCancelPayAndDetails() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 3);
        String upcoming = book("1", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(soon.getTime()));
        String done = book("2", "2024-01-02 10:00:00");
        service.acceptJob(done, techId);
        service.completeJob(done);
        DeviceManagement shell = openPage(8);
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1));
        idle();
        RecyclerView coming = list(shell, R.id.recycComingList);
        assertEquals(1, coming.getAdapter().getItemCount());
        coming.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5", service.jobs.get(upcoming).status);

        View card = list(shell, R.id.recycACList).findViewHolderForAdapterPosition(0).itemView;
        card.findViewById(R.id.btnPayment).performClick();
        Intent pay = Shadows.shadowOf(shell).getNextStartedActivity();
        assertEquals(BookingPayment.class.getName(), pay.getComponent().getClassName());
        assertEquals(done, pay.getStringExtra("JOB_ID"));
        card.findViewById(R.id.imgViewFavourite).performClick();
        idle();
        assertTrue(backend.server.accounts.account("nid@example.com").favouriteTechs.contains(techId));
        card.findViewById(R.id.cardTechView).performClick();
        BookingTechInfo_Dialog2 details = next(shell, BookingTechInfo_Dialog2.class);
        idle();
        assertEquals("Somchai Dee", ((TextView) details.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutStatus3).getVisibility());
    }
}
