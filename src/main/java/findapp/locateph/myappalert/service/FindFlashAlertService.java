/*
 * Long-running service that blinks the camera flash while an incoming call rings. onCreate
 * registers a phone-state receiver. On each broadcast that receiver creates a
 * PhoneCallStateListener once and attaches it to TelephonyManager. On ringing, the listener starts
 * a FindFlashBlinkRunner thread if all saved conditions pass, and on any other state it asks the
 * runner to stop. The conditions are the camera-flash feature, ringer mode, a minimum battery
 * level, an optional do-not-disturb window and the screen-off flag written by
 * FindAlertServiceLock.
 */
package findapp.locateph.myappalert.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FindFlashAlertService extends Service {


    TelephonyManager telephonyManager;
    PhoneCallStateListener phoneCallStateListener;
    /**
     * Filled from the FEATURE_CAMERA_FLASH system feature in onStartCommand; while it is false,
     * ringing never starts the flash.
     */
    boolean hasFlash = false;
    boolean callReceiverRegistered = false;
    boolean isScreenOff;
    SimpleDateFormat simpleDateFormat;
    Camera camera;
    /**
     * True from a ringing that started a flash thread until the next non-ringing state, so
     * repeated ringing callbacks do not start extra threads.
     */
    boolean flashRunning = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Thread t;
    private FindFlashBlinkRunner runner;
    /**
     * A phone-state broadcast registers the service's one call-state listener through
     * TelephonyManager; onDestroy unregisters it.
     */
    private BroadcastReceiver mCallReceiveReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            telephonyManager =
                    (TelephonyManager) context.
                            getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is created only once, and the same object is passed to listen on every
            // later phone-state broadcast.
            if (phoneCallStateListener == null)
                phoneCallStateListener =
                        new PhoneCallStateListener(FindFlashAlertService.this, context);
            telephonyManager.listen(phoneCallStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    };


    private Context mContext = null;

    public FindFlashAlertService() {
    }

    /**
     * Returns false while the current time lies inside the saved from/to window, with both ends
     * inclusive, and true outside it. Example: with a window from 10:00 PM to 07:00 AM the next
     * day, 11:30 PM gives false and noon gives true. It also returns false when the DND key is
     * absent or off, or when parsing fails.
     */
    private boolean dateTimeComparison() {

        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.IS_DND_MODE)) {
            if (FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_DND_MODE)) {

                try {


                    // Saved dates and times must match dd/MM/yyyy and 12-hour hh:mm with an AM/PM
                    // marker, joined by one space below. The marker is read in the device's
                    // default locale, and text that does not match throws ParseException.
                    simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

                    String timeFrom = FindSharedPrefs.getString(mContext, FindSharedPrefs.TIME_FROM);
                    String timeTo = FindSharedPrefs.getString(mContext, FindSharedPrefs.TIME_TO);
                    String dateFrom = FindSharedPrefs.getString(mContext, FindSharedPrefs.DATE_FROM);
                    String dateTo = FindSharedPrefs.getString(mContext, FindSharedPrefs.DATE_TO);

                    Log.e("timeFrom", timeFrom);

                    Log.e("timeTo", timeTo);
                    Log.e("dateFrom", dateFrom);
                    Log.e("dateTo", dateTo);
                    Date fromdate = simpleDateFormat.parse(dateFrom + " " + timeFrom);
                    Date todate = simpleDateFormat.parse(dateTo + " " + timeTo);

                    Log.e("fromdate ", "" + fromdate);
                    Log.e("todate ", "" + todate);
                    Log.e("now ", new Date() + "");
                    // If the end is earlier than the start, no moment satisfies both tests, so the
                    // result is true.
                    if (System.currentTimeMillis() >= fromdate.getTime() && System.currentTimeMillis() <= todate.getTime()) {
                        return false;
                    } else {
                        return true;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }

        } else {
            return false;
        }
        // Reached only after a ParseException, so a bad saved date or time blocks flashing
        // whenever DND is on.
        return false;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent; registerReceiver with a null receiver
     * returns it without registering anything.
     */
    private int getBatteryPercentage() {

        int currentLevel = -1;
        int scale = -1;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        currentLevel = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The level is divided by the scale, multiplied by 100 and truncated: level 150 of scale
        // 200 gives 75. With no sticky intent both values are -1, the ratio is 1.0 and the result
        // is 100.
        float batteryPct = currentLevel / (float) scale;
        return (int) (batteryPct * 100);
    }

    private void initView() {
        FindShare.isCallBrdcastAlive = true;
        // Must be set before startReceiver and before any listener or preference call uses
        // mContext.
        mContext = this;
        startReceiver(true);
        try {
            runner = FindFlashBlinkRunner.getInstance(getApplicationContext());

            // When the runner is idle, the camera is opened and released at once only as a probe.
            // A failure shows a toast, and only a failure of that toast stops the service.
            if (!runner.isRunning) {
                try {
                    camera = Camera.open();
                    if (camera != null) {
                        // Released at once so the blink runner can open the camera later; the
                        // camera cannot be held here and there at the same time.
                        camera.release();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        Toast.makeText(this, "Camera is used by another app. flash will not Blink!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                        stopSelf();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("initView: ", "FindFlashAlertService Can't connect to camera");
        }
    }

    /**
     * Copies the saved on and off delays into the runner only for keys that exist; otherwise the
     * runner keeps its current values. Every call starts a new thread.
     */
    private void startFlash() {
        Log.e("Flash", "Start");
        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_ON_DELAY)) {
            runner.delayon = FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_ON_DELAY);
        }
        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_OFF_DELAY)) {
            runner.delayoff = FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_OFF_DELAY);
        }
        t = new Thread(runner);
        t.start();
    }

    private void startReceiver(boolean start) {
        if (start) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                registerReceiver(mCallReceiveReceiver, filter);
                callReceiverRegistered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mCallReceiveReceiver != null) {
                unregisterReceiver(mCallReceiveReceiver);
                // Cleared so a second call does not try to unregister again.
                callReceiverRegistered = false;
            }
        }
    }

    private void stopFlash() {
        // Stopping is cooperative: the runner's own loop must notice requestStop, and the thread
        // is neither interrupted nor joined.
        runner.requestStop = true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initView();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A service started with startForegroundService must call startForeground soon after;
            // id 1 is also the foreground id FindAlertServiceLock uses.
            startForeground(1, FindShare.setNotification(mContext));
        }
    }

    @Override
    public void onDestroy() {
        Log.e("FindFlashAlertService", "onDestroy");
        if (callReceiverRegistered) {
            startReceiver(false);
        }
        if (phoneCallStateListener != null) {
            // telephonyManager is non-null whenever the listener exists, because the receiver
            // assigns it first; LISTEN_NONE detaches the listener.
            telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_NONE);
        }
        FindShare.isCallBrdcastAlive = false;
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // isScreenOff changes only when the extra is present, so a sticky restart with a null
            // intent keeps the previous value.
            if (intent.hasExtra("isScreenOff")) {
                isScreenOff = intent.getBooleanExtra("isScreenOff", false);
                Log.e("isScreenOff", isScreenOff + "");
            }
        }
        hasFlash = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
        return START_STICKY;
    }

    public class PhoneCallStateListener extends PhoneStateListener {

        private Context context;

        public PhoneCallStateListener(FindFlashAlertService clapFlashAlertService, Context c) {
            // The service argument is not stored; as an inner class, the listener reaches service
            // state through its enclosing instance.
            this.context = c;
        }

        /**
         * Ringing starts the flash once, under the saved rules; idle and off-hook stop it.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Every condition must hold: no flash running, a flash present, ringer mode
                // allowed, battery at or above the saved threshold, DND off or now outside its
                // window, and only-when-locked off or the screen recorded as off. For example,
                // threshold 20 with battery 15 skips flashing.
                if (!flashRunning && hasFlash && FindShare.isRingerModeAllowed(context)
                        && getBatteryPercentage() >= FindSharedPrefs.getInt(mContext, FindSharedPrefs.BATTERY_PERCENT)
                        && (!FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_DND_MODE) || dateTimeComparison())
                        && (!FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)
                        || FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_SCREEN_OFF))) {
                    flashRunning = true;
                    startFlash();
                }
            } else if (flashRunning) {
                flashRunning = false;
                stopFlash();
            }
        }

    }
}
