/*
 * Runs a card payment for one booking job. The job id and cost arrive as intent extras, and the
 * card number field inserts a hyphen after each group of four digits. Confirm checks the fields in
 * a fixed order and shows a dialog for the first one that fails. If they all pass, it asks
 * ApiClient for a token key, has the payment SDK turn the card data and key into a pay token, and
 * shows the result in a web view fragment. The field values saved by validateAndPay are read later
 * by processPayment, so that call must come first.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import com.payment.gateway.sdk.core.builder.PaymentRequestBuilder;
import com.payment.gateway.sdk.core.builder.PaymentTokenBuilder;
import com.payment.gateway.sdk.core.callback.ResultCallback2;
import com.payment.gateway.sdk.core.client.SdkConfig;
import com.payment.model.AgentInfo;
import com.payment.model.PaymentEnvelope;
import com.payment.model.internal.PaymentResultResponse;
import com.payment.model.internal.PaymentTokenRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingPayment extends FragmentActivity{

    private EditText cardNumberField;
    private FrameLayout paymentContainer;
    private EditText ccvField, nameField, emailField, amountField;
    /**
     * These fields hold the form values captured in validateAndPay, which the asynchronous
     * processPayment callback reads back; lastCardNumber is the last card text accepted by the
     * formatter.
     */
    private String cardNumber, expireMonth, expireYear, ccv, cardName, email, amount, jobId, jobCost;
    private String lastCardNumber;
    private TextView expireMonthView, expireYearView;
    private Button confirmButton;
    private ImageButton exitButton;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Set to 1 when text is deleted and cleared after one text change.
     */
    private int deleteKeyPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_booking_payment);


        Bundle extras = getIntent().getExtras();
        // Without extras both the job id and the cost stay null, so the amount field stays
        // editable and "job_id" is sent as null.
        if(extras != null){
            jobId = extras.getString("JOB_ID");
            jobCost = extras.getString("JOB_COST");

        }else{
            jobId = null;
            jobCost = null;
        }

        context = this.getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        exitButton = (ImageButton) findViewById(R.id.imgBtnExit);
        cardNumberField = (EditText) findViewById(R.id.eTxtCardNumber);
        expireMonthView = (TextView) findViewById(R.id.eTxtExpireDate);
        expireYearView = (TextView) findViewById(R.id.eTxtExpireYear);
        ccvField = (EditText) findViewById(R.id.eTxtCCV);
        nameField = (EditText) findViewById(R.id.eTxtName);
        emailField = (EditText) findViewById(R.id.eTxtEmail);
        amountField = (EditText) findViewById(R.id.eTxtAmount);
        paymentContainer = (FrameLayout) findViewById(R.id.payment_content);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath );
        confirmButton.setTypeface(typeface);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndPay();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Splitting on "-" gives the digit groups, for example "1234-56" gives ["1234",
                // "56"]. Any group longer than 4 marks the text as invalid.
                String[] cardNumber = cardNumberField.getText().toString().split("-");
                boolean int_cardNumber = true;

                // Check length of each group of numbers
                for (int i = 0; i < cardNumber.length; i++) {
                    if (cardNumber[i].length() > 4) {
                        int_cardNumber = false;
                    }
                }

                // Add in a hyphen for every fourth digit, unless last character
                if (int_cardNumber) {
                    // Detect which key was pressed, and set deleteKeyPressed to true if [delete] was pressed
                    cardNumberField.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                            switch (keyCode) {

                                case KeyEvent.KEYCODE_DEL:
                                    deleteKeyPressed = 1;
                                    break;
                                default:
                                    break;
                            }

                            // Returning false lets the key event carry on, so the delete key still
                            // removes the character after the flag is set.
                            return false;
                        }
                    });

                    // A change that removed characters and inserted none counts as a delete.
                    // Without this, deleting the hyphen from "1234-" would leave "1234", which
                    // would at once get the hyphen added back.
                    if (before > 0 && count == 0) {
                        deleteKeyPressed = 1;
                    }
                    if (deleteKeyPressed == 0) {
                        // A hyphen goes in when the length is 4, 9 or 14, since (4+1)%5 == 0. For
                        // example "1234-5678-9012" (length 14, 3 groups) becomes
                        // "1234-5678-9012-". At length 19 there are 4 groups, so no fourth hyphen
                        // is added. The setText call fires this watcher again, but the new length
                        // then fails the modulo test.
                        if (((cardNumberField.getText().length() + 1) % 5 == 0)) {
                            if (cardNumberField.getText().toString().split("-").length <= 3) {
                                cardNumberField.setText(cardNumberField.getText() + "-");
                                cardNumberField.setSelection(cardNumberField.getText().length());
                            }
                        }
                        // This snapshot is what an invalid edit is rolled back to.
                        lastCardNumber = cardNumberField.getText().toString();
                    } else {
                        lastCardNumber = cardNumberField.getText().toString();
                        deleteKeyPressed = 0;
                    }
                } else {
                    // When a group has grown past four digits, for example "12345" after deleting
                    // a hyphen, the last accepted text is put back. This fires the watcher again
                    // with valid text.
                    cardNumberField.setText(lastCardNumber);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        expireMonthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthPicker();
            }
        });

        expireYearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearPicker();
            }
        });

        // An empty cost becomes "0". The cost is shown with two decimals in US format, for example
        // "1500" becomes "1500.00", and the field is locked so the amount sent is the job's cost.
        // A cost that is not numeric throws from parseDouble.
        if (jobCost != null) {
            if (jobCost.equals("")) {
                jobCost = "0";
            }
            String cost = String.format(Locale.US, "%.2f", Double.parseDouble(jobCost));
            amountField.setText(cost);
            amountField.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both booking lists are reloaded through their static loaders when this screen closes, so
        // they show the job's state after a payment attempt.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComingBookingFragment.loadComingBookings();
                HistoryBookingFragment.loadHistoryBookings();
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Validation stops at the first bad field, so only one error is reported per press. On success
     * the job id and amount are sent to ApiClient. The token key it returns is the input to
     * processPayment, which also reads the card fields stored here.
     */
    private void validateAndPay() {
        int status = 1;
        ApiClient apiClient = new ApiClient();
        String tempCardNumber = cardNumberField.getText().toString();
        String[] arrayCardNumber = tempCardNumber.split("-");
        cardNumber = "";
        // Joining the split groups removes the hyphens, so "1234-5678-9012-3456" becomes the
        // 16-digit "1234567890123456".
        for(int i=0; i<arrayCardNumber.length; i++)
        {
            cardNumber += arrayCardNumber[i];
        }

        expireMonth = expireMonthView.getText().toString();
        expireYear = expireYearView.getText().toString();
        ccv = ccvField.getText().toString();
        cardName = nameField.getText().toString();
        email = emailField.getText().toString();
        amount = amountField.getText().toString();

        String errorFlag = "";
        // The card check only needs at least 16 digits. The month and year fail while they still
        // hold the "MM"/"YYYY" text or are empty, so only picker values get through to the
        // parseInt calls in processPayment.
        if (cardNumber.equals("") || cardNumber.length() < 16 ) {
            errorFlag = "card";
            status = 0;
        } else if (expireMonth.equals("") || expireMonth.equals("MM")) {
            errorFlag = "month";
            status = 0;
        } else if (expireYear.equals("") || expireYear.equals("YYYY")) {
            errorFlag = "year";
            status = 0;
        } else if (ccv.equals("") || ccv.length() < 3) {
            errorFlag = "ccv";
            status = 0;
        } else if (cardName.equals("")) {
            errorFlag = "name";
            status = 0;
        } else if (email.equals("") || !isValidEmail(email)) {
            errorFlag = "email";
            status = 0;
        } else if (amount.equals("")) {
            errorFlag = "amount";
            status = 0;
        }

        if (status == 1) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("job_id", jobId );
            param.put("amount", amount );

            apiClient.submitPayment(param, new ApiClient.PaymentCallback() {
                @Override
                public void onSuccess(String tokenKey) {
                    processPayment(tokenKey);
                }
                @Override
                public void onError(String code, String message) {
                    showErrorDialog(message);
                }
            });
        } else {
            showValidationError(errorFlag);
        }


    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * The progress dialog is not cancelable and is dismissed in both the result path and the error
     * path. The SDK request is built from the fields stored by validateAndPay and signed with the
     * token key from ApiClient.
     */
    private void processPayment(final String tokenKey) {

        final ProgressDialog progressDialog = ProgressDialog.show(this,
                null, "Please wait...", true);

        final AgentInfo agentInfo = new AgentInfo("CC");

        // A picked month is stored as "03", which parseInt reads back as 3, and the year as
        // "2030". The cast is needed because the setter chain returns a more general builder type.
        PaymentEnvelope paymentEnvelope = ((PaymentRequestBuilder) new PaymentRequestBuilder(agentInfo,cardNumber)
                .setExpireMonth(Integer.parseInt(expireMonth))
                .setExpireYear(Integer.parseInt(expireYear))
                .setCardName(cardName)
                .setEmail(email)
                .setCcv(ccv)).build();

        PaymentTokenRequest paymentTokenRequest = new PaymentTokenBuilder(tokenKey).setPayment(paymentEnvelope).build();

        SdkConfig.getInstance().execute( paymentTokenRequest , new ResultCallback2<PaymentResultResponse>() {
            @Override
            public void onResult( PaymentResultResponse response ) {
                Log.e("BookingPayment", "onResponse = " + response.getRespCode() );
                Log.e( "BookingPayment","onResponse = " + response.getRespDesc() );
                // Only codes "1000" and "1001" go on to the web view, using response.getData() as
                // the pay token. Every other code except "2000" shows the same card error dialog.
                if (response.getRespCode().equals("1000") || response.getRespCode().equals("1001") ) {
                    String payToken = response.getData();
                    showPaymentWebView(jobId, payToken, tokenKey);

                } else if (response.getRespCode().equals("2000")) {
                    // Code 2000 shows no error dialog
                } else {
                    showErrorDialog("Please check your card\ninformation and try again!");
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError( Throwable throwable ) {
                Log.e("BookingPayment", "onFailure = " + throwable );
                // A thrown error is only logged, so the user sees the progress dialog close with
                // no message.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } );
    }

    /**
     * The container starts hidden and is shown here. The web view fragment replaces its content
     * and is added to the back stack, so Back removes it and shows the form again.
     */
    private void showPaymentWebView(String jobId, String payToken, String tokenKey) {

        paymentContainer.setVisibility(View.VISIBLE);
        BookingWebviewFragment bookingWebviewFragment = BookingWebviewFragment.newInstance(jobId, payToken, tokenKey);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.payment_content, bookingWebviewFragment, "Webview");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /***** show Dialog *****/
    private void showMonthPicker() {
        // The listener writes the chosen month as two digits, so 3 shows as "03".
        DialogFragment fragment = new MonthPickerDialog();
        ((MonthPickerDialog) fragment).setListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                expireMonthView.setText(String.format("%02d", picker.getValue())  );
            }
        });
        fragment.show(getSupportFragmentManager(), "Select date");
    }

    /**
     * Shows a 1–12 NumberPicker and reports the value only when OK is pressed; CANCEL leaves the
     * month text unchanged.
     */
    @SuppressLint("ValidFragment")
    public static class MonthPickerDialog extends DialogFragment {

        private NumberPicker.OnValueChangeListener listener;

        public void setListener(NumberPicker.OnValueChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final NumberPicker picker = new NumberPicker(getActivity());
            picker.setMinValue(1);
            picker.setMaxValue(12);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same value is passed as both old and new, since only the final choice
                    // matters. With no listener set, the dialog writes into the host activity's
                    // month view, so the host must be a BookingPayment.
                    if (listener != null) {
                        listener.onValueChange(picker, picker.getValue(),picker.getValue());
                    } else {
                        ((BookingPayment) getActivity()).expireMonthView.setText(String.format("%02d", picker.getValue()));
                    }

                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setView(picker);

            return builder.create();
        }

    }

    private void showYearPicker() {
        // Same flow as the month picker, but the year is written with four digits.
        DialogFragment fragment = new YearPickerDialog();
        ((YearPickerDialog) fragment).setListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                expireYearView.setText(String.format("%04d", picker.getValue())  );
            }
        });
        fragment.show(getSupportFragmentManager(), "Select date");
    }
    /**
     * Same as MonthPickerDialog, but the range is 2000–2100 and the text goes to the year view.
     */
    @SuppressLint("ValidFragment")
    public static class YearPickerDialog extends DialogFragment {

        private NumberPicker.OnValueChangeListener listener;

        public void setListener(NumberPicker.OnValueChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final NumberPicker picker = new NumberPicker(getActivity());
            picker.setMinValue(2000);
            picker.setMaxValue(2100);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onValueChange(picker, picker.getValue(),picker.getValue());
                    } else {
                        ((BookingPayment) getActivity()).expireYearView.setText(String.format("%04d", picker.getValue()));
                    }

                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setView(picker);

            return builder.create();
        }

    }

    /**
     * Shows a server or card error as a bold centered title with a Done button.
     * setCancelable(false) means only Done closes it.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(
                this);
        String description = "";

        TextView title = new TextView(this);
        title.setText(message);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(16);
        title.setPadding(20, 20, 20, 20);
        builder2.setCustomTitle(title);

        if( !description.equals("")){
            TextView descTxtView = new TextView(this);
            descTxtView.setText(description);
            descTxtView.setGravity(Gravity.CENTER);
            descTxtView.setTextSize(16);
            descTxtView.setPadding(20, 20, 20, 20);
            builder2.setView(descTxtView);
        }
        builder2.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });


        builder2.setCancelable(false);
        builder2.create();
        builder2.show();
    }

    /**
     * Turns the flag from validateAndPay into a message shown as a 20sp title. Only the email
     * error also shows a body line with an example format.
     */
    private void showValidationError(String errorField) {

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        String message = "", description = "";

        expireMonth = expireMonthView.getText().toString();
        expireYear = expireYearView.getText().toString();
        ccv = ccvField.getText().toString();
        cardName = nameField.getText().toString();
        email = emailField.getText().toString();
        amount = amountField.getText().toString();

        if (errorField.equals("card")) {
            message = "Please enter Card number.";

        } else if (errorField.equals("month")) {
            message = "Please enter expire month.";
        } else if (errorField.equals("year")) {
            message = "Please enter expire year.";
        } else if (errorField.equals("ccv")) {
            message = "Please enter ccv number.";
        } else if (errorField.equals("name")) {
            message = "Please enter name.";
        } else if (errorField.equals("email")) {
            message = "Please enter email.";
            description = "Email address in the format\nsomeone@example.com";
        } else if (errorField.equals("amount")) {
            message = "Please enter amount.";
        }

        TextView title = new TextView(this);
        title.setText(message);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setPadding(20, 20, 20, 20);
        builder2.setCustomTitle(title);

        if( !description.equals("")){
            TextView descTxtView = new TextView(this);
            descTxtView.setText(description);
            descTxtView.setGravity(Gravity.CENTER);
            descTxtView.setTextSize(16);
            descTxtView.setPadding(20, 20, 20, 20);
            builder2.setView(descTxtView);
        }
        builder2.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });


        builder2.setCancelable(false);
        builder2.create();
        builder2.show();
    }
    /***** end show Dialog *****/
}
