/*
 * Blinks the camera flash when a notification comes from an app listed in the stored All_APPS
 * JSON. onAccessibilityEvent filters each event by the service switch, the app list and the event
 * type, and applies the only-when-locked setting. enableService then checks the ringer mode, the
 * do-not-disturb window through dateTimeComparison and the battery level through
 * getBatteryPercentage. Only after all of these pass does startMsgFlash run the blink rounds.
 * Every setting is read from FindSharedPrefs on each event, so changed settings apply to the next
 * notification without restarting the service.
 */
package findapp.locateph.myappalert;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.model.ClapPackageModel;
import findapp.locateph.myappalert.utils.FindFlashUtilsAboveM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NotificationAccessibilityService extends AccessibilityService {
    public static final String TAG = "MyAccessibilityService";
    /**
     * Set to true by startLockReceiver(true); LockCheckTask reads it to decide whether to
     * unregister the receiver before registering it again.
     */
    boolean lockReceiverRegistered = false;
    /**
     * Replaced with a new instance on every dateTimeComparison call.
     */
    SimpleDateFormat simpleDateFormat;
    private Context mContext = null;
    /**
     * Set true by the screen-off broadcast and false by screen-on in the lockscreen receiver.
     */
    private boolean isLock = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built when the service object is made, with this service passed in. It only receives
     * broadcasts once startLockReceiver(true) registers it.
     */
    public BroadcastReceiver mLockscreenReceiver = new lockscreen(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // The other methods read preferences through mContext, so they rely on onCreate having run
        // first.
        mContext = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.e("Notification", "onAccessibilityEvent");

        try {
            // When IS_MSG_SERVICE_START is false, every event is ignored.
            if (FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_MSG_SERVICE_START)) {
                int eventType = event.getEventType();
                // A null package name would make the equals calls below throw, and the catch at
                // the end swallows that.
                String packageName = (String) event.getPackageName();

                Log.e("Outer packageName", packageName);

                // An empty string means no apps are chosen. Otherwise the JSON array of
                // ClapPackageModel is parsed once per event.
                if (!FindSharedPrefs.getString(mContext, FindSharedPrefs.All_APPS).equals("")) {

                    String apps = FindSharedPrefs.getString(mContext, FindSharedPrefs.All_APPS);
                    ClapPackageModel[] fav_apps = new Gson().fromJson(apps, ClapPackageModel[].class);

                    // Every stored entry is compared against the event. The android package,
                    // com.android.systemui and com.jio.join are excluded even if listed, and only
                    // TYPE_NOTIFICATION_STATE_CHANGED events count. If a package is stored twice,
                    // enableService runs twice for one event.
                    for (int i = 0; i < Arrays.asList(fav_apps).size(); i++) {

                        if (!packageName.equals("android") && !packageName.equals("com.android.systemui") && !packageName.equals("com.jio.join") && packageName.equals(Arrays.asList(fav_apps).get(i).getPackageName()) && eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                            Log.e("flash packageName", packageName);

                            // With IS_ONLY_WHEN_LOCKED off, any matching notification goes on.
                            // With it on, a notification goes on only while IS_SCREEN_OFF is
                            // stored as true.
                            if (!FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
                                enableService(packageName);

                            } else {
                                if (FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_SCREEN_OFF)) {
                                    enableService(packageName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including a JSON parse error, is printed and the event is dropped.
            ex.printStackTrace();
        }
    }

    @Override
    public void onInterrupt() {
        Log.e(TAG, "***** onInterrupt");
    }

    @Override
    public void onServiceConnected() {
        Log.e(TAG, "***** onServiceConnected");
        // Replaces the service configuration so that only notification-state events arrive, spaced
        // at least 100 ms apart per event type.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.notificationTimeout = 100;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        setServiceInfo(info);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Re-reads and re-parses All_APPS and acts only when packageName equals the first entry's
     * package. For example, with entries [A, B], a notification from B passes the filter in
     * onAccessibilityEvent but returns here without flashing.
     */
    private void enableService(String packageName) {
        Log.e(TAG, "***** enableService");
        Log.e(TAG, "***** FindSharedPrefs.All_APPS --> " + FindSharedPrefs.getString(mContext, FindSharedPrefs.All_APPS));

        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.All_APPS) && !FindSharedPrefs.getString(mContext, FindSharedPrefs.All_APPS).equals("")) {
            String apps = FindSharedPrefs.getString(mContext, FindSharedPrefs.All_APPS);
            ClapPackageModel[] fav_apps = new Gson().fromJson(apps, ClapPackageModel[].class);

            if (Arrays.asList(fav_apps).size() > 0) {
                AudioManager audioManager = null;

                if (packageName.equals(Arrays.asList(fav_apps).get(0).getPackageName())) {

                    Log.e(TAG, "***** FindSharedPrefs.IS_MSG_SERVICE_START --> " + FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_MSG_SERVICE_START));

                    // The service switch is checked again, this time through the application
                    // context.
                    if (FindSharedPrefs.contain(getApplicationContext(), FindSharedPrefs.IS_MSG_SERVICE_START) && FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_MSG_SERVICE_START)) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                        Log.e("audioManager", "" + audioManager.getRingerMode());

                        // This result is only logged. The decision is made by the condition below,
                        // which calls dateTimeComparison again.
                        if (!FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_DND_MODE)) {
                            boolean dateTimeMatch = dateTimeComparison();
                            Log.e("comparisonTrueFalse", "" + dateTimeMatch);
                        }

                        // Blinks when the ringer mode is allowed, DND is off or the current time is
                        // outside its range, and the battery is at or above BATTERY_PERCENT.
                        if (FindShare.isRingerModeAllowed(mContext)
                                && (!FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_DND_MODE) || dateTimeComparison())
                                && getBatteryPercentage() >= FindSharedPrefs.getInt(mContext, FindSharedPrefs.BATTERY_PERCENT)) {
                            startMsgFlash();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
     * without registering anything. The percentage is level divided by scale, times 100.
     */
    private int getBatteryPercentage() {

        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Float division keeps the fraction until the int cast truncates it. For example, level 45
        // with scale 100 gives 45, and level 1 with scale 3 gives 33.
        return (int) (((float) level / scale) * 100);
    }

    // True when do-not-disturb is on and the current time lies outside its configured range.
    private boolean dateTimeComparison() {

        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.IS_DND_MODE) && FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_DND_MODE)) {
            try {
                // The stored date and time strings are joined with one space. They must parse as
                // day/month/year followed by a 12-hour time with an AM/PM marker in the default
                // locale.
                simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

                String new_time_msg = FindSharedPrefs.getString(mContext, FindSharedPrefs.TIME_FROM);
                String time_to_msg = FindSharedPrefs.getString(mContext, FindSharedPrefs.TIME_TO);
                String new_date_msg = FindSharedPrefs.getString(mContext, FindSharedPrefs.DATE_FROM);
                String date_to_msg = FindSharedPrefs.getString(mContext, FindSharedPrefs.DATE_TO);

                Date new_date = simpleDateFormat.parse(new_date_msg + " " + new_time_msg);
                Date todate = simpleDateFormat.parse(date_to_msg + " " + time_to_msg);


                // Outside means before the start or after the end. A moment exactly on either
                // bound counts as inside and returns false.
                if (System.currentTimeMillis() < new_date.getTime() || System.currentTimeMillis() > todate.getTime()) {
                    return true;
                } else {
                    return false;
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing unless FLASH_COUNT is stored. Otherwise it runs FLASH_COUNT rounds on the
     * thread that delivered the accessibility event.
     */
    private void startMsgFlash() {

        if (!FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_COUNT)) {
            return;
        }

        // From API 23, each round creates a FindFlashUtilsAboveM and passes it the on and off
        // delays. A round is skipped unless both delays are stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (int i = 0; i < FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_COUNT); i++) {

                Log.e("M Flash i", "" + i);
                if (FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_ON_DELAY) && FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_OFF_DELAY)) {
                    FindFlashUtilsAboveM findFlashUtilsAboveM = new FindFlashUtilsAboveM(getApplicationContext());

                    findFlashUtilsAboveM.startFlashBlink(FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_ON_DELAY), FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_OFF_DELAY));
                }
            }

        } else {
            // Below API 23 each round opens the camera and turns the torch on with preview, sleeps
            // FLASH_ON_DELAY ms, then switches the flash off and stops preview. It sleeps
            // FLASH_OFF_DELAY ms and releases the camera. With count 3, on 200 and off 300, this
            // blocks for about 1500 ms.
            for (int i = 0; i < FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_COUNT); i++) {
                Log.e("Flash i", "" + i);

                Camera camera = Camera.open();
                // Two parameter sets are fetched so that one carries torch mode and the other
                // carries flash off.
                Parameters para = camera.getParameters();
                Parameters params = camera.getParameters();
                para.setFlashMode(Parameters.FLASH_MODE_TORCH);
                params.setFlashMode(Parameters.FLASH_MODE_OFF);

                try {
                    camera.setParameters(para);
                    camera.startPreview();

                    if (FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_ON_DELAY)) {

                        Thread.sleep(FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_ON_DELAY));
                    }

                    camera.setParameters(params);
                    camera.stopPreview();

                    if (FindSharedPrefs.contain(mContext, FindSharedPrefs.FLASH_OFF_DELAY)) {

                        Thread.sleep(FindSharedPrefs.getInt(mContext, FindSharedPrefs.FLASH_OFF_DELAY));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Release runs even after a caught exception, so the next round's Camera.open can
                // get the camera.
                camera.release();
            }
        }

    }

    /**
     * true registers for screen on and off and sets lockReceiverRegistered. false unregisters the
     * receiver and leaves the flag as it is.
     */
    private void startLockReceiver(boolean startOrNot) {

        if (startOrNot) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mLockscreenReceiver, filter);
            lockReceiverRegistered = true;
        } else if (mLockscreenReceiver != null) {
            unregisterReceiver(mLockscreenReceiver);
        }
    }

    /**
     * Runs LockCheckTask at once and then every 800 ms on a new single-thread scheduled executor.
     */
    private void scheduleCheckLockMethod() {
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new LockCheckTask(this), 0, 800, TimeUnit.MILLISECONDS);
    }

    class LockCheckTask implements Runnable {
        final NotificationAccessibilityService service;

        LockCheckTask(NotificationAccessibilityService service) {
            this.service = service;
        }

        /**
         * Each tick with IS_ONLY_WHEN_LOCKED set unregisters the receiver if the flag says it is
         * registered, then registers it again.
         */
        public void run() {
            if (FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {

                Log.e("Notification Lock Call", FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_ONLY_WHEN_LOCKED) + "");
                if (this.service.lockReceiverRegistered) {
                    NotificationAccessibilityService.this.startLockReceiver(false);
                }

                NotificationAccessibilityService.this.startLockReceiver(true);
            }
        }
    }

    class lockscreen extends BroadcastReceiver {
        final NotificationAccessibilityService service;

        lockscreen(NotificationAccessibilityService service) {
            this.service = service;
        }

        @SuppressLint({"LongLogTag"})
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onReceive", "onReceive");
            // Screen off sets isLock and screen on clears it; any other action leaves it
            // unchanged.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.e("Notification ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                NotificationAccessibilityService.this.isLock = true;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.e("Notification ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                NotificationAccessibilityService.this.isLock = false;
            }
        }
    }

}
