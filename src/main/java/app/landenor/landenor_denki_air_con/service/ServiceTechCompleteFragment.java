/*
 * Shows the technician assigned to a job and collects the customer's rating of the finished
 * service. onCreateView binds the views and starts loadTech, which fetches the technician by
 * techId; on success the name is shown and ProfileImageTask downloads, shrinks and displays the
 * profile photo. The rating bar keeps a whole-star count in rating, and the done button posts it.
 * After a successful post the flow reports the tech completion when the checkbox is ticked, or
 * goes straight to page 8 otherwise. The tech field set by loadTech is read by submitTechComplete,
 * which skips its request while tech is still null.
 */
package app.landenor.landenor_denki_air_con.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.landenor.libs.SettingsStore.TechInfo;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;

@SuppressLint("ValidFragment")
public class ServiceTechCompleteFragment extends Fragment {

    private String TAG = "ServiceTechComplete_Fragment";
    private Context context;
    private TextView nameText;
    private TextView infoText;
    private ImageView photoView;
    private TechInfo tech;
    private Button doneButton;
    private RatingBar ratingBar;
    private CheckBox customerCheck;
    /**
     * Whole stars as text; reset to "0" on each view creation and replaced by the rating bar
     * listener.
     */
    private String rating = "0";
    private String techId = "";
    private ServiceApiClient api;

    /**
     * Keeps a copy of the given id; a null id throws here.
     */
    public ServiceTechCompleteFragment(String id){
        techId = new String(id);
    }


    /**
     * Needs api, which onCreateView creates before calling this.
     */
    private void loadTech(){
        api.requestJobDetail(techId, new ServiceApiClient.JobDetailCallback(){
            @Override
            public void onSuccess(TechInfo t){
                tech = t;
                showTech(tech);
            }

            @Override
            public void onError(String code, String message){
                // The error is shown only while the fragment is attached, since showError builds
                // its dialog from the activity.
                if (getActivity() != null) {
                    showError(message);
                }
            }
        });
    }

    private void showTech(TechInfo tech){
        // First and last name joined by one space.
        String fullName = tech.name + " " + tech.lastName;
        nameText.setText(fullName);
        String imgName = tech.profilePicture;
        loadPhoto(imgName);
    }



    private void loadPhoto(final String photo){

        String urlFile = AppState.getHttpBase() + "/";

        // The URL is the HTTP base, a fixed upload path and the file name, e.g. a picture named
        // a.jpg makes the URL end in /profile_img/a.jpg.
        String urlFile_final = urlFile + "application/controllers/v1/club/upload/profile_img/" + photo;
        if(urlFile_final == null || urlFile_final.equals("")) return;
        // Called before the task starts, so this setup is done before the task opens the
        // connection.
        Core2019AccessLoginFirstState.acceptSelectedCertificates();
        ProfileImageTask ProfileImageTask =
                new ProfileImageTask();
        // The download runs off the main thread; its result arrives in onPostExecute.
        ProfileImageTask.execute(urlFile_final);
    }

    /**
     * Posts the current rating. Only success moves on; on failure the user stays here with an
     * error dialog and can press done again.
     */
    private void submitRating(){
        JsonObject rat = new JsonObject();
        rat.addProperty("rating", rating);
        api.requestSubmit(rat, new ServiceApiClient.StatusCallback(){
            @Override
            public void onSuccess(){
                if (customerCheck.isChecked()){
                    submitTechComplete();
                } else {
                    DeviceManagement.selectPage(8);
                }
            }

            @Override
            public void onError(String code, String message){
                showError(message);
            }
        });
    }

    /**
     * Builds a modal dialog with a bold centered title and the message; back and outside touches
     * do not close it, only Done does.
     */
    private void showError(String msg){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        TextView body = new TextView(getActivity());

        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setPadding(20,20,20,20);

        body.setGravity(Gravity.CENTER);
        body.setTextSize(16);
        body.setPadding(20,20,20,20);

        title.setText("Error");
        body.setText(msg);

        ad.setCustomTitle(title);
        ad.setView(body);
        ad.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        ad.setCancelable(false);
        AlertDialog dialog = ad.create();
        ad.show();
    }

