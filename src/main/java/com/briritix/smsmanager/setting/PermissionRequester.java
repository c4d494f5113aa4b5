package com.briritix.smsmanager.setting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Asks for runtime permissions. The callback hears onGranted when every permission is held, at
 * once if they already are, otherwise when the activity hands its result to
 * onRequestPermissionsResult (global.BaseActivity does); any refusal gives onDenied.
 */
public class PermissionRequester {

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int lastRequestCode = 0;

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // FragmentActivity accepts only the lower 16 bits as a request code.
        lastRequestCode = lastRequestCode % 0xffff + 1;
        pending.put(lastRequestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), lastRequestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        // An empty result means the request was cancelled.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
