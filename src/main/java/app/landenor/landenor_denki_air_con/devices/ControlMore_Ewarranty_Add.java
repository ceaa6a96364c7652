/*
 * Shows the details of one air-conditioner unit passed in through the launching intent and lets
 * the user confirm adding it. onCreate unpacks the UnitInfo, wires the buttons and calls
 * setDetail. setDetail fills three text views and, when serialNo is non-empty, starts a
 * BitmapLoadTask that downloads, downsizes and shows a picture behind a progress bar. Confirm
 * raises a touch-blocking overlay and asks WarrantyRepository to look the unit up by uid. The
 * screen closes only when the unit is reported found; otherwise it stays open with the overlay
 * hidden.
 */
package app.landenor.landenor_denki_air_con.devices;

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

import app.landenor.libs.ParcelableHolder;
import app.landenor.libs.AirSystemInfo.UnitInfo;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressLint("LongLogTag")
public class ControlMore_Ewarranty_Add extends Activity {

    /**
     * The caller must store, under this key, a ParcelableHolder whose value is a UnitInfo, since
     * onCreate casts to both.
     */
    public static String WARRANTY_ADD_EXTRA_KEY = "OBJ_WARRANTY_ADD_AIR";

    private ImageButton exitButton;
    private TextView modelText;
    private TextView modelNoText;
    private TextView serialText;
    private ImageView imgAirModel;
    private ProgressBar pgDownload;
    private Button btnConfirm;
    private Button btnCancel;
    private LinearLayout progLayout;

    private Context ctx;
    private UnitInfo warrantyInfo;
    private WarrantyRepository repository;

    String logTag = "Ewarranty_Add";

    /**
     * Null fields leave the layout's text in place. The image address is read from serialNo, and a
     * null or empty value skips the download entirely, so the progress bar is never shown.
     */
    private void setDetail() {
        String imageURL = warrantyInfo.serialNo;
        if (warrantyInfo.zone != null)
            this.modelText.setText(warrantyInfo.zone);
        if (warrantyInfo.firmware != null)
            this.modelNoText.setText(warrantyInfo.firmware);
        if (warrantyInfo.uid != null)
            this.serialText.setText(warrantyInfo.uid);
        if (imageURL != null && !imageURL.equals("")) {
            Core2019AccessLoginFirstState.acceptSelectedCertificates();
            Log.d(logTag, "URL = " + imageURL);
            new BitmapLoadTask().execute(imageURL);
        }
    }
    /**
     * Both callbacks go through runOnUiThread so the view changes happen on the UI thread,
     * whichever thread the repository calls back on. When the unit is not found, the overlay is
     * hidden and the screen stays open for a retry or cancel; when it is found, the screen closes.
     */
    private void addWarranty(String serial) {
        repository.loadUnitBySerial(serial, new WarrantyRepository.UnitListener() {
            @Override
            public void onNotFound() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progLayout.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onFound(final UnitInfo info) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progLayout.setVisibility(View.INVISIBLE);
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

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The two casts are unchecked: a different parcelable under the key throws
            // ClassCastException here.
            warrantyInfo = (UnitInfo) ((ParcelableHolder) extras.getParcelable(WARRANTY_ADD_EXTRA_KEY)).getValue();
        }

        ctx = getApplicationContext();

        repository = new WarrantyRepository();
        this.exitButton = (ImageButton) findViewById(R.id.btnAddACExit);
        this.imgAirModel = (ImageView) findViewById(R.id.imgAirModel);
        this.pgDownload = (ProgressBar) findViewById(R.id.pgBarDownload);

        this.modelText = (TextView) findViewById(R.id.txtModel);
        this.modelNoText = (TextView) findViewById(R.id.txtModelNo);
        this.serialText = (TextView) findViewById(R.id.txtSerial);

        this.btnConfirm = (Button) findViewById(R.id.btnConfirm);
        this.btnCancel = (Button) findViewById(R.id.btnCancel);
        this.progLayout = (LinearLayout) findViewById(R.id.progLayout);

        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        this.btnConfirm.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The overlay goes up before the lookup starts, and its touch listener swallows
                // taps, so Confirm can't be pressed again until a callback hides it.
                progLayout.setVisibility(View.VISIBLE);
                addWarranty(warrantyInfo.uid);
            }
        });

        this.btnCancel.setOnClickListener((v) -> {
            finish();
        });

        // Consume touches so the views behind the progress overlay stay inactive.
        this.progLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setDetail();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        progLayout.setVisibility(View.INVISIBLE);
        Log.e(logTag, "onDestroy");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "onResume");
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.e(logTag, "onStart");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e(logTag, "onStop");
    }

    /////////////////////////////////////////////////
    // Bitmap load from internet(URL) & show
    /////////////////////////////////////////////////
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Caps the longer side at 1024 pixels and scales the shorter side by the same ratio using
         * integer division. For example, 2048x1536 takes the landscape branch: height =
         * 1536*1024/2048 = 768 and width = 1024. A 800x1600 image becomes 512x1024, and a square
         * 2000x2000 falls to the portrait branch and becomes 1024x1024. A 500x300 image keeps its
         * size but still passes through createScaledBitmap.
         */
        private Bitmap scaleBitmap(Bitmap bm) throws IOException {

            int scale = 1024; // Max Pixel.

            int width = bm.getWidth();
            int height = bm.getHeight();

            Log.i("imgResize1", "Width: " + bm.getWidth() + " Height: " + bm.getHeight());

            if(width > scale || height > scale){
                // In case of Landscape.
                if(width > height){
                    height = (( height * scale ) / width);
                    width = (( width * scale ) / width); // Means it becomes 'scale'.
                } // In case of Portrait
                else
                {
                    width = (( width * scale ) / height);
                    height = (( height * scale ) / height); // Means it becomes 'scale'.
                }
            } else{
                width = bm.getWidth();
                height = bm.getHeight();
            }
            Log.i("imgResize2", "Width: " + width + " Height: " + height);
            return Bitmap.createScaledBitmap(bm, width, height, true);
        }

        protected Bitmap downloadBitmap(String ... urlID) {
            Bitmap bm = null;
            // Only the first argument is used. Any exception leaves bm null, and decodeStream
            // returns null for undecodable data, so every failure reaches showBitmap as null;
            // try-with-resources closes the stream either way.
            String url = urlID[0];
            try{
                URL sURL = new URL(url);
                try (InputStream localResId = sURL.openStream()) {
                    bm = BitmapFactory.decodeStream(localResId);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return bm;
        }
        /**
         * Runs on the UI thread from onPostExecute. A null result only hides the progress bar and
         * leaves the image view as it was.
         */
        protected void showBitmap(Bitmap result) {
            if(result == null){
                Log.i("onPostExecute", "result = null");
                pgDownload.setVisibility(View.INVISIBLE);
            }
            else{
                try{
                    result = scaleBitmap(result); // Disminish the bitmap.
                }
                catch(IOException e){
                    e.printStackTrace();
                    result = null;
                }
                imgAirModel.setImageBitmap(result);
                pgDownload.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls);
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so the spinner shows for
            // the whole download; both branches of showBitmap hide it again.
            pgDownload.setVisibility(View.VISIBLE);
        }
    }

}
