/*
 * Wraps the draw-over-other-apps check and the system screen that grants it, treating devices
 * below M as always allowed.
 */
package findapp.locateph.myappalert.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Draw-over-other-apps permission. Below M it is granted at install.
 */
public class FindSettingsCompat {

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void manageDrawOverlays(Activity activity) {
        // Below M nothing opens, which matches canDrawOverlays returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package: Uri opens this app's own entry instead of the full list of apps.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
