package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support-v4 ActivityCompat: hands the runtime-permission calls to the platform
 * Activity.
 */
public class ActivityCompat {

    /**
     * There is no SDK-version check here, unlike the real ActivityCompat, which handles releases
     * before API 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
