/*
 * Binds one booking's card in a RecyclerView list and handles its buttons. The constructor takes
 * the booking, the list type ("upcoming" or "history") and the item view, looks up the card's
 * views, wires the click listeners and schedules bindData. bindData fills the texts and decides
 * which frames and buttons show from the booking's status codes. Actions go out through
 * ServiceApiClient or Intents: calling the technician, cancelling after a confirm dialog, paying,
 * toggling the favourite flag and opening technician details. A successful cancel or favourite
 * toggle reloads the static booking lists. The context is cast to Activity throughout, so the item
 * view must belong to an Activity.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingTechViewHolder extends RecyclerView.ViewHolder {

    private final String logTag = "BookingTech_ViewHolder";
    
    protected TextView dateText;
    protected TextView nameText;
    protected TextView jobText;
    protected TextView airNameText;
    protected TextView symptomText;
    protected ImageView favouriteIcon;
    protected ImageView jobIcon;
    protected ImageView techImage;
    protected ImageView verifyIcon;
    protected Button callButton;
    protected Button cancelButton;
    protected Button paymentButton;
    protected CardView techCard;
    protected FrameLayout callFrame;
    protected FrameLayout cancelFrame;

    /**
     * Gates the card click, so that only cards with this flag true open technician info. bindData
     * sets it true, then back to false for a job still waiting for a technician (status "1" or
     * "2") or for an unaccepted history job.
     */
    protected boolean expanded = false;

    private Context context;
    /**
     * The holder is tied to this one booking for its whole life. bindData and every listener read
     * it, and nothing here rebinds it to another booking.
     */
    private SettingsStore.BookingItem booking;
    private ServiceApiClient api;
    private String bookingType;
    private String language = "en";

    public BookingTechViewHolder(View itemView, SettingsStore.BookingItem booking, String type) {
        super(itemView);

        this.context = itemView.getContext();
        this.booking = booking;
        this.api = new ServiceApiClient();
        this.bookingType = type;

        // Read once per holder. Only "th" selects the Thai date, job type and status fields in
        // bindData.
        language = ((Activity) context).getResources().getConfiguration().locale.getLanguage();

        callFrame = (FrameLayout) itemView.findViewById(R.id.frmLayoutCall);
        cancelFrame = (FrameLayout) itemView.findViewById(R.id.frmLayoutCancel);
        dateText = (TextView) itemView.findViewById(R.id.txtDate);
        nameText = (TextView) itemView.findViewById(R.id.txtName);
        jobText = (TextView) itemView.findViewById(R.id.txtJob);
        airNameText = (TextView) itemView.findViewById(R.id.txtAirName);
        symptomText = (TextView) itemView.findViewById(R.id.txtSymptom);
        favouriteIcon = (ImageView) itemView.findViewById(R.id.imgViewFavourite);
        jobIcon = (ImageView) itemView.findViewById(R.id.imgIconJob);
        techImage = (ImageView) itemView.findViewById(R.id.imgViewTech);
        verifyIcon = (ImageView) itemView.findViewById(R.id.imgIconVerify);
        callButton = (Button) itemView.findViewById(R.id.btnCall);
        cancelButton = (Button) itemView.findViewById(R.id.btnCancel);
        paymentButton = (Button) itemView.findViewById(R.id.btnPayment);
        techCard = (CardView) itemView.findViewById(R.id.cardTechView);

        // The typeface is built from assets for each holder and applied only to the three buttons.
        Typeface typeFaceLight = Typeface.createFromAsset(context.getAssets(),
                AppState.fontPath);

        callButton.setTypeface(typeFaceLight);
        cancelButton.setTypeface(typeFaceLight);
        paymentButton.setTypeface(typeFaceLight);

        // The worker thread only posts bindData to the UI thread. When the holder is built on the
        // UI thread, bindData therefore runs after this constructor has returned and the listeners
        // below are set.
        Thread thread = new Thread() {
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        bindData();
                    }
                });
            }
        };

        thread.start();

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(booking != null){
                    makeCall(booking.telephone);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPayment(booking.jobId);
            }
        });

        favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavourite();
            }
        });

        techCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expanded) {
                    openTechInfo(booking.jobTypeEn, booking.jobId, booking.techId);
                }
            }
        });
    }

    /**
     * Sends {"tech_id": techId} through requestStatus. On success the history list is reloaded on
     * the UI thread so the new favourite state shows; errors are ignored and the icon stays as it
     * was.
     */
    private void toggleFavourite(){
        JsonObject obj = new JsonObject();
        obj.addProperty("tech_id",booking.techId);
        api.requestStatus(obj, new ServiceApiClient.ResultCallback2() {
            @Override
            public void onSuccess() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HistoryBookingFragment.loadHistoryBookings();
                    }
                });
            }

            @Override
            public void onError(String code, String msg) {

            }
        });
    }

    /**
     * Hides the cancel frame unless the appointment lies at least one full day ahead. The
     * appointment date and time are parsed as "dd-MM-yyyy HH:mm", diff is the number of
     * milliseconds from now, and integer division by 86,400,000 (one day) truncates toward zero.
     * Example: 30 hours ahead gives 1 and the frame stays, while 23 hours ahead or any past time
     * gives 0 or less and it is hidden. If parsing fails, diff stays 0 and the frame is also
     * hidden.
     */
    private void updateCancelVisibility(){

        SimpleDateFormat sdf =new SimpleDateFormat("dd-MM-yyyy HH:mm");

        SimpleDateFormat sdf2 =new SimpleDateFormat("dd-MM-yyyy HH:mm");

        long diff = 0;

        try {
            //Dates to compare
            String CurrentDate =  booking.appointmentDate + " " + booking.appointmentTime;
            Date StartDate = sdf.parse(CurrentDate);
            Date EndDate = new Date();
            diff = StartDate.getTime() - EndDate.getTime();
        } catch (Exception e1) {

        }

        if (diff/86400000 <= 0){
            cancelFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable confirm dialog with centred custom title and message views. The
     * positive button calls cancelBooking and the negative button only closes the dialog.
     */
    private void showCancelDialog() {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(((Activity) context));

                TextView title = new TextView(((Activity) context));
                TextView msg = new TextView(((Activity) context));

                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                title.setTextSize(18);
                title.setPadding(20, 20, 20, 20);

                msg.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                msg.setTextSize(16);
                msg.setPadding(20, 20, 20, 20);

                title.setText("ยกเลิก");
                msg.setText("คุณต้องการยกเลิกใช่หรือไม่");

                alertDialogBuilder
                        .setCustomTitle(title)
                        .setView(msg)
                        .setPositiveButton("ใช่",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        cancelBooking();
                                    }
                                })
                        .setNegativeButton("ไม่", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                alertDialogBuilder.setCancelable(false);
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL, which needs the CALL_PHONE permission; without
     * that permission the method returns and nothing happens.
     */
    private void makeCall(String _number) {

        String uri = "tel:" + _number;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));

        if (ActivityCompat.checkSelfPermission((Activity)context, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            return;
        }

        ((Activity)context).startActivity(intent);
    }

    /**
     * Starts BookingTechInfo_Dialog2 with request code 1, so its result returns to the hosting
     * Activity's onActivityResult.
     */
    private void openTechInfo(String jobType, String jobId, String techId){

        Intent intent = new Intent(context, BookingTechInfo_Dialog2.class);
        intent.putExtra("TECH_ID",techId);
        intent.putExtra("JOB_ID", jobId);
        intent.putExtra("JOB_TYPE", jobType);

        ((Activity)context).startActivityForResult(intent, 1);
    }

    /**
     * Builds the photo URL from the HTTP base, the profile_img upload path and the image name plus
     * ".png", then starts ImageResizeTask on it.
     */
    private void loadTechImage(String profileImg){

        String imgUrl = AppState.getHttpBase() + "/application/controllers/v1/club/upload/profile_img/"+ profileImg + ".png";

        if(imgUrl != null && !imgUrl.equals("")) {
            Core2019AccessLoginFirstState.acceptSelectedCertificates();
            new ImageResizeTask().execute(new String[]{imgUrl});
        }
    }

    /**
     * The payment screen receives the job id as "JOB_ID" and the booking's serviceCost as
     * "JOB_COST".
     */
    private void openPayment(String job_id){
        Intent intent = new Intent(context, BookingPayment.class);
        intent.putExtra("JOB_ID", job_id);
        intent.putExtra("JOB_COST", booking.serviceCost);
        ((Activity)context).startActivity(intent);
    }

    /**
     * Sets views, so it must run on the UI thread. expanded is set true early so that the status
     * branches below can clear it again.
     */
    private void bindData(){

        String dateStr = (language != null && language.equals("th")) ? booking.appointmentDateTh + " " + booking.appointmentTime :  booking.appointmentDateEn + " " + booking.appointmentTime;
        dateText.setText(dateStr);

        String nameStr = booking.name + " " + booking.lastName;
        nameText.setText(nameStr);

        expanded = true;

        // Only "cleaning" and "repair" have their own icons; any other job type, including an
        // empty one, gets the install icon.
        if(booking.jobTypeEn.equals("cleaning")){
            jobIcon.setImageResource(R.drawable.ic_core19_clean);
        }else if(booking.jobTypeEn.equals("repair")){
            jobIcon.setImageResource(R.drawable.ic_core19_repair);
        }else{
            jobIcon.setImageResource(R.drawable.ic_core19_install);
        }

        String jobStr = "";

        airNameText.setText(booking.serial);
        symptomText.setText(booking.symptom);

        if(booking.verify.equals("false")){
            verifyIcon.setVisibility(View.GONE);
        }

        if(booking.myTech.equals("true")){
            favouriteIcon.setImageResource(R.drawable.ic_favourite);
        }

        // Upcoming cards show the cancel frame first, then updateCancelVisibility may hide it. A
        // status of "1" or "2" then hides both call and cancel regardless of the date and shows a
        // fixed placeholder name. The job label is the type alone.
        if(bookingType.equals("upcoming")){

            favouriteIcon.setVisibility(View.INVISIBLE);
            cancelFrame.setVisibility(View.VISIBLE);

            updateCancelVisibility();

            if(booking.statusCode.equals("1") || booking.statusCode.equals("2")){
                callFrame.setVisibility(View.GONE);
                cancelFrame.setVisibility(View.GONE);
                nameText.setText("รอช่างรับงาน");
                expanded = false;
            }

            jobStr = (language != null && language.equals("th")) ? booking.jobTypeTh :  booking.jobTypeEn;

        }else if(bookingType.equals("history")){

            // A history booking with an empty name, last name and telephone counts as unaccepted,
            // so favourite and call are hidden and the name line shows a fixed notice. History
            // cards never offer cancel, and their job label has the form "type (status)". Any
            // other bookingType leaves jobStr empty.
            if(booking.name.equals("")
                    && booking.lastName.equals("")
                    && booking.telephone.equals("")){
                favouriteIcon.setVisibility(View.INVISIBLE);
                callFrame.setVisibility(View.GONE);
                expanded = false;
                if(language != null && language.equals("th")){
                    nameText.setText("ไม่มีช่างรับงาน");
                }else{
                    nameText.setText("Unaccepted");
                }
            }

            cancelFrame.setVisibility(View.GONE);
            jobStr = (language != null && language.equals("th")) ? booking.jobTypeTh + " (" + booking.jobStatusTh + ")" :  booking.jobTypeEn + " (" + booking.jobStatusEn + ")";
        }

        jobText.setText(jobStr);

        // && binds tighter than ||, so the test reads: status "9", OR status "4" with payment "0"
        // or empty. Example: status "9" with payment "1" still gets the orange pay button, and
        // status "4" with payment "1" gets the disabled green complete button. Every other case
        // hides the button but keeps its space.
        if(booking.statusCode.equals("9")
                || booking.statusCode.equals("4") && (booking.paymentStatus.equals("0") || booking.paymentStatus.equals(""))){
            paymentButton.setText(((Activity)context).getString(R.string.service_booking_payment));
            paymentButton.setBackgroundResource(R.drawable.btn_solid_orange);
        }else if (booking.statusCode.equals("4") && booking.paymentStatus.equals("1")){
            paymentButton.setText(((Activity)context).getString(R.string.service_booking_payment_complete));
            paymentButton.setBackgroundResource(R.drawable.btn_solid_green);
            paymentButton.setEnabled(false);
        }else{
            paymentButton.setVisibility(View.INVISIBLE);
        }

        loadTechImage(booking.image);
    }

    /**
     * Sends the job id through requestNotify. On success both the upcoming and the history lists
     * reload on the UI thread; errors are only logged.
     */
    private void cancelBooking() {

        String id = new String(String.valueOf(booking.jobId));
        api.requestNotify(id, new ServiceApiClient.SubmitCallback() {
            @Override
            public void onSuccess() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ComingBookingFragment.loadComingBookings();
                        HistoryBookingFragment.loadHistoryBookings();
                    }
                });
            }

            @Override
            public void onError(String code, String message) {
                Log.e(logTag, "code = " + code + " msg = " + message);
            }
        });
    }

    /**
     * Raw AsyncTask: doInBackground downloads the bitmap on a worker thread, and onPostExecute, on
     * the UI thread, resizes it and puts it in techImage.
     */
    private class ImageResizeTask extends AsyncTask {

        int statusCode = 0;

        public ImageResizeTask(){

        }

        /**
         * Keeps the aspect ratio and caps the longer side at 1024 px; images within 1024 on both
         * sides are kept as they are. Example: 2048x1536 is landscape, so width becomes 1024 and
         * height 1536*1024/2048 = 768. 1000x3000 becomes 341x1024 after integer truncation, and a
         * 2000x2000 square takes the else branch and becomes 1024x1024.
         */
        private Bitmap resizeBitmap(Bitmap bmp) throws IOException {

            // original measurements
            int origWidth = bmp.getWidth();
            int origHeight = bmp.getHeight();

            final int destWidth = 1024;// longest side allowed

            Log.i("imgResize1", "Width: " + bmp.getWidth() + " Height: " + bmp.getHeight());

            int newWidth;
            int newHeight;

            if (origWidth <= destWidth && origHeight <= destWidth) {
                newWidth = bmp.getWidth();
                newHeight = bmp.getHeight();
            } else if (origWidth > origHeight) {
                // scale the longer side down to the limit, keeping the aspect ratio
                newWidth = origWidth * destWidth / origWidth;
                newHeight = origHeight * destWidth / origWidth;
            } else {
                newWidth = origWidth * destWidth / origHeight;
                newHeight = origHeight * destWidth / origHeight;
            }

            Log.i("imgResize2", "Width: " + newWidth + " Height: " + newHeight);

            // we create an scaled bitmap so it reduces the image, not just trim it
            return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
        }

        /**
         * Reads only urls[0]. Returns null when the URL, the connection or the stream fails, or
         * when decodeStream cannot decode the data. The stream is closed after decoding, even if
         * decoding throws.
         */
        protected Bitmap downloadBitmap(String... urls) {

            String imgUrl = urls[0];
            Bitmap bitmap = null;

            try {
                URL url = new URL(imgUrl);
                InputStream in = null;

                in = url.openStream();

                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * A null bitmap is only logged, and the image view keeps its current content.
         */
        protected void showImage(Bitmap bmp) {

            if (bmp == null) {
                Log.i("onPostExecute","result = null" );
            } else {

                Bitmap resized = null;

                try {
                    resized = resizeBitmap(bmp);  // your scaling may vary
                } catch (IOException e) {
                    e.printStackTrace();
                }

                techImage.setImageBitmap(resized);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because loadTechImage passes a String[], and execute's varargs array
            // reaches this method as that same array.
            return downloadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showImage((Bitmap)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
