// Stand-in for android.support.v4.app.ActivityCompat of the Android support library
// (support-compat), which comes only as an AAR. On the API levels this app runs on, the platform
// calls do the work.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    /**
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} or PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Asks the user for the permissions; the answer comes to the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
