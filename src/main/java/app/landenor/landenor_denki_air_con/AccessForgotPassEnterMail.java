/*
 * Lets the user ask for a password-reset email. A click on the submit button runs
 * sendResetRequest, which shows a progress dialog, checks the trimmed address against a regex, and
 * then either shows a validation error or passes the address to ApiClient.submitEmailReset. Both
 * API callbacks dismiss the progress dialog. Success opens AccessForgotPassSendMail and closes
 * this screen. An error message from the API goes through the same dialog helper that shows the
 * validation error.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessForgotPassEnterMail extends Activity
{
    private Button submitButton;
    private EditText emailField;

    private void openSendMailScreen()
    {
        startActivity(new Intent(getApplicationContext(), AccessForgotPassSendMail.class));
    }

    /**
     * Builds and shows a modal alert on the UI thread, so it can be called from API callbacks as
     * well as from click handlers. Only the exact string "Invalid email" selects the fixed
     * validation title, text and button label. Any other message, null included, becomes the body
     * under the connection-error title, with a different button label.
     */
    private void showErrorDialog(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AccessForgotPassEnterMail.this);

                String buttonName = "";
                TextView titleView = new TextView(AccessForgotPassEnterMail.this);
                TextView descView = new TextView(AccessForgotPassEnterMail.this);

                if(message != null && message.equals("Invalid email"))
                {
                    titleView.setText("การสร้างบัญชีใหม่มีข้อผิดพลาด");
                    descView.setText("กรุณากรอกอีเมล์ให้ถูกต้อง");
                    buttonName = "ตกลง";
                }
                else
                {
                    titleView.setText("การเชื่อมต่อมีข้อผิดพลาด");
                    descView.setText(message);
                    buttonName = "ยกเลิก";
                }


                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(18);
                titleView.setPadding(20, 20, 20, 20);
                dialogBuilder.setCustomTitle(titleView);

                descView.setGravity(Gravity.CENTER);
                descView.setTextSize(14);
                descView.setPadding(20, 20, 20, 20);
                dialogBuilder.setView(descView);



                // The listener is empty, so the button only closes the dialog. Because the dialog
                // is not cancelable, this button is the only way out of it.
                dialogBuilder.setNegativeButton(buttonName, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });

                dialogBuilder.setCancelable(false);
                dialogBuilder.create();
                dialogBuilder.show();

            }
        });
    }

    private void sendResetRequest()
    {
        // Shown before validation, so the invalid-address branch has to dismiss it itself before
        // it shows the error.
        final ProgressDialog progressDialog = ProgressDialog.show(AccessForgotPassEnterMail.this, null, "Please wait...", true);

        ApiClient apiClient = new ApiClient();
        String emailString = emailField.getText().toString().trim();
        if(isValidEmail(emailField.getText().toString().trim()) == false)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            showErrorDialog("Invalid email");
        }
        else
        {
            // Each callback dismisses the progress dialog first. On success, finish() removes this
            // form, so Back from the confirmation screen does not return to it.
            apiClient.submitEmailReset(emailString, new ApiClient.EmailResetCallback()
            {
                @Override
                public void onSuccess()
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    openSendMailScreen();
                    finish();
                }

                @Override
                public void onError(String message)
                {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    showErrorDialog(message);
                }
            });
        }
    }

    private boolean isValidEmail(String email)
    {
        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = emailPattern.matcher(email);

        matcher.matches();
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.access_forgot_pass_enter_mail);
        emailField = (EditText) findViewById(R.id.editTxtForgotEmail);
        submitButton = (Button) findViewById(R.id.btnForgotSubmit);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendResetRequest();
            }
        });
    }
}
