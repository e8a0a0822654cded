// Stand-in for the support library's ActivityCompat (android.support.v4.app), served only as an AAR:
// it hands the permission calls to the framework's own API-23 methods.
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime-permission calls of an Activity.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
