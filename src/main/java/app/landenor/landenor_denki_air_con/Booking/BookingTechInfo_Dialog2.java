/*
 * Shows a technician's summary for one job inside a FragmentActivity. onCreate reads the TECH_ID,
 * JOB_ID and JOB_TYPE extras, sets up a ViewPager backed by BookingPagerAdapter for the job, and
 * requests the technician profile from ServiceApiClient. On success, ProfileImageTask downloads
 * and downscales the photo while bindTechInfo fills in the name, rating, job id and a job-type
 * icon. A page-change listener keeps a two-state indicator image in step with the pager. The exit
 * button and the back key both finish with RESULT_OK and the result "ACCEPT".
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BookingTechInfo_Dialog2 extends FragmentActivity {
    private ImageButton exitButton;
    private ImageView profileImage, verifyIcon;
    private Context context;
    private TextView userName, rating, jobIdText;
    private ViewPager pager;
    private BookingPagerAdapter pagerAdapter;
    private String techId, jobId, jobType;
    private ImageView typeIcon, indicator;

    ///////////////////////////////////
    //===== Button Click event ======//
    ///////////////////////////////////
    private View.OnClickListener click_exit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnDialogExit:
                    setResult("ACCEPT");
                    break;
            }
        }
    };

    /**
     * Puts "result" and techId into the starting intent and returns it with RESULT_OK before
     * finishing, so the caller can tell which technician the dialog showed.
     */
    private void setResult(String result){
        Intent intent = getIntent();
        intent.putExtra("result", result);
        intent.putExtra("tech_id", techId);
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * The back key also returns "ACCEPT", instead of the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        setResult("ACCEPT");
    }

    /**
     * Page 1 selects the second indicator image; every other index, including 0, selects the
     * first.
     */
    private void updateIndicator(int position) {
        if (position == 1){
            indicator.setImageResource(R.drawable.ic_booking_indicator_2);
        }else {
            indicator.setImageResource(R.drawable.ic_booking_indicator_1);
        }
    }

    /**
     * Takes one URL, downloads the image off the UI thread and shows it in profileImage with its
     * longer side capped at 1024 pixels.
     */
    private class ProfileImageTask extends AsyncTask {
        int retries = 0;

        /**
         * Only the first argument is used, and errors are printed and give null. The finally block
         * closes the stream even when decoding fails, and a failure on close is only printed.
         */
        protected Bitmap decodeFromUrl(String... proImgUrl) {
            String url = proImgUrl[0];
            Bitmap imgMap = null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();
                imgMap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return imgMap;
        }

        /**
         * Caps the longer side at 1024 and keeps the aspect ratio. A 3000x1000 image takes the
         * width branch: 3000*1024/3000 = 1024 wide and 1000*1024/3000 = 341 high after integer
         * division. Images within 1024x1024 are scaled to their own size.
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
         * A null result is only logged, which leaves the layout's image in place.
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
     * A null profile leaves the layout untouched. The verified icon is hidden only for the exact
     * string "false". The job type comes from the launch extras, not from the profile: "cleaning"
     * and "repair" pick their own icons, and every other value, "install" included, gets the
     * install icon.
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
            }

            String count_ratings = getString(R.string.service_booking_ratings);
            String ratings = tech.rating + " (" + tech.ratingCount + " " + count_ratings + ")";
            rating.setText(ratings);
            jobIdText.setText("Job ID: " + jobId);

            String fullAddress = tech.address + " " + tech.district + "\n" + tech.province + " " + tech.postalCode;

            //cleaning, install, repair
            if (jobType.equals("cleaning")) {
                typeIcon.setImageResource(R.drawable.ic_core19_clean);
            } else if (jobType.equals("repair")) {
                typeIcon.setImageResource(R.drawable.ic_core19_repair);
            } else
                typeIcon.setImageResource(R.drawable.ic_core19_install);
        }
    }

    /**
     * Errors are ignored here; on success the photo download starts and then the text is bound.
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
     * The URL is the server base from AppState, then a fixed profile-image path, then the
     * filename; the certificate call runs just before the task starts.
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
        setContentView(R.layout.core_2019_tech_info_dialog_2);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            techId = extras.getString("TECH_ID");
            jobId = extras.getString("JOB_ID");
            jobType = extras.getString("JOB_TYPE");
        } else {
            techId = null;
            jobId = null;
            jobType = null;
        }

        context = this.getApplicationContext();

        exitButton = findViewById(R.id.btnDialogExit);
        userName = findViewById(R.id.txtUserName);
        rating = findViewById(R.id.txtRating);
        jobIdText = findViewById(R.id.txtJobID);
        profileImage = findViewById(R.id.imViewPro);
        verifyIcon = findViewById(R.id.imgIconVerify);
        typeIcon = findViewById(R.id.imgViewIcon);
        indicator = findViewById(R.id.imgIndicator);

        // Viewpager init
        pager = findViewById(R.id.pagerUserInfo);
        // The adapter receives jobId, which is null when the activity was started without extras.
        pagerAdapter = new BookingPagerAdapter(getSupportFragmentManager(), jobId);
        pager.setAdapter(pagerAdapter);
        // The indicator is refreshed on every scroll-state change and uses the pager's current
        // item at that moment; onPageScrolled and onPageSelected are left empty.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                final int page = pager.getCurrentItem();
                // The page is read before posting, so the update uses the value current at the
                // state change, and the image is set on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateIndicator(page);
                    }
                });
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }
        });

        // Click listener
        exitButton.setOnClickListener(click_exit);

        // init data
        loadTechInfo(techId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