    /**
     * Page 8 is reached whether the status post succeeds or fails, and directly when no technician
     * was loaded.
     */
    private void submitTechComplete(){
        if (tech == null) {
            DeviceManagement.selectPage(8);
            return;
        }
        JsonObject stat = new JsonObject();
        stat.addProperty("tech_id", tech.techId);

        api.requestStatus(stat, new ServiceApiClient.ResultCallback2(){
            @Override
            public void onSuccess(){
                DeviceManagement.selectPage(8);
            }

            @Override
            public void onError(String code, String message){
                DeviceManagement.selectPage(8);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.service_cleaning_tech_complete, container,
                false);

        context = getActivity().getApplicationContext();

        api = new ServiceApiClient();
        rating = "0";

        infoText = rootView.findViewById(R.id.txtTechInfo);
        nameText = rootView.findViewById(R.id.txtTechName);
        photoView = rootView.findViewById(R.id.imgTech);
        doneButton = rootView.findViewById(R.id.btnDone);
        ratingBar = rootView.findViewById(R.id.ratingBar);
        customerCheck = rootView.findViewById(R.id.chkCusTech);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rate, boolean fromUser) {
                // Truncates to whole stars, e.g. 3.5 becomes "3".
                int myVal = (int)rate;
                rating = "" + myVal;
                Log.e(TAG, "strRating = " + rating);
            }
        });



        // Writes to the shared title view of ServiceMainFragment, which must already be set up.
        ServiceMainFragment.titleView.setText(R.string.service_cleaning_complete);
        loadTech();

        if(container == null) return null;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Downloads the photo URL given as the only parameter and shows it; the background result is a
     * Bitmap or null.
     */
    private class ProfileImageTask
            extends AsyncTask {

        int count = 0;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        private Bitmap resizeBitmap(Bitmap origBitmap) {
            // set maxsize
            int NEW_SIZE_MAX = 1024;
            // get origin size
            int width = origBitmap.getWidth();
            int height = origBitmap.getHeight();
            Log.i("imgResize1", "Width: " + origBitmap.getWidth() + " Height: " + origBitmap.getHeight());

            // Only images over 1024 on a side are scaled, keeping the aspect ratio: 2048 by 1536
            // gives height 1024 * 1536 / 2048 = 768 and width 1024, while 800 by 600 stays as is.
            if (width > NEW_SIZE_MAX || height > NEW_SIZE_MAX) {
                if (width > height) {
                    height = NEW_SIZE_MAX * height / width;
                    width = NEW_SIZE_MAX;
                } else {
                    width = NEW_SIZE_MAX * width / height;
                    height = NEW_SIZE_MAX;
                }
            } else {
                width = origBitmap.getWidth();
                height = origBitmap.getHeight();
            }
            Log.i("imgResize2", "Width: " + width + " Height: " + height);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    origBitmap, width, height, true);
            return resizedBitmap;
        }

        @Override
        protected Bitmap doInBackground(Object ... params) {
            // 	URL から画像データを読み込み、Bitmap型で返す.
            Bitmap image = null;
            String urlStr = (String)params[0];
            InputStream iStr = null;
            try {
                URL url = new URL(urlStr);
                iStr = url.openStream();
                // decodeStream gives null for data it cannot decode; any exception also leaves
                // image null, and the finally block closes the stream in every case.
                image = BitmapFactory.decodeStream(iStr);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if (iStr != null) {
                    try {
                        iStr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return image;
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap origBitmap = (Bitmap) result;
            // On a failed download the photo view keeps whatever image it already had.
            if(origBitmap == null) {
                Log.i("onPostExecute", "result = null");
                return;
            }
            Bitmap bitmap = resizeBitmap(origBitmap);
            // onPostExecute runs on the main thread, so the view can be updated here.
            photoView.setImageBitmap(bitmap);
        }
    }

    public void onStop(){
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
