/*
 * Checks read access to external storage and, from API level M on, asks for it when it is missing.
 * Returns true when no request is needed. Returns false after starting a request, either directly
 * or through a rationale dialog, so the caller learns the outcome only through the activity's
 * permission-result handling, with request code 123.
 */
package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

public class PermissionHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStoragePermission(final Context context) {

        int currentAPIVersion = Build.VERSION.SDK_INT;

        if(currentAPIVersion>=Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // True when the user has denied the permission before. The dialog explains first
                // and requests only on the positive button; cancelling the dialog sends no
                // request.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            123);
                }
                // False here means a request may be pending, not that it was refused; the caller
                // must check again after the result arrives.
                return false;
            }
            return true;
        }
        else {
            // Below M, storage permission is granted at install, so no runtime check is made.
            return true;
        }

    }
}
