/*
 * Requests the storage read and write permissions at runtime on behalf of an activity.
 */
package com.milato.hihz.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public static final int READ_AND_WRITE_REQUEST_CODE = 10003;

    /**
     * Asks for the storage permissions the app lacks; the answer comes to the activity's
     * onRequestPermissionsResult with request code 10003.
     */
    public static void checkPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Each permission is checked on its own, so only those not yet granted are asked for.
            // With one granted and one missing, the request names one.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With both granted nothing is requested, so the activity gets no callback.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), READ_AND_WRITE_REQUEST_CODE);
        }
    }
}
