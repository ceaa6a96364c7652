/*
 * Drives paying for a finished job from its booking card through BookingPayment, against the local
 * backend. setUp registers an account and requests a job through ServiceApiClient. The server then
 * accepts the job for a new technician, completes it and sets its cost to 1500. openPayment opens
 * the shell on its history page, taps Pay on the first card, and builds BookingPayment from the
 * intent the shell started. Tests type into the card form, pick month and year in NumberPicker
 * dialogs, then confirm and read the title of the dialog that appears. GatewaySwitch chooses
 * whether the gateway takes the web route and whether it reports paid, and is reset after each
 * test.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.payment.webview.JavascriptResultBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;
import app.landenor.standin.BackendService;
import app.landenor.standin.GatewaySwitch;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A completed job's Pay on its booking card: the card form, the gateway's answer, its web route. */
@RunWith(RobolectricTestRunner.class)
public class BookingPaymentTest {
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The server's record of the job under test; paymentToken and paymentStatus are read from it
     * after each flow.
     */
    private BackendService.Job job;
    private DeviceManagement shell;
    /**
     * Kept so a test can recreate the activity, as on rotation, or drive it through to destroy.
     */
    private ActivityController<BookingPayment> payment;

    @Before
    public void setUp() throws Exception {
        final String[] signedIn = new String[1];
        Map<String, String> account = new HashMap<>();
        account.put("email", "pay@example.com");
        account.put("password", "secret1");
        account.put("device_id", "fcm-pay");
        // Registers the account the job is requested under. The answer is either "ok" or the error
        // code, and is only waited for, not checked.
        new ApiClient().submitParams(account, new ApiClient.ParamsCallback() {
            public void onSuccess() { signedIn[0] = "ok"; }
            public void onError(String code) { signedIn[0] = code; }
        });
        await(() -> signedIn[0] != null);
        BackendService service = backend.server.service;
        String techId = service.addTechnician("Somchai", "Dee", "0899999999", true);
        final String[] got = new String[1];
        Map<String, String> p = new HashMap<>();
        p.put("serial", "6E0A0F1234567");
        p.put("symptom", "-");
        p.put("appointment_datetime", "2024-01-02 10:00:00");
        p.put("telephone", "0833333333");
        p.put("latitude", "13.7");
        p.put("longitude", "100.5");
        p.put("type", "1");
        // Requests a job with no file and fixed fields. onSuccess passes the job id, which the
        // server calls below need; an error stores "error" instead.
        new ServiceApiClient().requestUpload(null, p, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String jobId) { got[0] = jobId; }
            public void onError(String code, String msg) { got[0] = "error"; }
        });
        await(() -> got[0] != null);
        // Accepting and then completing gives the job a card with Pay. The cost is set on the
        // server's record afterwards, and the form must show it as 1500.00.
        service.acceptJob(got[0], techId);
        service.completeJob(got[0]);
        job = service.jobs.get(got[0]);
        job.cost = 1500;
    }

    /** Runs the main looper, and the server calls that answer on it, for a moment. */
    private static void settle() {
        // Twenty rounds of 20 ms, about 400 ms in all. This lets answers from background server
        // calls be posted to the main looper and run there.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Clicks the view, then runs whatever the click posted to the main looper.
     */
    private static void click(Activity on, int id) {
        on.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * GatewaySwitch holds static state, so both switches are cleared after each test or they would
     * carry into the next one.
     */
    @After
    public void unpaid() {
        GatewaySwitch.setPaid(false);
        GatewaySwitch.setAuthentication(false);
    }

    /**
     * Measures the list and lays it out in a 1000 by 4000 box so position 0 gets a view holder.
     * Without a layout, findViewHolderForAdapterPosition returns null.
     */
    private View card() {
        RecyclerView rv = shell.findViewById(R.id.recycACList);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The history page's card of the job, and its Pay. */
    private BookingPayment openPayment() throws Exception {
        // An empty IP_LIST is enough, since only the history page is used.
        shell = Robolectric.buildActivity(DeviceManagement.class,
                new Intent().putStringArrayListExtra("IP_LIST", new ArrayList<String>())).setup().get();
        // Position 8 is the booking page in the drawer order that DeviceManagementTest checks.
        DeviceManagement.selectPage(8);
        // Idles the main looper 100 ms per round until the history list exists and holds at least
        // one card, since its data comes from the server.
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView history = shell.findViewById(R.id.recycACList);
            return history != null && history.getAdapter() != null && history.getAdapter().getItemCount() > 0;
        });
        card().findViewById(R.id.btnPayment).performClick();
        // The Pay click only recorded a started intent on the shell. That intent is replayed here
        // into a real BookingPayment that goes through setup.
        payment = Robolectric.buildActivity(BookingPayment.class, shadowOf(shell).getNextStartedActivity()).setup();
        return payment.get();
    }

    /**
     * Appends one character at a time so the field's text watchers run on each keystroke, as they
     * do when a user types. The card number's dashes appear this way.
     */
    private static void type(BookingPayment pay, int id, String text) {
        EditText field = pay.findViewById(id);
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Clicking the field opens a NumberPicker dialog. The value is set on the picker, and the
     * positive button writes it back to the field.
     */
    private static void pick(BookingPayment pay, int id, int value) {
        click(pay, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(BookingPayment pay) {
        // A complete form: a 16-digit card number, month 7, year 2030, a three-digit ccv, a name
        // and an email.
        type(pay, R.id.eTxtCardNumber, "4111111111111111");
        pick(pay, R.id.eTxtExpireDate, 7);
        pick(pay, R.id.eTxtExpireYear, 2030);
        type(pay, R.id.eTxtCCV, "123");
        type(pay, R.id.eTxtName, "Nid Dee");
        type(pay, R.id.eTxtEmail, "pay@example.com");
    }

    /** Confirm, then the title of the dialog that shows. */
    private static String confirm(BookingPayment pay) throws Exception {
        // Kept so the wait can tell a new dialog from one an earlier confirm left behind.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(pay, R.id.btnConfirm);
        // Waits for a different dialog that is showing and has a custom title view, which is where
        // the form puts its message. Its positive button then closes it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String title = ((TextView) shadowOf(shown).getCustomTitleView()).getText().toString();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return title;
    }

    @Test
    public void cardFormChecksEachFieldInTurnAndTheAmountIsTheJobsCost() throws Exception {
        BookingPayment pay = openPayment();
        EditText amount = pay.findViewById(R.id.eTxtAmount);
        // A cost of 1500 is shown with two decimals, and the field is disabled.
        assertEquals("1500.00", amount.getText().toString());
        assertFalse(amount.isEnabled());

        // Twelve digits come back in groups of four with a dash after each full group,
        // "4111-1111-1111-". That is still too short, so confirm names the card number.
        type(pay, R.id.eTxtCardNumber, "411111111111");
        assertEquals("4111-1111-1111-", ((EditText) pay.findViewById(R.id.eTxtCardNumber)).getText().toString());
        assertEquals("Please enter Card number.", confirm(pay));
        // Four more digits complete the number, and the month is reported next. Each confirm names
        // only the first field that fails, in form order.
        type(pay, R.id.eTxtCardNumber, "1111");
        assertEquals("Please enter expire month.", confirm(pay));
        pick(pay, R.id.eTxtExpireDate, 7);
        // Month 7 is shown zero-padded as "07".
        assertEquals("07", ((TextView) pay.findViewById(R.id.eTxtExpireDate)).getText().toString());
        assertEquals("Please enter expire year.", confirm(pay));
        pick(pay, R.id.eTxtExpireYear, 2030);
        // Two ccv digits are refused; the third digit added below makes the ccv pass, so the name
        // is reported next.
        type(pay, R.id.eTxtCCV, "12");
        assertEquals("Please enter ccv number.", confirm(pay));
        type(pay, R.id.eTxtCCV, "3");
        assertEquals("Please enter name.", confirm(pay));
        type(pay, R.id.eTxtName, "Nid Dee");
        // "pay@example" is refused as an email, so no field set ever reaches the gateway.
        type(pay, R.id.eTxtEmail, "pay@example");
        assertEquals("Please enter email.", confirm(pay));
        // Nothing reached the gateway, so the job has no payment token.
        assertEquals("", job.paymentToken);
    }

    @Test
    public void amountIsSentWithAPointInACommaLocale() throws Exception {
        // The default locale is process-wide, so it is saved here and restored in finally;
        // otherwise it would leak into later tests.
        Locale before = Locale.getDefault();
        // Germany writes decimals with a comma. The field must still show "1500.00", and the
        // gateway must still be reached, which the non-empty token shows.
        Locale.setDefault(Locale.GERMANY);
        try {
            BookingPayment pay = openPayment();
            assertEquals("1500.00", ((EditText) pay.findViewById(R.id.eTxtAmount)).getText().toString());
            fill(pay);
            // Neither gateway switch is set here, so the gateway declines and the dialog asks the
            // payer to check the card.
            assertEquals("Please check your card\ninformation and try again!", confirm(pay));
            assertFalse(job.paymentToken.isEmpty());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void monthPickedAfterARotationIsShown() throws Exception {
        openPayment();
        // Opens the month dialog, then recreates the activity. The dialog found afterwards must
        // write into the new activity's field, not the destroyed one's.
        click(payment.get(), R.id.eTxtExpireDate);
        BookingPayment pay = payment.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(7);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07", ((TextView) pay.findViewById(R.id.eTxtExpireDate)).getText().toString());
    }

    @Test
    public void payIsDeclinedAndTheJobStaysUnpaid() throws Exception {
        BookingPayment pay = openPayment();
        fill(pay);
        assertEquals("Please check your card\ninformation and try again!", confirm(pay));
        assertFalse(job.paymentToken.isEmpty());
        // Exit finishes the form. The controller is then driven to destroy and the looper settled,
        // so any work started on leaving has run before the job is checked.
        click(pay, R.id.imgBtnExit);
        assertTrue(pay.isFinishing());
        payment.pause().stop().destroy();
        settle();
        // The declined payment leaves the job unpaid ("0"), and its card still offers Pay.
        assertEquals("0", job.paymentStatus);
        assertEquals(View.VISIBLE, card().findViewById(R.id.btnPayment).getVisibility());
    }

    /** The page's own script hands its paymentResponse field to the "CAPTURE" interface. */
    private static void runPage(BookingPayment pay) {
        // The WebView is the view of the fragment tagged "Webview". Its last loaded URL is a data
        // URL, and everything after its first comma is the page in Base64.
        WebView web = (WebView) pay.getSupportFragmentManager().findFragmentByTag("Webview").getView();
        String url = shadowOf(web).getLastLoadedUrl();
        String page = new String(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)), StandardCharsets.UTF_8);
        // The page's paymentResponse input holds the gateway result. It is passed to the CAPTURE
        // bridge as the page's own script would, then the looper settles.
        Matcher field = Pattern.compile("id=\"paymentResponse\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(field.find());
        ((JavascriptResultBridge) shadowOf(web).getJavascriptInterface("CAPTURE")).TransactionResultCallback(field.group(1));
        settle();
    }

    @Test
    public void webRouteResultUnpaidConfirmsNoToken() throws Exception {
        // With authentication on, confirm must open the web route: a fragment tagged Webview shown
        // inside payment_content.
        GatewaySwitch.setAuthentication(true);
        BookingPayment pay = openPayment();
        fill(pay);
        click(pay, R.id.btnConfirm);
        await(() -> pay.getSupportFragmentManager().findFragmentByTag("Webview") != null);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.payment_content).getVisibility());
        runPage(pay);
        // An unpaid web result keeps the form open and leaves the job at "0".
        assertFalse(pay.isFinishing());
        assertEquals("0", job.paymentStatus);
    }

    @Test
    public void webRoutePaidConfirmsTheTokenAndCloses() throws Exception {
        GatewaySwitch.setAuthentication(true);
        // With paid also on, the web result confirms the token with the server, which sets status
        // "1", and the form finishes.
        GatewaySwitch.setPaid(true);
        BookingPayment pay = openPayment();
        fill(pay);
        click(pay, R.id.btnConfirm);
        await(() -> pay.getSupportFragmentManager().findFragmentByTag("Webview") != null);
        runPage(pay);
        await(pay::isFinishing);
        assertEquals("1", job.paymentStatus);
    }
}
