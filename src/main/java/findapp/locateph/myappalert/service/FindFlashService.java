/*
 * Listens for loud sounds and raises a find-my-phone alarm after three of them. onStartCommand
 * calls start(), which starts the sound sensor, holds a dim wake lock, listens for calls and
 * schedules PollTask every 1800 ms on mHandler. Each reading above 5.0 adds to clapCount. The
 * first one schedules a 15 s reset, and every third one picks a tone and calls startAlerting: a
 * full-screen overlay, a looping tone, vibration and, if enabled, flash blinking. Tapping the
 * overlay's play button runs stopAlert, which tears all of this down and stops the service.
 * mRunning, clapCount, mediaPlayer and the static FindShare.wakeUnLock are shared between these
 * steps.
 */
package findapp.locateph.myappalert.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.activity.FindFlashOnClapActivity;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;
import findapp.locateph.myappalert.utils.FindSoundListenerMeter;

import java.io.File;

public class FindFlashService extends Service {

    private WindowManager mWindowManager;
    private android.view.WindowManager.LayoutParams mParams;
    private PowerManager.WakeLock mWakeLock;// power manager to make lock
    private FindSoundListenerMeter mSensor;// to get value of sound
    private int mThreshold;
    private MediaPlayer mediaPlayer;// media player to play alarm tone
    Vibrator vibrator;// declaring vibrator
    Camera camera;// camera of flash
    private FindFlashBlinkRunner runner;// runnable class to start flash
    File toneDir;// directory of clap tones
    PowerManager powerManager;// created to make lock
    private Thread thread;// flash blink thread

    boolean hasFlash = false;//flash available

    private boolean isFlashOn = false;// check if flash on or not
    private View mAlertView = null;// created view
    private Context mContext = null;// call context
    /**
     * Created with no Looper argument while the service is constructed on the main thread, so
     * PollTask and sleeptask run on the main thread.
     */
    private Handler mHandler = new Handler();// handler for polling tasks
    private LayoutInflater mInflater = null;// layout inflater
    private Runnable mPollTask = new PollTask(this);// to poll noise level after interval
    /**
     * True from start() until an alert or stop(). onStartCommand checks it so repeated start
     * commands do not begin a second monitoring run, and listenPhoneState checks it before
     * restarting the sensor after a call.
     */
    private boolean mRunning = false;
    private Runnable mSleepTask = new sleeptask(this);// to restart noise monitoring
    private listenPhoneState mPhoneStateListener = new listenPhoneState(this);// pauses monitoring during calls

    /**
     * Raised by PollTask once per loud reading and set back to 0 by ClapCountResetTask. An alarm
     * fires whenever it reaches a multiple of 3.
     */
    int clapCount;// count number of times clap
    // bundled alarm tones

    private final int[] toneMusic = {R.raw.crossing_bell, R.raw.loud_lovely,
            R.raw.loud_step};

