/*
 * Shows one technician's profile in an activity styled as a dialog. onCreate reads the TECH_ID
 * extra, binds the views and asks ServiceApiClient for the profile. On success, ProfileImageTask
 * downloads and downscales the photo while bindTechInfo fills the text views, stores the
 * technician's coordinates in the latitude and longitude fields and starts MapLoadTask.
 * MapLoadTask reads those fields when the map finishes loading and places a marker there. The
 * activity forwards resume, pause and destroy to the MapView, and both the exit button and the
 * back key close it with RESULT_OK and the result "ACCEPT".
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;

public class BookingTechInfo_Dialog extends Activity {
    private GoogleMap googleMap;
    private ImageView profileImage,verifyIcon,verifyTextIcon;
    private ImageButton exitButton;
    private Context context;
    /**
     * Default coordinates, kept whenever the profile's latitude or longitude is an empty string;
     * they are stored as text and parsed only in onMapLoaded, so a non-numeric value throws
     * NumberFormatException there.
     */
    private String latitude = "13.846409";
    private String longitude = "100.532950";
    private TextView userName, rating, certText, approveText, expiryText, mobileText, addressText;
    private MapView mapView;
    private String techId;

    ///////////////////////////////////
    //===== Button Click event ======//
    ///////////////////////////////////
    private View.OnClickListener click_exit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnNotiExit:
                    setResult("ACCEPT");
                    break;
            }
        }
    };

    /**
     * Writes the outcome into the intent that started this activity, adding "result" and the
     * current techId (null when no extras were passed), then returns it with RESULT_OK and
     * finishes. The int/Intent call inside resolves to Activity's own setResult, not to this
     * overload.
     */
    private void setResult(String result){
        Intent intent = getIntent();
        intent.putExtra("result", result);
        intent.putExtra("tech_id", techId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Replaces the default back behaviour, so leaving by the back key delivers the same "ACCEPT"
     * result as the exit button instead of RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        setResult("ACCEPT");
    }

    /**
     * Downloads the profile photo off the UI thread and shows it in onPostExecute; execute is
     * given a single URL string.
     */
    private class ProfileImageTask extends AsyncTask {
        int retries = 0;

        /**
         * Only the first argument is used. Any failure while opening or decoding is printed and
         * yields null, and BitmapFactory also returns null for data it cannot decode. The
         * try-with-resources closes the stream on both paths.
         */
        protected Bitmap decodeFromUrl(String... proImgUrl) {
            String url = proImgUrl[0];
            Bitmap imgMap = null;
            try {
                try (InputStream in = new URL(url).openStream()) {
                    imgMap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imgMap;
        }

        /**
         * Caps the longer side at 1024 pixels and keeps the aspect ratio, using integer division.
         * A 2048x1536 image takes the width branch and becomes 1024x768. A 1500x3000 image takes
         * the else branch and becomes 512x1024, and a square 2000x2000 also falls to the else
         * branch and becomes 1024x1024. Anything within 1024x1024 keeps its size.
         */
        private Bitmap resizeBitmap(Bitmap not_resize_map) {
            //Create demo values for height and width of image
            int demoHeight = 1024;
            int demoWidth = 1024;

            Log.i("imgResize1", "Width: " + not_resize_map.getWidth() + " Height: " + not_resize_map.getHeight());

            //Get the width & Height of your map, to scale it
            int widthB = not_resize_map.getWidth();
            int heightB = not_resize_map.getHeight();

            int newWidthB = 0;
            int newHeightB = 0;

            // If Height and Width of your image is less than Demo values
            // Keep same with image size
            if (widthB <= demoHeight && heightB <= demoWidth) {
                newWidthB = not_resize_map.getWidth();
                newHeightB = not_resize_map.getHeight();
            } else if (widthB > heightB) {
                newWidthB = widthB * demoWidth / widthB;
                newHeightB = heightB * demoWidth / widthB;
            } else {
                newWidthB = widthB * demoHeight / heightB;
                newHeightB = heightB * demoHeight / heightB;
            }

            Bitmap resized_bitmap = null;
            Log.i("imgResize2", "Width: " + newWidthB + " Height: " + newHeightB);

            resized_bitmap = Bitmap.createScaledBitmap(not_resize_map, newWidthB, newHeightB, true);
            return resized_bitmap;
        }

        /**
         * A null bitmap is only logged, so the view keeps whatever image the layout gave it.
         */
        protected void showImage(Bitmap result) {
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                Bitmap new_bitmap = resizeBitmap(result);
                profileImage.setImageBitmap(new_bitmap);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Bitmap result = decodeFromUrl((String[]) objects);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            showImage((Bitmap) result);
        }
    }

    /**
     * Prepares the map view, then waits on the UI thread for the GoogleMap and places a marker at
     * the current latitude and longitude fields.
     */
    private class MapLoadTask extends AsyncTask{
        MapView mapView;
        /**
         * Called from doInBackground, so MapView.onCreate is posted to the UI thread, because
         * views must be touched there; the view itself is returned at once for onPostExecute.
         */
        protected MapView initMap(MapView... params){
            mapView = params[0];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.onCreate(null);
                }
            });
            return mapView;
        }
        /**
         * The marker is placed in onMapLoaded rather than onMapReady, after the map is cleared, so
         * it uses the latitude and longitude that bindTechInfo left. The icon is taken from a
         * drawable resource, scaled to its own width and height and anchored at its centre, and
         * the camera animates to zoom 15. The my-location layer is turned on only when fine or
         * coarse location permission is already granted; without that permission
         * setMyLocationEnabled throws a SecurityException.
         */
        protected void setupMap(MapView result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onMapReady(final GoogleMap map) {
                            googleMap = map;
                            if (googleMap != null) {
                                Log.w("ManagementLocation_Fragment", "googleMap = " + map);
                                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");
                                        map.clear();
                                        Double lat = Double.parseDouble(latitude);
                                        Double lng = Double.parseDouble(longitude);

                                        Bitmap map_user_location = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_location_detect_service)).getBitmap();
                                        Bitmap new_map_user_location = Bitmap.createScaledBitmap(map_user_location, map_user_location.getWidth(), map_user_location.getHeight(), false);

                                        LatLng LOCATION = new LatLng(lat, lng);
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LOCATION, 15.0f));

                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(LOCATION);
                                        markerOptions.anchor(0.5f, 0.5f);
                                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(new_map_user_location));
                                        map.addMarker(markerOptions);
                                    }
                                });

                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    map.setMyLocationEnabled(true);
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return initMap((MapView[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            setupMap((MapView)o);
        }
    }

    /**
     * A null tech is ignored entirely, which leaves the layout defaults and no map. Both verified
     * badges are hidden only for the exact string "false"; any other value leaves them visible.
     * The rating reads like "4.5 (12 " followed by the service_booking_ratings text and ")". The
     * coordinate fields are updated before MapLoadTask starts because the map's load callback
     * reads them later.
     */
    private void bindTechInfo(SettingsStore.TechDetail tech) {
        if (tech != null) {
            String first_name = tech.name;
            String last_name = tech.lastName;
            String user_name = first_name + " " + last_name;
            userName.setText(user_name);

            String verifyStatus = tech.verify;
            if (verifyStatus.equals("false")) {
                verifyIcon.setVisibility(View.GONE);
                verifyTextIcon.setVisibility(View.GONE);
            }

            String count_ratings = getString(R.string.service_booking_ratings);
            String ratings = tech.rating + " (" + tech.ratingCount + " " + count_ratings + ")";
            rating.setText(ratings);
            certText.setText(tech.certification);
            approveText.setText(tech.approvalDate);
            expiryText.setText(tech.expiryDate);

            mobileText.setText(tech.telephone);

            // The address has two lines: street and district, then province and postal code.
            String fullAddress = tech.address + " " + tech.district + "\n" + tech.province + " " + tech.postalCode;
            addressText.setText(fullAddress);

            if (!tech.latitude.equals("")) {
                latitude = tech.latitude;
            }
            if (!tech.longitude.equals("")) {
                longitude = tech.longitude;
            }
            // MapLoadTask is executed from a newly started thread rather than directly from this
            // method.
            new Thread() {
                @Override
                public void run() {
                    new MapLoadTask().execute(new MapView[]{mapView});
                }
            }.start();
        }
    }

    /**
     * Errors are received but not acted on, so the dialog keeps its layout defaults. On success
     * the photo download starts before the text is bound.
     */
    private void loadTechInfo(String techId) {
        new ServiceApiClient().requestProfile(techId, new ServiceApiClient.ProfileCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
            }

            @Override
            public void onSuccess(SettingsStore.TechDetail tech) {
                loadProfileImage(tech.profileImg);
                bindTechInfo(tech);
            }
        });
    }

    /**
     * The filename is appended to a fixed upload path under AppState.getHttpBase().
     * Core2019AccessLoginFirstState.acceptSelectedCertificates is called just before the download
     * task starts.
     */
    private void loadProfileImage(String filename) {
        String proImgUrl = AppState.getHttpBase() + "/application/controllers/v1/club/upload/profile_img/" + filename;
        if (proImgUrl != null && !proImgUrl.equals("")) {
            Core2019AccessLoginFirstState.acceptSelectedCertificates();
            new ProfileImageTask().execute(new String[]{proImgUrl});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_2019_tech_info_dialog);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            techId = extras.getString("TECH_ID");
        } else
            techId = null;

        // The application context, not the activity, is kept here; MapLoadTask uses it for its
        // permission checks.
        context = this.getApplicationContext();

        exitButton = findViewById(R.id.btnNotiExit);
        userName = findViewById(R.id.txtUserName);
        rating = findViewById(R.id.txtRating);
        certText = findViewById(R.id.txtLandenorCert);
        approveText = findViewById(R.id.txtApprove);
        expiryText = findViewById(R.id.txtExpiry);
        mobileText = findViewById(R.id.txtMobile);
        addressText = findViewById(R.id.txtAddress);
        profileImage = findViewById(R.id.imViewPro);
        verifyIcon = findViewById(R.id.imgIconVerify);
        verifyTextIcon = findViewById(R.id.imgIconVerifyTxt);
        // The map is made non-interactive (disabled and not clickable). onCreate is called here
        // because MapView needs its lifecycle methods forwarded, starting with onCreate.
        mapView = findViewById(R.id.mapView);
        mapView.invalidate();
        mapView.setEnabled(false);
        mapView.setClickable(false);
        mapView.onCreate(null);

        // Click listener
        exitButton.setOnClickListener(click_exit);

        // init data
        loadTechInfo(techId);
    }

    /**
     * MapView requires resume, pause and destroy to be forwarded to it; pause and destroy reach
     * the map before the activity's own super calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
