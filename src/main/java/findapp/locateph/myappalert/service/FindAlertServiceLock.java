/*
 * Started service that watches screen-off and screen-on broadcasts while the only-when-locked
 * preference is set. It saves the screen state to preferences and starts FindFlashAlertService
 * with isScreenOff true on each screen-off. onCreate registers the receiver through initView and,
 * on Android O and above, moves the service to the foreground with notification id 1. onDestroy
 * unregisters the receiver only if registration was recorded. It also clears the shared
 * FindShare.isLockBrdcastAlive flag that initView set.
 */
package findapp.locateph.myappalert.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;

public class FindAlertServiceLock extends Service {


    boolean hasFlash = false;
    boolean lockReceiverRegistered = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext = null;
    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this receiver is
     * registered in code rather than in the manifest.
     */
    public BroadcastReceiver mLockscreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("mLockscreenReceiver", "mLockscreenReceiver");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.e("mLockscreenReceiver", "ACTION_SCREEN_OFF");
                if (FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                    // The saved IS_SCREEN_OFF flag is what FindFlashAlertService's call listener
                    // checks in only-when-locked mode when a call rings.
                    FindSharedPrefs.savePref(context, FindSharedPrefs.IS_SCREEN_OFF, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent1 = new Intent(FindAlertServiceLock.this, FindFlashAlertService.class);
                        intent1.putExtra("isScreenOff", true);
                        // mContext is non-null here because initView assigns it before it
                        // registers this receiver.
                        mContext.startForegroundService(intent1);
                    } else {
                        Intent intent1 = new Intent(FindAlertServiceLock.this, FindFlashAlertService.class);
                        intent1.putExtra("isScreenOff", true);
                        FindAlertServiceLock.this.startService(intent1);
                    }
                }
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.e("mLockscreenReceiver", "ACTION_SCREEN_ON");
                if (FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                    // Cleared on screen-on so that, in only-when-locked mode, calls that ring
                    // while the screen is on do not flash.
                    FindSharedPrefs.savePref(context, FindSharedPrefs.IS_SCREEN_OFF, false);

                }
            }

        }
    };

    public FindAlertServiceLock() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initView() {
        FindShare.isLockBrdcastAlive = true;
        // Must be assigned before the receiver is registered and before onCreate passes it to
        // FindShare.setNotification.
        mContext = this;
        Log.e("FindAlertServiceLock", "initView");

        startLockReceiver(true);
    }

    private void startLockReceiver(boolean start) {
        if (start) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mLockscreenReceiver, filter);
            // Records the registration so onDestroy unregisters only a receiver that was really
            // registered; unregistering one that is not registered throws
            // IllegalArgumentException.
            lockReceiverRegistered = true;
        } else {
            if (mLockscreenReceiver != null) {
                unregisterReceiver(mLockscreenReceiver);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initView();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(1, FindShare.setNotification(mContext));
        }

    }

    @Override
    public void onDestroy() {
        Log.e("FindAlertServiceLock", "onDestroy");
        if (lockReceiverRegistered) {
            startLockReceiver(false);
        }
        FindShare.isLockBrdcastAlive = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        hasFlash = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
        // START_STICKY makes the system recreate the service after killing it, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

}
