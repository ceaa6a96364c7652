/*
 * Launches either the camera or the gallery picker on first creation, then turns the returned
 * image into a Bitmap. Each bitmap is written as a JPEG in the cache directory under a
 * time-stamped name and appended, with its file and file name, to RepairSelectProblemFragment's
 * three static lists. These lists stay index-aligned, and RepairNavigator.goNext uploads
 * pictureFiles in that order. The result code tells the caller whether a photo was added.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes one problem photo, from the camera (EXTRA_PICT_SELECT_TYPE 0) or the gallery (1), and adds
 * it, with the file it is saved to, to RepairSelectProblemFragment's picture lists. Returns
 * RESULT_OK when a photo was added.
 */
public class RepairSelectProblem_PictView extends Activity {

    private int selectType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, the camera.
        selectType = getIntent().getIntExtra("EXTRA_PICT_SELECT_TYPE", 0);
        Intent intent;
        if (selectType == 0) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        // After a re-creation, such as a rotation while the camera is open, the picker is not
        // launched again; the pending result reaches the new instance, whose selectType was read
        // from the same intent.
        if (savedInstanceState == null) {
            // selectType doubles as the request code, but onActivityResult branches on the field,
            // not on requestCode.
            startActivityForResult(intent, selectType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        // A cancelled pick or no returned intent leaves bitmap null, which ends as
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null) {
            try {
                if (selectType == 0) {
                    // Without EXTRA_OUTPUT the camera returns a small thumbnail in the "data"
                    // extra; missing extras throw and are caught below.
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                if (bitmap != null) {
                    // The time stamp gives each photo its own file, so earlier photos in the lists
                    // are not overwritten.
                    File file = new File(getCacheDir(), "problem_" + System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    // Appended only after the file is written, so a failure before this point
                    // leaves all three lists unchanged and still aligned.
                    RepairSelectProblemFragment.pictures.add(bitmap);
                    RepairSelectProblemFragment.pictureFiles.add(file);
                    RepairSelectProblemFragment.pictureNames.add(file.getName());
                }
            } catch (Exception e) {
                Log.e("RepairSelectProblem_PictView", "picture: " + e);
                // Reset so a photo that was decoded but could not be saved reports
                // RESULT_CANCELED.
                bitmap = null;
            }
        }
        setResult(bitmap != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
