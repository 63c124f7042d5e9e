// Stand-in for Google Play services (stubs/play-services): a plain dialog that names the error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String name = errorCode == ConnectionResult.SERVICE_MISSING ? "is missing"
                : errorCode == ConnectionResult.API_UNAVAILABLE ? "lacks this API" : "failed";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services " + name + " (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
