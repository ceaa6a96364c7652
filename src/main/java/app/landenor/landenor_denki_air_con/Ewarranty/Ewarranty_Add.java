/*
 * Shows one unit's details taken from an intent extra, loads its picture in the background, and on
 * confirm looks the unit up by uid through WarrantyRepository. onCreate unwraps the
 * ParcelableHolder under warrantyKey, binds views and listeners, then populateFields fills the
 * text views and starts ImageLoadTask. A found unit closes the activity; a missing one only hides
 * the progress overlay, so the user can retry or cancel. Exit and cancel both finish without a
 * lookup.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.ParcelableHolder;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.io.InputStream;
import java.net.URL;

@SuppressLint("LongLogTag")
public class Ewarranty_Add extends Activity {
    /**
     * Intent extra key under which callers place a ParcelableHolder wrapping an
     * AirSystemInfo.UnitInfo.
     */
    public static String warrantyKey = "OBJ_WARRANTY_ADD_AIR";

    private Context context;

    private ProgressBar progressBar;//Progress bar
    String TAG = "Ewarranty_Add";

    /**
     * Unit passed in by the caller; every screen field and the confirm lookup read from it.
     */
    private AirSystemInfo.UnitInfo warranty;

    private WarrantyRepository warrantyService;

    private TextView modelNoText;
    private TextView modelText;
    private TextView serialText;

    private ImageView modelImage;

    private Button confirmButton;
    private Button cancelButton;
    private ImageButton exitButton;

    private LinearLayout progressLayout;

    private void populateFields() {

        // The serialNo field holds the picture URL here; a null or empty value skips the download
        // and leaves the image view as the layout set it.
        String modelImgStr = warranty.serialNo;

        // Each text view keeps its layout text when the matching field is null: zone goes to the
        // model view, firmware to the model number view and uid to the serial view.
        if (warranty.zone != null) {
            modelText.setText(warranty.zone);
        }

        if (warranty.firmware != null) {
            modelNoText.setText(warranty.firmware);
        }

        if (warranty.uid != null) {
            serialText.setText(warranty.uid);
        }

        if (modelImgStr != null && modelImgStr.equals("") == false) {
            Core2019AccessLoginFirstState.acceptSelectedCertificates();
            Log.d(TAG, "URL = " + modelImgStr);
            // doInBackground uses only the first array element as the URL.
            new ImageLoadTask().execute(new String[]{modelImgStr});
        }
    }

    /**
     * Results may arrive on another thread, so each callback posts its view changes to the UI
     * thread. onFound ignores the returned info and closes the screen, while onNotFound only hides
     * the overlay.
     */
    private void submitSerial(String serial) {

        warrantyService.loadUnitBySerial(serial,
                new WarrantyRepository.UnitListener() {

                    @Override
                    public void onNotFound() {

                        Ewarranty_Add.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onFound(AirSystemInfo.UnitInfo info) {

                        Ewarranty_Add.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.INVISIBLE);
                                finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_ewarranty_add_ac);

        // With no extras, warranty stays null, and populateFields at the end of onCreate
        // dereferences it, so callers must supply the extra.
        Bundle extra = getIntent().getExtras();

        if (extra != null) {

            ParcelableHolder wraper = extra.getParcelable(warrantyKey);

            warranty = (AirSystemInfo.UnitInfo) wraper.getValue();
        }

        context = this.getApplicationContext();

        warrantyService = new WarrantyRepository();

        //Controls
        this.exitButton = (ImageButton) this.findViewById(R.id.btnAddACExit);
        this.modelImage = (ImageView) this.findViewById(R.id.imgAirModel);
        //Progress bar
        this.progressBar = (ProgressBar) this.findViewById(R.id.pgBarDownload);

        this.modelText = (TextView) this.findViewById(R.id.txtModel);
        this.modelNoText = (TextView) this.findViewById(R.id.txtModelNo);
        this.serialText = (TextView) this.findViewById(R.id.txtSerial);

        this.confirmButton = (Button) this.findViewById(R.id.btnConfirm);
        this.cancelButton = (Button) this.findViewById(R.id.btnCancel);

        this.progressLayout = (LinearLayout) this.findViewById(R.id.progLayout);

        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The overlay is shown before the request and hidden by either callback; while it
                // is visible it consumes touches, which blocks repeated confirms.
                progressLayout.setVisibility(View.VISIBLE);
                submitSerial(warranty.uid);
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        // Swallow touches while the progress overlay is shown
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        populateFields();
    }

    /**
     * A raw AsyncTask: the background step downloads a Bitmap, and the UI-thread step scales and
     * shows it, with progressBar shown before the work and hidden after it.
     */
    private class ImageLoadTask extends AsyncTask {

        //Default constructor
        public ImageLoadTask() {
        }

        /**
         * Keeps the size when both sides are at most 1024; otherwise it scales so the longer side
         * becomes 1024 and keeps the aspect ratio, using integer division. For 2048x1536 the width
         * is longer, giving 1024 by 1536*1024/2048 = 768.
         */
        private Bitmap resizeBitmap(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = 0;
            int newHeight = 0;

            Log.i("imgResize1", "Width: " + bitmap.getWidth() +
                    " Height: " + bitmap.getHeight());
            if (width <= 1024 && height <= 1024) {
                newWidth = bitmap.getWidth();
                newHeight = bitmap.getHeight();
            } else if (width > height) {
                newWidth = (width * 1024) / width;
                newHeight = (height * 1024) / width;
            } else {
                newWidth = (width * 1024) / height;
                newHeight = (height * 1024) / height;
            }
            Log.i("imgResize2", "Width: " + newWidth +
                    " Height: " + newHeight);

            return Bitmap.createScaledBitmap(
                    bitmap,
                    newWidth,
                    newHeight,
                    true
            );
        }

        //Download image
        protected Bitmap downloadBitmap(String... urls) {

            Bitmap bitmap = null;

            // Any failure, such as a bad URL or a network error, is printed and yields null, and
            // decodeStream also returns null for data it cannot decode. Try-with-resources closes
            // the stream.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(
                        in
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        //Display image
        protected void displayImage(Bitmap result) {

            // A null result only hides the progress bar and keeps whatever image the view already
            // has.
            if (result == null) {
                Log.i("onPostExecute", "result = null");
                //Hide progress bar
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                Bitmap newBitmap = resizeBitmap(result);
                //Image view
                modelImage.setImageBitmap(newBitmap);
                //Hide progress bar
                progressBar.setVisibility(View.INVISIBLE);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progress bar
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute is called with a String[].
            return downloadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            displayImage((Bitmap) result);
        }

    }


    /**
     * These lifecycle overrides log their own name at error level under TAG; onDestroy also hides
     * the progress overlay.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        progressLayout.setVisibility(View.INVISIBLE);

        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }
}
