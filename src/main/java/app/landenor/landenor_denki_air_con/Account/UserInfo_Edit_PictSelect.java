/*
 * Opens the system picker for any image as soon as the activity is created and has no layout of
 * its own. In onActivityResult the chosen image is decoded, re-encoded as a JPEG in the cache
 * directory and passed to ApiClient.submitFile, whose callback decides what is kept. Each outcome
 * handled here ends in finish(): a cancelled pick, an exception while reading or writing, an
 * upload success and an upload error.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks the profile photo from the gallery and uploads it as profile_img. On success the photo is
 * kept as the profile bitmap, which the profile page shows, and the profile page is refreshed.
 */
public class UserInfo_Edit_PictSelect extends Activity {

    private ApiClient apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the picker opens, because onActivityResult needs it for the upload.
        apiService = new ApiClient();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The request code is not checked in onActivityResult, so any result arriving there is
        // treated as this pick.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // decodeStream gives null for content it cannot decode; compress then throws, and the
            // catch below closes the activity without uploading.
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // A fixed name, so each pick overwrites the file of the previous one.
            File file = new File(getCacheDir(), "profile_img.jpg");
            FileOutputStream out = new FileOutputStream(file);
            // The finally block closes the stream even when compress throws, before the outer
            // catch runs.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            apiService.submitFile(file, null, new ApiClient.UploadCallback() {
                @Override
                public void onSuccess() {
                    // The bitmap replaces the profile picture only on success; an upload error
                    // leaves the previous one in place.
                    AppUtil.settings.profileBitmap = bitmap;
                    UserInfo_Main_Fragment.needsRefresh = true;
                    finish();
                }

                @Override
                public void onError(String code, String msg) {
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e("UserInfo_Edit_PictSelect", "picture: " + e);
            finish();
        }
    }
}
