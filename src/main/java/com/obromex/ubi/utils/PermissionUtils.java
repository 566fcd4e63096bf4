/*
 * Checks and requests runtime permissions for an activity. The request path and hasPermissions
 * both go through getMissingPermissions, so only permissions not yet granted are asked for.
 * allGranted reads the result array delivered back to the activity, and hasRequiredPermissions
 * checks the fixed Bluetooth and location set.
 */
package com.obromex.ubi.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Fixed set read only by hasRequiredPermissions; the varargs methods ignore it.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public synchronized static void requestPermissions(AppCompatActivity activity, int requestCode, String... permissions){
        String[] missingPermissions = getMissingPermissions(activity, permissions);
        // Nothing is requested when every permission is already granted, so no result callback
        // arrives in that case.
        if(missingPermissions.length > 0) {
            // Only the first missing permission decides whether the explanation dialog is shown;
            // when it is, the system request is sent from the dialog's OK callback with the whole
            // missing list.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, missingPermissions[0]) && ("").isEmpty()) {
                String explanation = activity.getString(R.string.permission_summary_explanation);
                DialogHelper.showOkCallbackDialog(activity.getSupportFragmentManager(),
                        explanation, activity,
                        (dialogInterface, i) -> ActivityCompat.requestPermissions(activity, missingPermissions, requestCode));
            } else {
                ActivityCompat.requestPermissions(activity, missingPermissions, requestCode);
            }
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return getMissingPermissions(context, permissions).length == 0;
    }

    /**
     * Keeps the order of the input; with no permissions passed it returns an empty array, so
     * hasPermissions() with no arguments is true.
     */
    private static String[] getMissingPermissions(Context context, String... permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * An empty result array counts as not granted, which can happen when the request is
     * interrupted.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check all uBI permissions
     * @param context {@link Context}
     * @return true or false depends of granted permissions
     */
    public static boolean hasRequiredPermissions(Context context) {
        // Stops at the first permission that is not granted.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
