/*
 * Keeps a long-running service with a runtime receiver for screen on and off events. onCreate
 * registers the receiver through initView, and onDestroy unregisters it. When the screen turns off
 * and the IS_ONLY_WHEN_LOCKED preference is true, the receiver stores IS_SCREEN_OFF as true and
 * starts FindFlashAlertService with an isScreenOff extra. When the screen turns on under the same
 * preference, the flag is cleared.
 */
package findapp.locateph.myappalert.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;

public class FindLockScreenService extends Service {

    private Context mContext = null;// create context
    private FirebaseAnalytics mFirebaseAnalytics;

    //// state flags for service and receiver

    boolean isServiceStarted = false;
    boolean isReceiverRegistered = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /// on create method to start service

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("FindLockScreenService", "onCreate");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a service started with startForegroundService must call startForeground;
            // notification id 1 is used.
            startForeground(1, FindShare.setNotification(mContext));
        }
    }

    ///// on start command

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup is in onCreate, so repeated start commands do not register the receiver again.
        return START_STICKY;
    }

    ///// init view

    private void initView() {
        // Records in shared static state that this receiver service is running.
        FindShare.isLockBrdcastAlive = true;
        mContext = this;

        startReceiver(true);
    }

    ///// register or unregister the screen on/off receiver
    private void startReceiver(boolean isToBeStart) {
        // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, so this
        // receiver cannot come from the manifest.
        if (isToBeStart) {
            IntentFilter mScreenFilter = new IntentFilter();
            mScreenFilter.addAction(Intent.ACTION_SCREEN_ON);
            mScreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mLockscreenReceiver, mScreenFilter);
            isReceiverRegistered = true;
        } else {
            if (mLockscreenReceiver != null) {
                unregisterReceiver(mLockscreenReceiver);
            }
        }
    }

    /**
     * Field initializers run when the service is constructed, before onCreate, so the receiver is
     * non-null by the time initView registers it.
     */
    private BroadcastReceiver mLockscreenReceiver = new ScreenStateReceiver(this);

    //// on destroy service

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps
            // onDestroy from failing.
            startReceiver(false);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //// broadcast receiver for screen on and screen off event

    class ScreenStateReceiver extends BroadcastReceiver {
        final FindLockScreenService clapLockScreenService;

        ScreenStateReceiver(FindLockScreenService clapLockScreenService) {
            this.clapLockScreenService = clapLockScreenService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("mLockscreenReceiver", "mLockscreenReceiver");
            if (context != null) {
                // The two action checks are separate ifs; only one can match a given intent.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.e("FindLockScreenService", "ACTION_SCREEN_OFF");

                    if (FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                        Log.e("FindLockScreenService", "IS_ONLY_WHEN_LOCKED");
                        FindSharedPrefs.savePref(context, FindSharedPrefs.IS_SCREEN_OFF, true);
                        // From O on, background apps cannot use startService for this, so
                        // startForegroundService is used and the started service must go
                        // foreground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent startIntent =
                                    new Intent(clapLockScreenService, FindFlashAlertService.class);
                            startIntent.putExtra("isScreenOff", true);
                            clapLockScreenService.mContext.startForegroundService(startIntent);
                        } else {
                            Intent startIntent =
                                    new Intent(clapLockScreenService, FindFlashAlertService.class);
                            startIntent.putExtra("isScreenOff", true);
                            clapLockScreenService.startService(startIntent);
                        }
                    }
                }
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                    Log.e("FindLockScreenService", "ACTION_SCREEN_ON");
                    // IS_SCREEN_OFF is cleared only while the locked-only mode is on, matching the
                    // off branch that set it.
                    if (FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                        FindSharedPrefs.savePref(context, FindSharedPrefs.IS_SCREEN_OFF, false);
                    }
                }
            }
        }
    }
}
