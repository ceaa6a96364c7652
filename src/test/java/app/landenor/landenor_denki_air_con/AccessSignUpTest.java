/*
 * Drives the sign-up and forgot-password screens under Robolectric against the backend from
 * BackendRule, starting from the login screen's buttons. Each test first sends input the form must
 * reject and checks that an alert appears and nothing reaches the backend, then sends valid input
 * and checks the backend record or mail, the next screen, and that the form activity finishes.
 */
package app.landenor.landenor_denki_air_con;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up and password reset, reached from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccessSignUpTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Sets the text only; the form reads it when its button is clicked.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signUpChecksItsSixFieldsThenLogsIn() throws Exception {
        ((Button) openLogin().findViewById(R.id.btnCreateAccount)).performClick();
        Core2019AccessSignUpAccount form = next(Core2019AccessSignUpAccount.class);
        type(form, R.id.editTxtName, "Ann");
        type(form, R.id.editTxtLast, "Lee");
        type(form, R.id.editTxtEmail, "ann@example.com");
        type(form, R.id.editTxtTelephone, "0812345678");
        type(form, R.id.editTxtPassword, "secret1");
        // Confirm differs from the password, so sign-up must stop before contacting the backend.
        type(form, R.id.editTxtConfirmPassword, "secret2");
        ((Button) form.findViewById(R.id.btnSignUpAccount)).performClick();
        // The reason is shown in the dialog's custom title view, not in its message.
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter confirm password.",
                ((TextView) shadowOf(mismatch).getCustomTitleView()).getText().toString());
        // No account exists yet, which proves the mismatch was caught on the device.
        assertNull(backend.server.accounts.account("ann@example.com"));

        type(form, R.id.editTxtConfirmPassword, "secret1");
        ((Button) form.findViewById(R.id.btnSignUpAccount)).performClick();
        next(AccessLoginSuccess.class);
        BackendAccounts.Account account = backend.server.accounts.account("ann@example.com");
        // The backend keeps the profile under lowercase keys such as lastname and telephone.
        assertEquals("Lee", account.profile.get("lastname"));
        assertEquals("0812345678", account.profile.get("telephone"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheMailThenShowsTheSentPage() throws Exception {
        register("ann@example.com", "secret1");
        ((Button) openLogin().findViewById(R.id.btnForgetPass)).performClick();
        AccessForgotPassEnterMail enter = next(AccessForgotPassEnterMail.class);
        // An address with no dot after the @ is rejected on the device.
        type(enter, R.id.editTxtForgotEmail, "ann@example");
        ((Button) enter.findViewById(R.id.btnForgotSubmit)).performClick();
        idle(10);
        // This alert puts its text in a TextView set as the dialog's view.
        assertEquals("กรุณากรอกอีเมล์ให้ถูกต้อง", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

        // Spaces around the address are accepted; the mail below goes to the trimmed address.
        type(enter, R.id.editTxtForgotEmail, " ann@example.com ");
        ((Button) enter.findViewById(R.id.btnForgotSubmit)).performClick();
        AccessForgotPassSendMail sent = next(AccessForgotPassSendMail.class);
        assertEquals("ann@example.com", backend.server.mails.get(0).to);
        // The entry screen finishes once the sent page opens, so going back does not return to it.
        assertTrue(enter.isFinishing());
        ((Button) sent.findViewById(R.id.btnForgotDone)).performClick();
        assertTrue(sent.isFinishing());
    }
}
