/*
 * Checks whether the running app is exempt from the system's battery optimizations and, if it is
 * not, opens the settings prompt that asks the user to exempt it. Both methods look up the
 * exemption for the context's own package name through PowerManager.
 */
package com.opentok.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class PermissionsUtils {
    private final static int REQUEST_CODE_BATTERY_OPTIMIZATION = 100;

    static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String name = context.getPackageName();
        return powerManager.isIgnoringBatteryOptimizations(name);
    }

    public static void requestBatteryOptimizationIntent(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String name = context.getPackageName();
        // Skips the prompt when the app is already exempt, so repeated calls do nothing once the
        // exemption is granted.
        if (!powerManager.isIgnoringBatteryOptimizations(name)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request screen finds the app through a package URI, for example
            // package:com.example.app.
            intent.setData(Uri.parse(String.format("package:%s", name)));
            // The settings screen can only be launched from an Activity context here
            if (context instanceof Activity) {
                ((Activity) context).startActivity(intent);
            }
        }
    }
}