    ///// on create

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("FindFlashService", "--> onCreate");
        initView();
        // From Android O on, a service started with startForegroundService must call
        // startForeground soon after. Notification id 1 is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, FindShare.setNotification(mContext));
        }
    }

    ///// on start command

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("FindFlashService", "--> onStartCommand");
        if (!mRunning) {
            mRunning = true;
            start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null intent on restart is fine.
        return START_STICKY;
    }

    //// init view

    private void initView() {
        // Set first because initWindowManager and the preference reads below use mContext.
        mContext = this;
        mThreshold = 10;
        mSensor = new FindSoundListenerMeter();
        // Keeps the screen dimmed on and the CPU running while monitoring. start() acquires it and
        // stop() releases it.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NoiseAlert");
        // Used later by startAlerting to test whether the screen is on and to build the wake-up
        // lock.
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        initWindowManager();
        // The flash setup runs only when the IS_CLAP_FLASH preference is present and true.
        // startAlerting and stopAlert use the same test before touching runner.
        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.IS_CLAP_FLASH)
                && FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_CLAP_FLASH)) {
            //Check flashlight availability
            hasFlash = mContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);
            Log.e("hasFlash", hasFlash + "");
            runner = FindFlashBlinkRunner.getInstance(getApplicationContext());

            // Probes the camera only when the shared runner is not already blinking. The handle is
            // released at once, so this only checks that the camera can be opened, and a failure
            // just shows a toast.
            if (!runner.isRunning) {
                try {
                    camera = Camera.open();

                    if (camera != null)
                        camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wrapped in its own try so that a failing toast cannot escape initView and
                    // onCreate.
                    try {
                        Toast.makeText(this,
                                "Can't connect to Camera. Flash will not Blink!",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    //// init all variables

    private void initWindowManager() {
        // Each object is built only if it is null. dettachPinView nulls them all, and a new
        // service instance rebuilds them in onCreate.
        if (mWindowManager == null)
            mWindowManager = (WindowManager) mContext.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);

        if (mInflater == null)
            mInflater = (LayoutInflater) getBaseContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        if (mAlertView == null)
            mAlertView = mInflater.inflate(
                    R.layout.find_activity_deactivate_alarm, null);

        // Below O the overlay uses TYPE_SYSTEM_ERROR; from O on, TYPE_APPLICATION_OVERLAY is the
        // window type allowed for app overlays. Both cover the full screen, translucent, with the
        // content behind dimmed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
        }

        mParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /// attach pin view with parameters

    private void attachPinView() {
        // Does nothing when any of the three is null, for example after dettachPinView has cleared
        // them.
        if (mWindowManager != null && mAlertView != null && mParams != null) {
            mAlertView.setOnTouchListener(new AlertTouchListener(this));
            mWindowManager.addView(mAlertView, mParams);
            // The click handler is set after addView, on the view just attached.
            initPinView();
        }
    }

    /**
     * Only when removal is reached are the fields cleared and the service stopped. If the window
     * manager or view is already null, the service is not stopped here.
     */
    private void dettachPinView() {
        Log.e("dettachPinView", "dettachPinView");
        try {
            if (mWindowManager != null && mAlertView != null) {
                mWindowManager.removeView(mAlertView);
                mWindowManager = null;
                mParams = null;
                mInflater = null;
                mAlertView = null;
                Log.e("stopSelf", "stopSelf");
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPinView() {
        final ImageView iv_play = mAlertView.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(new PlayClickListener(this));
    }

    ///// start

    private void start() {
        // A sensor that fails to start is only logged, and the wake lock, call listener and
        // polling are still set up.
        try {
            mSensor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Wake locks are reference-counted by default, so the isHeld check keeps it at one hold,
        // which the single release in stop() undoes.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // The one call-state listener is registered again on every start(); stop() unregisters it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The first noise poll runs 1800 ms after monitoring starts. A poll still reposting itself
        // after an alert is removed first, so only one poll chain runs.
        mHandler.removeCallbacks(mPollTask);
        mHandler.postDelayed(mPollTask, 1800);
    }

    //// start alert tone

    private void startAlertTone() {
        // Plays only if setMediaPlayer has prepared a player; with a null player the alarm is
        // silent.
        Log.e("startAlertTone", "mp --> " + mediaPlayer);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //// start alert

    private void startAlerting() {
        // Order: overlay, tone, then stopping the sensor. Setting mRunning to false lets a later
        // onStartCommand start monitoring again. Any exception, for example from addView, skips
        // every later step in this block.
        try {
            attachPinView();
            startAlertTone();
            mSensor.stop();
            updateDisplay("stopped...", 0.0);
            mRunning = false;
            // Only when the screen is off is a full wake lock with ACQUIRE_CAUSES_WAKEUP taken to
            // turn it on. The lock is kept in static FindShare.wakeUnLock so stopAlert can release
            // it.
            if (!powerManager.isScreenOn()) {
                FindShare.wakeUnLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                if (!FindShare.wakeUnLock.isHeld()) {
                    FindShare.wakeUnLock.acquire();
                }
            }
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Starts at once, vibrates 1000 ms, pauses 1000 ms. Repeat index 0 loops the pattern
            // until vibrator.cancel() in stopAlert.
            long[] pattern = {0, 1000, 1000};
            vibrator.vibrate(pattern, 0);
            if (FindSharedPrefs.contain(mContext, FindSharedPrefs.IS_CLAP_FLASH)
                    && FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_CLAP_FLASH)) {
                startFlash();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //// start flash

    private void startFlash() {
        Log.e("Flash", "Start");
        // Each delay is overwritten only when its preference exists; otherwise the runner keeps
        // its current value.
        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.CLAP_FLASH_ON_DELAY))
            runner.delayon = FindSharedPrefs.getInt(mContext, FindSharedPrefs.CLAP_FLASH_ON_DELAY);// getting on time of flash
        if (FindSharedPrefs.contain(mContext, FindSharedPrefs.CLAP_FLASH_OFF_DELAY))
            runner.delayoff = FindSharedPrefs.getInt(mContext, FindSharedPrefs.CLAP_FLASH_OFF_DELAY);// getting off time of flash

        // A new thread is started on the shared runner every time an alert fires.
        thread = new Thread(runner);
        thread.start();// starting new thread

    }

    //// start time interval

    private void startTimeInterval() {
        // Runs 15000 ms after the first clap. Example: loud readings at 0, 1.8 and 3.6 s give
        // counts 1, 2, 3 and fire the alarm. Two readings and then silence leave the count reset
        // to 0 at 15 s.
        new Handler().postDelayed(new ClapCountResetTask(this), 15 * 1000);
    }

    //// set media player

    private void setMediaPlayer() {
        // Both the saved tone index and name must exist; otherwise the first bundled tone is used.
        if (FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE)
                && FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE_NAME)) {
            int position;
            AudioManager audioManager;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A factor of 1.0 sets STREAM_MUSIC to its maximum, for example 15 of 15. Flags 0 show
            // no volume UI.
            float volume = 1.0f;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    0);
            try {
                Log.e("FindFlashService", "name --> " + FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
                Log.e("FindFlashService", "pos --> " + FindSharedPrefs.getInt(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE));

                position = FindSharedPrefs.getInt(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE);
                String selectedNameTone =
                        FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME);
                toneDir = new File(FindShare.CLAP_TONE_DIR_PATH);
                // mkdir creates only the last folder level, and its result is not checked; an
                // unlistable folder falls to the bundled tone below.
                if (!toneDir.exists())
                    toneDir.mkdir();

                // Files are matched by name without extension against the saved tone name. If none
                // matches, or the folder cannot be listed, mediaPlayer ends as the first bundled
                // tone, made once.
                if (toneDir.list() != null && toneDir.list().length > 0) {
                    for (int i = 0; i < toneDir.listFiles().length; i++) {
                        if (FindShare.removeExt(this, toneDir.listFiles()[i].getName()).equals(selectedNameTone)) {
                            Log.e("FindFlashService", "file match --> " + toneDir.listFiles()[i].getName());
                            Log.e("FindFlashService", "name match --> " + selectedNameTone);
                            // Any earlier player is released before being replaced, including the
                            // fallback made in an earlier pass of this loop.
                            if (mediaPlayer != null)
                                mediaPlayer.release();
                            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(toneDir.listFiles()[i]));
                            break;
                        } else if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);
                        }
                    }
                } else {
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);
        }
    }

    //// stop tone, vibration, monitoring and flash, then remove the alert view

    private void stopAlert() {
        // Each teardown step has its own try so that one failure does not block the rest. Before
        // any alert, vibrator is null and the resulting exception is caught.
        try {
            stopMP();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            vibrator.cancel();
            if (FindShare.wakeUnLock != null && FindShare.wakeUnLock.isHeld()) {
                FindShare.wakeUnLock.release();
                FindShare.wakeUnLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Releases the dim wake lock, cancels pending polls, unregisters the call listener and
        // stops the sensor.
        stop();

        FindSharedPrefs.savePref(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START, false);
        try {
            if (FindSharedPrefs.contain(mContext, FindSharedPrefs.IS_CLAP_FLASH)
                    && FindSharedPrefs.getBoolean(mContext, FindSharedPrefs.IS_CLAP_FLASH))
                stopFlash();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Last, because dettachPinView calls stopSelf once the overlay is removed.
        dettachPinView();
    }

    //// stop flash

    private void stopFlash() {
        // Only sets the runner's requestStop flag; the blink thread is not joined or interrupted
        // here.
        runner.requestStop = true;
    }

    //// stop and release the media player

    private void stopMP() {
        Log.e("stopMP", "mp --> " + mediaPlayer);
        // Stop, reset and release free the player. Setting the field to null makes startAlertTone
        // and setMediaPlayer see no player.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.e("stopMP", "after mp --> " + mediaPlayer);
    }

    //// on bind service

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /// on destroy method

    @Override
    public void onDestroy() {
        Log.e("FindFlashService", "onDestroy");
        try {
            // Runs the full teardown even when the service is destroyed without a tap. If the
            // overlay was already removed, dettachPinView skips its work.
            stopAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    ///stop method to stop all task

    public void stop() {
        // Public and guarded as a whole: an exception in any step skips the steps after it.
        Log.i("Noise", "==== Stop Noise Monitoring===");
        try {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mHandler.removeCallbacks(mSleepTask);
            mHandler.removeCallbacks(mPollTask);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            mSensor.stop();
            updateDisplay("stopped...", 0.0);
            mRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////// on rebind service

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * The body is empty, so the status and level passed in are discarded.
     */
    private void updateDisplay(String status, double signalEMA) {
    }

    ///// on click listener
    class PlayClickListener implements View.OnClickListener {
        final FindFlashService flashService;

        PlayClickListener(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public void onClick(View v) {
            Log.e("setOnClickListener", "alarm stop");
            // Teardown runs before the activity opens. FLAG_ACTIVITY_NEW_TASK is required to start
            // an activity from a Service context.
            flashService.stopAlert();
            Intent dialogIntent = new Intent(flashService.mContext,
                    FindFlashOnClapActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            flashService.startActivity(dialogIntent);
        }
    }

    ///////// noise polling task

    class PollTask implements Runnable {
        final FindFlashService flashService;

        PollTask(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public void run() {
            // Noise monitoring
            double amp = flashService.mSensor.getAmplitude();
            flashService.updateDisplay("Monitoring Voice...", amp);
            // Only one reading is taken per 1800 ms poll, so at most one clap is counted per poll.
            if (amp > 5.0) // lower the amplitude greater the response
            {
                flashService.clapCount++;
                if (flashService.clapCount == 1) {//REMEMBER FIRST CLAP
                    flashService.startTimeInterval();
                    Toast.makeText(
                            flashService.getApplicationContext(),
                            "Clap 2 more times to Find Phone",
                            Toast.LENGTH_SHORT).show();
                } else if (flashService.clapCount == 2) {//REMEMBER SECOND CLAP
                    Toast.makeText(
                            flashService.getApplicationContext(),
                            "Clap 1 more times to Find Phone",
                            Toast.LENGTH_SHORT).show();
                }
                // True at counts 3, 6, 9 and so on, so more loud readings before the 15 s reset
                // can trigger the alarm again. For example, 3 % 3 == 0 fires it.
                if (flashService.clapCount % 3 == 0) {//REMEMBER THIRD CLAP
                    flashService.setMediaPlayer();
                    flashService.startAlerting();
                }
            }
            // The poll reposts itself unconditionally, even after an alert. stop() removes it, and
            // start() replaces it.
            flashService.mHandler.postDelayed(flashService.mPollTask, 1800);
        }
    }

    //// resets the clap count

    class ClapCountResetTask implements Runnable {
        final FindFlashService flashService;

        ClapCountResetTask(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public void run() {
            flashService.clapCount = 0;
        }
    }

    ///// restarts noise monitoring

    class sleeptask implements Runnable {
        final FindFlashService flashService;

        sleeptask(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public void run() {
            // Restarts the whole monitoring setup through start(). stop() cancels any pending run
            // of this task.
            flashService.start();
        }
    }

    /// touch listener for alert box

    class AlertTouchListener implements View.OnTouchListener {
        final FindFlashService flashService;

        AlertTouchListener(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed, so the view's normal handling,
            // including the play button's clicks, still happens.
            return false;
        }
    }

    ///// phone state listener

    class listenPhoneState extends PhoneStateListener {
        final FindFlashService flashService;

        listenPhoneState(FindFlashService flashService) {
            this.flashService = flashService;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook stop the sensor. Back to idle, it starts again while monitoring
            // runs.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                flashService.mSensor.stop();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (flashService.mRunning)
                    flashService.mSensor.start();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                flashService.mSensor.stop();
            }
            // Passes the event on to the base listener after the sensor has been adjusted.
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
