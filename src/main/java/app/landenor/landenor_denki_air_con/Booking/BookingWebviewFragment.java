/*
 * Hosts a payment gateway page in a WebView and reports a successful payment to the app's backend.
 * newInstance stores the redirect URL, job id and pay token in the arguments, and onCreate copies
 * them into fields. onCreateView loads the URL in a JavaScript-enabled WebView whose "CAPTURE"
 * bridge passes the page's result to paymentCallback. A success code leads to submitPayment, which
 * finishes the host Activity on success or shows the server's error message in a dialog. The
 * remaining lifecycle overrides only log.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.ApiClient;

import com.payment.gateway.sdk.core.callback.ResultCallback2;
import com.payment.model.internal.PaymentResultResponse;
import com.payment.webview.JavascriptResultBridge;
import com.payment.webview.PaymentWebViewClient;

import java.util.HashMap;
import java.util.Map;

public class BookingWebviewFragment extends android.support.v4.app.Fragment {

    private static String logTag = "BookingWebview_Fragment";
    /**
     * These three fields are set in onCreate from the arguments and stay null when no arguments
     * were given.
     */
    private String redirectUrl;
    private String jobId;
    private String payToken;

    public static BookingWebviewFragment newInstance(String job_id, String redirect_url, String token) {
        BookingWebviewFragment fragment = new BookingWebviewFragment();
        Bundle args = new Bundle();
        args.putString("ARG_REDIRECT_URL", redirect_url);
        args.putString("JOB_ID", job_id);
        args.putString("PAY_TOKEN", token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only a result whose getRespCode() equals "2000" calls submitPayment. It sends the payToken given at
     * creation, not data from the response. Other results and the Throwable case do nothing.
     */
    private ResultCallback2<PaymentResultResponse> paymentCallback =
            new ResultCallback2<PaymentResultResponse>() {
                @Override
                public void onResult(PaymentResultResponse paymentResultResponse) {

                    if(paymentResultResponse.getRespCode().equals("2000")) {
                        submitPayment(payToken);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }
            };

    /**
     * Posts job_id and payment_token as a string map through ApiClient. Both callbacks check
     * getActivity first, because the reply can arrive after the fragment is detached, when
     * getActivity returns null.
     */
    private void submitPayment(String token){

        ApiClient api = new ApiClient();

        Map<String, String> map = new HashMap<>();
        map.put("job_id", jobId);
        map.put("payment_token", token);

        api.submitPaymentToken(map, new ApiClient.PaymentTokenCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onError(String error_code, String error_msg) {
                if (getActivity() != null) {
                    showMessage(error_msg);
                }
            }
        });
    }

    /**
     * The message becomes a bold, centred custom title. The dialog is not cancelable, so it closes
     * only through the Done button, whose listener does nothing beyond the default dismiss.
     */
    private void showMessage(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        TextView title = new TextView(getActivity());

        title.setText(message);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        title.setTextSize(16);
        title.setPadding(20, 20, 20, 20);
        alertDialogBuilder.setCustomTitle(title);

        String subText = "";

        if (!subText.equals("")) {
            TextView msg = new TextView(getActivity());
            msg.setText(subText);
            msg.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            msg.setTextSize(16);
            msg.setPadding(20, 20, 20, 20);
            alertDialogBuilder.setView(msg);
        }

        alertDialogBuilder
                .setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        alertDialogBuilder.setCancelable(false);
        AlertDialog alert = alertDialogBuilder.create();

        alert.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment made without newInstance passes this guard and keeps its fields null instead
        // of failing here.
        if (getArguments() != null) {
            redirectUrl = getArguments().getString("ARG_REDIRECT_URL");
            jobId = getArguments().getString("JOB_ID");
            payToken = getArguments().getString("PAY_TOKEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The WebView is created in code and returned as the whole fragment view; no layout is
        // inflated.
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        // paymentCallback is already set when this runs, because field initialisers run at
        // construction. Page JavaScript reaches the bridge under the name "CAPTURE".
        webView.addJavascriptInterface(new JavascriptResultBridge(paymentCallback), "CAPTURE");
        webView.loadUrl(redirectUrl);

        return webView;
    }

    /**
     * Logs at warn level for lifecycle tracing only; none of these overrides changes any state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(logTag, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(logTag, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(logTag, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(logTag, "onStop");
    }
}
