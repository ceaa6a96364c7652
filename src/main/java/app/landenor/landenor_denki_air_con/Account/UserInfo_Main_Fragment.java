/*
 * Shows the user's profile screen: name, picture, and a RecyclerView holding the contact and
 * address cards. onCreateView binds everything; the edit buttons open editor activities, which set
 * the static needsRefresh flag when they save. onResume then fetches the profile, stores it in
 * AppUtil.settings.profileJson and recreates the activity, so the cards are rebuilt from the new
 * data. Logout first unregisters the FCM token, and only when that succeeds clears the session and
 * finishes the activity.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.R;

import com.facebook.login.LoginManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserInfo_Main_Fragment extends Fragment {
    // View references
    private TextView nameText, rateText;
    private ImageView profileImage, editImage;
    private ImageButton editProfileButton;
    private Button logoutButton;
    private RecyclerView cardList;
    private UserInfo_Card_Adapter cardAdapter;
    private Context context;
    private ApiClient apiService;

    /**
     * Static flag shared with UserInfo_Edit_Text; reset in onCreateView and after every refresh
     * attempt, whether it succeeds or fails.
     */
    public static boolean needsRefresh;
    public final int viewType = 0x1;

    // Build the ordered list of card layout resource IDs for the RecyclerView
    private ArrayList<Integer> buildCardLayoutIds() {
        ArrayList<Integer> layoutIds = new ArrayList<>();

        layoutIds.add(R.layout.core_2019_card_user_contact);
        layoutIds.add(R.layout.core_2019_card_user_address);

        return layoutIds;
    }

    // Bind all view references from the inflated layout
    private void bindViews(View view) {
        nameText = (TextView) view.findViewById(R.id.txtName);
        rateText = (TextView) view.findViewById(R.id.txtRate);
        profileImage = (ImageView) view.findViewById(R.id.imViewPro);
        editImage = (ImageView) view.findViewById(R.id.imgViewEdit);
        editProfileButton = (ImageButton) view.findViewById(R.id.imgBtnEdit);
        logoutButton = (Button) view.findViewById(R.id.btnLogout);

        String firstName = AppUtil.settings.getValue("name");
        String lastName = AppUtil.settings.getValue("lastname");
        nameText.setText(firstName + " " + lastName);

        loadProfileImage();

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEditor("PROFILE");
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPictureSelect();
            }
        });

        cardList = (RecyclerView) view.findViewById(R.id.recyclerList);
        // Uses the application context stored in onCreateView; orientation 1 is
        // LinearLayoutManager.VERTICAL.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        layoutManager.setOrientation(1);
        cardList.setLayoutManager(layoutManager);
        cardList.setNestedScrollingEnabled(false);

        cardAdapter = new UserInfo_Card_Adapter(buildCardLayoutIds());
        cardList.setAdapter(cardAdapter);
    }

    /**
     * The mode string selects which fields UserInfo_Edit_Text shows and sends.
     */
    private void openEditor(String callProc) {
        Intent intent = new Intent(context, UserInfo_Edit_Text.class);

        intent.putExtra("EXTRA_TXT_EDIT_POS", callProc);
        startActivity(intent);
    }

    private void openPictureSelect() {
        Intent intent = new Intent(context, UserInfo_Edit_PictSelect.class);

        startActivity(intent);
    }

    /**
     * Nothing local changes until the server confirms; on error the user stays logged in and no
     * message is shown.
     */
    private void logout() {
        apiService.submitUnregister(AppUtil.settings.fcmToken, new ApiClient.UnregisterCallback() {
            @Override
            public void onSuccess() {
                AppUtil.clearSession(context, null);

                LoginPrefs accountManager = new LoginPrefs(getActivity().getApplicationContext());
                boolean isFacebookExpired = accountManager.isFbTokenExpired();

                // Logs out of Facebook only when the stored Facebook token has not expired.
                if (!isFacebookExpired) {
                    LoginManager.getInstance().logOut(); // Log out of Facebook
                }

                accountManager.saveLoginState(false);
                accountManager.saveLogoutState(true);
                getActivity().finish();
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    // Fetch fresh profile data from the server and update the UI
    private void refreshProfile() {
        apiService.submitFetchInfo(new ApiClient.InfoCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                AppUtil.settings.profileJson = json;

                String firstName = AppUtil.settings.getValue("name");
                String lastName = AppUtil.settings.getValue("lastname");
                nameText.setText(firstName + " " + lastName);

                loadProfileImage();
                needsRefresh = false;
                getActivity().recreate();
            }

            @Override
            public void onError(String fallbackMsg, String rawResponse) {
                needsRefresh = false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.core_2019_user_main_profile, container, false);

        context = getActivity().getApplicationContext();
        apiService = new ApiClient();
        // Reset on every view creation, so a flag left over from an earlier instance does not
        // trigger a fetch.
        needsRefresh = false;

        bindViews(rootView);

        // Views are bound before this check, but with no container the fragment returns no view.
        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("UserInfo_Main", "onResume");

        // Fetches only after an editor has reported a successful save.
        if (needsRefresh) {
            refreshProfile();
        }
    }

    // Load the user's profile picture (from the stored bitmap if available, otherwise from URL)
    private void loadProfileImage() {
        // The URL always starts with the HTTP base, so whenever no cached bitmap exists a download
        // is started.
        String imageUrl = AppState.getHttpBase() + "/application/controllers/v1/core/upload/profile_img/"
                + AppUtil.settings.getValue("profile");

        // The downloaded image is only shown, not stored in profileBitmap, so every load without a
        // cached bitmap downloads it again.
        if (AppUtil.settings.profileBitmap != null) {
            profileImage.setImageBitmap(AppUtil.settings.profileBitmap);
        } else {
            if (imageUrl != null && !imageUrl.equals("")) {
                new ProfileImage_LoadTask().execute(imageUrl);
            }
        }
    }

    // AsyncTask to download profile image from URL and display it
    private class ProfileImage_LoadTask extends AsyncTask<String, Void, Bitmap> {
        int loadState = 0;

        public ProfileImage_LoadTask() {
        }

        /**
         * Any exception while opening or decoding is logged and gives null; the stream is closed
         * in finally whether or not decoding worked.
         */
        protected Bitmap downloadBitmap(String... params) {
            String urlStr = params[0];
            Bitmap bitmap = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(urlStr);
                inputStream = url.openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            // A null result is only logged, so the image view keeps whatever it showed before.
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                Bitmap resizedBitmap = resizeBitmap(result);
                profileImage.setImageBitmap(resizedBitmap);
            }
        }

        /**
         * The longer side is scaled to 320 with integer division. For example, 640x480 becomes
         * 320x240, 480x640 becomes 240x320, 1000x333 becomes 320x106, a square 800x800 goes
         * through the else branch to 320x320, and 200x100 stays as it is.
         */
        private Bitmap resizeBitmap(Bitmap inputBitmap) {
            // Resize downloaded bitmap to a max of 320px while maintaining aspect ratio
            int originalWidth = inputBitmap.getWidth();
            int originalHeight = inputBitmap.getHeight();
            int scaledWidth;
            int scaledHeight;

            Log.i("imgResize1", "Width: " + inputBitmap.getWidth() + " Height: " + inputBitmap.getHeight());

            if (originalWidth > 320 || originalHeight > 320) {
                if (originalWidth > originalHeight) {
                    scaledWidth = originalWidth * 320 / originalWidth;
                    scaledHeight = originalHeight * 320 / originalWidth;
                } else {
                    scaledWidth = originalWidth * 320 / originalHeight;
                    scaledHeight = originalHeight * 320 / originalHeight;
                }
            } else {
                scaledWidth = inputBitmap.getWidth();
                scaledHeight = inputBitmap.getHeight();
            }

            Log.i("imgResize2", "Width: " + scaledWidth + " Height: " + scaledHeight);

            return Bitmap.createScaledBitmap(inputBitmap, scaledWidth, scaledHeight, true);
        }

        /**
         * Runs on a worker thread, so the network read stays off the main thread.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        /**
         * Runs on the main thread, which is where the image view may be updated.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
