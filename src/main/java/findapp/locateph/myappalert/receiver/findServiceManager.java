/*
 * Receiver that restarts the app's background services after boot, guided by saved preferences.
 * onReceive stores the context in mcontext before calling startService, which reads that field, so
 * the order matters. The accessibility service is started only when its preference is set and the
 * system lists it as enabled. For call alerts it starts either the lock-screen watcher or the
 * flash alert service, using startForegroundService on Android O and above.
 */
package findapp.locateph.myappalert.receiver;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import findapp.locateph.myappalert.NotificationAccessibilityService;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindAlertServiceLock;
import findapp.locateph.myappalert.service.FindFlashAlertService;

public class findServiceManager extends BroadcastReceiver {
    /**
     * Compared case-insensitively in onReceive; any other action is ignored.
     */
    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    Context mcontext;
    String accessibility = "accessibility";


    public findServiceManager() {
    }

    private void startService() {


        if (FindSharedPrefs.getBoolean(mcontext, FindSharedPrefs.IS_MSG_SERVICE_START)) {
            // The id must equal service.getId() exactly, in the form
            // "<package>/.NotificationAccessibilityService".
            if (isAccessibilityEnabled(mcontext, new ComponentName(mcontext, NotificationAccessibilityService.class).flattenToShortString())) {
                mcontext.startService(new Intent(mcontext, NotificationAccessibilityService.class));
                // it is started
            }

        }

        // When call alerts are enabled, IS_ONLY_WHEN_LOCKED picks the target. One choice is
        // FindAlertServiceLock, which later starts the flash service on screen-off. The other is
        // FindFlashAlertService, started at once with isScreenOff false.
        if (FindSharedPrefs.getBoolean(mcontext, FindSharedPrefs.IS_CALL_SERVICE_START)) {
            if (FindSharedPrefs.getBoolean(mcontext, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a background start needs startForegroundService, and the
                    // service must then call startForeground; FindAlertServiceLock does this in
                    // onCreate.
                    mcontext.startForegroundService(new Intent(mcontext, FindAlertServiceLock.class));
                } else {
                    mcontext.startService(new Intent(mcontext, FindAlertServiceLock.class));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(mcontext, FindFlashAlertService.class);
                    intent.putExtra("isScreenOff", false);
                    mcontext.startForegroundService(intent);
                } else {
                    Intent intent = new Intent(mcontext, FindFlashAlertService.class);
                    intent.putExtra("isScreenOff", false);
                    mcontext.startService(intent);
                }
            }
        }


    }

    /**
     * Scans the enabled accessibility services across all feedback types. Returns true at the
     * first id equal to the given flattened short component name, and false if none matches or the
     * list is empty.
     */
    public boolean isAccessibilityEnabled(Context context, String id) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            Log.e("ACCESSIBILITY_SERVICE", service.getId());
            if (id.equals(service.getId())) {
                return true;
            }
        }


        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("findServiceManager", "onReceive");
        // Must be set before startService runs, because startService reads mcontext instead of
        // taking a parameter.
        mcontext = context;

        String action = intent.getAction();

        if (action.equalsIgnoreCase(BOOT_ACTION)) {
            Log.e("findServiceManager", "BOOT_ACTION");
            startService();

        }

    }

}
