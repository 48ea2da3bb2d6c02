/*
 * Asks the user for read access to external storage and reports the outcome through one listener
 * callback. requestPermissions answers at once with true when access is already held; otherwise it
 * starts the system prompt. The hosting activity must forward its onRequestPermissionsResult call
 * here so the listener hears the answer, and results carrying any other request code are ignored.
 */
package com.rennenix.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class ReadStoragePermissionHelper {

    private static final String TAG = "StoragePermissionHelper";

    /**
     * Request code tagged onto the system prompt; onRequestPermissionsResult reacts only to
     * results that come back with this value.
     */
    private static final int REQUEST_CODE = 1;
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    private OnPermissionsRequestResultListener mListener;

    public interface OnPermissionsRequestResultListener {
        void onPermissionsRequestResult(boolean isGranted);
    }

    public ReadStoragePermissionHelper(@NonNull OnPermissionsRequestResultListener listener) {
        mListener = listener;
    }

    private static boolean checkPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(@NonNull Activity activity) {
        if (checkPermission(activity)) {
            mListener.onPermissionsRequestResult(true);
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {READ_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An empty grantResults array counts as denied, and only the first entry is read
            // because exactly one permission is requested.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mListener.onPermissionsRequestResult(isGranted);

            Log.w(TAG, "Storage permission " + (isGranted ? "granted" : "denied"));
        }
    }
}
