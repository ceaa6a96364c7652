/*
 * Shows the technician for a job and a done button. The constructor keeps the id; onCreateView
 * binds the views, sets the shared header in ServiceMainFragment, and calls loadTechInfo. A
 * successful detail request fills in the name and phone and passes the picture name to loadPhoto.
 * loadPhoto builds a URL on the app's HTTP base and starts ImageLoadTask, which downloads the
 * image off the UI thread and shows it scaled so neither side exceeds 1024 pixels.
 */
package app.landenor.landenor_denki_air_con.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.libs.SettingsStore.TechInfo;
import app.landenor.libs.AirSystemInfo.Placeholder;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The lint check is silenced because the id arrives through a constructor argument rather than an
 * arguments bundle.
 */
@SuppressLint("ValidFragment")
public class ServiceTechAcceptFragment extends Fragment
{
    private String techId;

    private TextView infoText;
    private TextView nameText;
    private TextView phoneText;
    private ImageView photoView;
    private Button doneButton;

    private ServiceApiClient api;

    private Context context;

    private String logTag = "ServiceTechAccept_Fragment";

    private Placeholder loader = null;

    /**
     * techId must not be null, because new String throws NullPointerException on it; the copy is a
     * distinct String object.
     */
    public ServiceTechAcceptFragment(String techId)
    {
        this.techId = new String(techId);
    }

    /**
     * On error nothing is shown, so the name, phone and photo stay as inflated.
     */
    private void loadTechInfo()
    {
        api.requestJobDetail(techId, new ServiceApiClient.JobDetailCallback() {
            @Override
            public void onSuccess(TechInfo info) {
                showTechInfo(info);
            }

            @Override
            public void onError(String methodName, String errorResponse) {
            }
        });
    }

    private void showTechInfo(TechInfo info)
    {
        // First and last name are joined by one space; for example, "A" and "B" give "A B".
        String name = info.name + " " + info.lastName;

        nameText.setText(name);
        phoneText.setText(info.telephone);

        loadPhoto(info.profilePicture);
    }

    private void loadPhoto(String path)
    {
        // The picture name is appended as given to a fixed path on the HTTP base from AppState.
        String url = AppState.getHttpBase() + "/application/controllers/v1/club/upload/profile_img/" + path;

        if (url != null && !url.equals("")) {
            Core2019AccessLoginFirstState.acceptSelectedCertificates();

            new ImageLoadTask().execute(new String[]{url});
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.service_cleaning_tech_accept, container, false);

        context = getActivity().getApplicationContext();

        api = new ServiceApiClient();

        infoText = rootView.findViewById(R.id.txtTechInfo);
        nameText = rootView.findViewById(R.id.txtTechName);
        phoneText = rootView.findViewById(R.id.txtTelephone);
        photoView = rootView.findViewById(R.id.imgTech);

        doneButton = rootView.findViewById(R.id.btnDone);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DeviceManagement.selectPage(8);
            }
        });

        // Needs ServiceMainFragment's view to exist, because titleView is set only in its
        // onCreateView and is null before that.
        ServiceMainFragment.titleView.setText(R.string.service_cleaning_complete);

        loadTechInfo();

        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so only
     * onPostExecute touches photoView.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
    {
        int attempts = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args)
        {
            // Only the first argument is used; loadPhoto passes exactly one URL.
            String src = args[0];
            Bitmap bitmap = null;
            InputStream in = null;

            // Any failure, such as a malformed URL, a network error or data BitmapFactory cannot
            // decode, ends with a null bitmap. decodeStream itself returns null for undecodable
            // data.
            try
            {
                in = new URL(src).openStream();
                bitmap = BitmapFactory.decodeStream(in);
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

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (result == null)
            {
                Log.i("onPostExecute", "result = null");
            }

            // A null result leaves photoView showing whatever it had.
            if (result != null)
            {
                Bitmap input = resizeBitmap(result);

                photoView.setImageBitmap(input);
            }
        }

        /**
         * The longer side is scaled to 1024 and the other side keeps the ratio, with integer
         * division rounding down. Example: 3000 by 1500 gives 1024 by 512, 800 by 2000 gives 409
         * by 1024, and a 2048 square gives 1024 by 1024 through the else branch. Images within
         * 1024 on both sides keep their size.
         */
        private Bitmap resizeBitmap(Bitmap bitmap) {
            int targetMaxLength = 1024;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Log.i("imgResize1", "Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());

            int widthBound = 0;
            int heightBound = 0;
            if (width > targetMaxLength || height > targetMaxLength) {
                if (width > height) {
                    widthBound = width * targetMaxLength / width;
                    heightBound = height * targetMaxLength / width;
                } else {
                    widthBound = width * targetMaxLength / height;
                    heightBound = height * targetMaxLength / height;
                }
            } else {
                widthBound = bitmap.getWidth();
                heightBound = bitmap.getHeight();
            }

            Log.i("imgResize2", "Width: " + widthBound + " Height: " + heightBound);
            return Bitmap.createScaledBitmap(bitmap, widthBound, heightBound, true);
        }
    }
}
