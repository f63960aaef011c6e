/*
 * A settings screen that loads a detection frequency, a notify switch, a flash switch and flash
 * on/off durations from shared preferences into seek bars and switches. Edits to the frequency,
 * flash switch or durations only mark the screen unsaved. Save writes them back and restarts
 * FindFlashService, while the notify switch saves at once and schedules a broadcast. A preview
 * button runs three on/off flash cycles on an AsyncTask that shares the camera, helper and delay
 * fields with the activity. Back either exits or asks whether to save, and Facebook interstitial
 * and native banner ads are shown around these actions.
 */
package findapp.locateph.myappalert.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import findapp.locateph.myappalert.FindConst;
import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindDisplayMetricsHandler;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.customSeekBar.FindDiscreteSeekBar;
import findapp.locateph.myappalert.receiver.FindNotificationReceiver;
import findapp.locateph.myappalert.service.FindFlashService;
import findapp.locateph.myappalert.utils.FindFlashUtilsAboveM;

import java.util.ArrayList;
import java.util.List;

/**
 * The nested listeners each hold an explicit reference to this activity and change its fields
 * directly. So delayOn, delayOff, isSaved and isFlashRunning are shared among the UI callbacks,
 * the save path and the preview worker thread.
 */
public class FindSettingsActivity extends AppCompatActivity {
    Activity activity;
    private FindDiscreteSeekBar sb_frequency;
    private SwitchCompat switch_notify, switch_flash;
    private TextView tv_frequency, txt_flash_on_time, txt_flash_off_time;
    private FindDiscreteSeekBar sb_flash_on_time, sb_flash_off_time;
    TextView flashPreviewView;
    /**
     * Holds the running preview task. The PreviewFlash constructor sets it and stopFlashPreview
     * clears it, and the worker treats a null value as a signal to skip its remaining passes.
     */
    private AsyncTask asyncTask = null;
    /**
     * Used only below Android M. The preview opens it on each pass and releases it there, and
     * stopFlashPreview stops and releases it if it is still set.
     */
    private Camera camera = null;
    /**
     * Flash-off time in milliseconds. Only FlashOffTransformer writes it; the preview and
     * saveChanges read it.
     */
    private int delayOff = 0;
    /**
     * Flash-on time in milliseconds. Only FlashOnTransformer writes it; the preview and
     * saveChanges read it.
     */
    private int delayOn = 0;
    /**
     * Holds the helper created by the latest preview pass on M and above, so that stopFlashPreview
     * can stop that blink.
     */
    private FindFlashUtilsAboveM flashUtils = null;
    /**
     * Set true by the worker thread when a preview starts and false once its passes end. The
     * preview click handlers and stopFlashPreview read it to avoid overlapping runs and to decide
     * whether there is anything to stop.
     */
    boolean isFlashRunning = false;
    private InterstitialAd interstitialAd;

    private NativeBannerAd nativeBannerAd;
    private RelativeLayout nativeBannerAdContainer;
    private LinearLayout adView;
    /**
     * Cleared by any edit of the frequency, the flash switch or either duration, and set again by
     * init and saveChanges. onBackPressed uses it to choose between exiting at once and showing
     * the save prompt.
     */
    boolean isSaved = false;

    /**
     * Must run after setContentView and before init, because init reads and wires every view
     * looked up here.
     */
    private void findViews() {
        sb_frequency = findViewById(R.id.sb_frequency);
        tv_frequency = findViewById(R.id.tv_frequency);
        switch_notify = findViewById(R.id.switch_notify);
        switch_flash = findViewById(R.id.switch_flash);
        sb_flash_on_time = findViewById(R.id.sb_flash_on_time);
        txt_flash_on_time = findViewById(R.id.txt_flash_on_time);
        sb_flash_off_time = findViewById(R.id.sb_flash_off_time);
        txt_flash_off_time = findViewById(R.id.txt_flash_off_time);
        flashPreviewView = findViewById(R.id.iv_flash_preview);
    }

    /**
     * Restores the saved settings into the controls, then attaches the listeners. isSaved starts
     * true so that leaving without edits does not prompt.
     */
    private void init() {
        isSaved = true;
        FindShare.setClapDefaultSharedPrefs(this.getApplicationContext());
        int flash_on_time = FindSharedPrefs.getInt(this.getApplicationContext(),
                FindSharedPrefs.CLAP_FLASH_ON_DELAY, 100);
        int flash_off_time = FindSharedPrefs.getInt(this.getApplicationContext(),
                FindSharedPrefs.CLAP_FLASH_OFF_DELAY, 100);
        Log.e("flash_on_time", "--> " + flash_on_time);
        Log.e("flash_off_time", "--> " + flash_off_time);
        // The frequency is restored only when its key exists; otherwise the seek bar keeps the
        // progress given by the layout.
        if (FindSharedPrefs.contain(this.getApplicationContext(),
                FindSharedPrefs.CLAP_FREQUENCY)) {
            sb_frequency.setProgress(FindSharedPrefs.getInt(this.getApplicationContext(), FindSharedPrefs.CLAP_FREQUENCY));
            tv_frequency.setText(sb_frequency.getProgress() + "");
        }
        if (FindSharedPrefs.getBoolean(this.getApplicationContext(),
                FindSharedPrefs.IS_CLAP_NOTIFY))
            switch_notify.setChecked(true);
        else
            switch_notify.setChecked(false);
        if (FindSharedPrefs.getBoolean(this.getApplicationContext(),
                FindSharedPrefs.IS_CLAP_FLASH))
            switch_flash.setChecked(true);
        else
            switch_flash.setChecked(false);
        // Durations are stored in milliseconds and the seek bars count hundreds, with progress 0
        // standing for 50. For example, a stored 300 gives progress 3, a stored 50 gives progress
        // 0, and a missing key falls back to 100, which gives progress 1. The transformers below
        // map these back the same way.
        if (flash_on_time == 50)
            sb_flash_on_time.setProgress(0);
        else
            sb_flash_on_time.setProgress(flash_on_time / 100);
        if (flash_off_time == 50)
            sb_flash_off_time.setProgress(0);
        else
            sb_flash_off_time.setProgress(flash_off_time / 100);

        // Listeners are attached only after the values above are restored. The restoring
        // setProgress and setChecked calls therefore do not mark the screen unsaved and do not
        // re-save the notify preference.
        sb_frequency.setOnProgressChangeListener(new FrequencyProgressListener(this));
        switch_flash.setOnCheckedChangeListener(new FlashSwitchListener(this));
        switch_notify.setOnCheckedChangeListener(new NotifyCheckedListener(this));
        sb_flash_on_time.setNumericTransformer(new FlashOnTransformer(this));
        sb_flash_off_time.setNumericTransformer(new FlashOffTransformer(this));
        sb_flash_on_time.setOnProgressChangeListener(new FlashOnProgressListener(this));
        sb_flash_off_time.setOnProgressChangeListener(new FlashOffProgressListener(this));

        // Each tap loads an interstitial and also starts a preview straight away. The ad's
        // dismissal can start the preview again, but only if the camera is available and no
        // preview is still running.
        flashPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A new listener is set on the same interstitial for every tap. When the ad
                    // loads it is shown, and when it is dismissed the preview is tried again.
                    interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            try {
                                if (FindShare.isCameraAvailable(getApplicationContext()) && !isFlashRunning) {
                                    asyncTask = new PreviewFlash(FindSettingsActivity.this).execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // Ad is loaded and ready to be displayed

                            interstitialAd.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            // Ad clicked callback
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            // Ad impression logged callback
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            // Interstitial displayed callback
                        }


                    });
                    // Any exception from loading the ad is swallowed, so the preview below still
                    // starts.
                    interstitialAd.loadAd();
                } catch (Exception e) {

                }
                // isFlashRunning keeps a second tap from starting another task while a preview is
                // already blinking.
                try {
                    if (FindShare.isCameraAvailable(getApplicationContext()) && !isFlashRunning) {
                        asyncTask = new PreviewFlash(FindSettingsActivity.this).execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Wired to the save icon by setActionBar.
     */
    class SaveClickListener implements View.OnClickListener {
        final FindSettingsActivity settingsActivity;

        SaveClickListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        public void onClick(View view) {
            settingsActivity.saveChanges();
        }
    }

    /**
     * Wired to the back icon, so it follows the same save-prompt path as the system back key.
     */
    class BackClickListener implements View.OnClickListener {
        final FindSettingsActivity settingsActivity;

        BackClickListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        public void onClick(View view) {
            settingsActivity.onBackPressed();
        }
    }

    /**
     * Unlike the other controls, this switch writes its preference immediately and leaves isSaved
     * untouched.
     */
    class NotifyCheckedListener implements CompoundButton.OnCheckedChangeListener {
        final FindSettingsActivity settingsActivity;

        NotifyCheckedListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }


        @Override
        @SuppressLint("WrongConstant")
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked)
                FindSharedPrefs.savePref(settingsActivity.getApplicationContext(),
                        FindSharedPrefs.IS_CLAP_NOTIFY, true);
            else
                FindSharedPrefs.savePref(settingsActivity.getApplicationContext(),
                        FindSharedPrefs.IS_CLAP_NOTIFY, false);
            try {
                Intent nintent = new Intent(settingsActivity.getApplicationContext(),
                        FindNotificationReceiver.class);
                nintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fixed request code 2 with FLAG_UPDATE_CURRENT returns the same PendingIntent
                // on every toggle. setRepeating then replaces the alarm set for it earlier instead
                // of adding another one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(settingsActivity.getApplicationContext(), 2,
                        nintent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)
                        settingsActivity.getSystemService(Context.ALARM_SERVICE);
                // The first trigger is the current time with RTC_WAKEUP, so
                // FindNotificationReceiver is broadcast right after the switch changes in either
                // direction.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(), 0, pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class FlashSwitchListener implements CompoundButton.OnCheckedChangeListener {
        final FindSettingsActivity settingsActivity;

        FlashSwitchListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        /**
         * Only marks the screen unsaved; saveChanges reads the switch state itself.
         */
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            settingsActivity.isSaved = false;

        }
    }

    class FrequencyProgressListener implements FindDiscreteSeekBar.OnProgressChangeListener {
        final FindSettingsActivity settingsActivity;

        FrequencyProgressListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }


        /**
         * The label shows the raw seek-bar progress, which is the same value saveChanges stores as
         * the frequency.
         */
        public void onProgressChanged(FindDiscreteSeekBar findDiscreteSeekBar, int value, boolean fromUser) {
            settingsActivity.isSaved = false;
            settingsActivity.tv_frequency.setText(findDiscreteSeekBar.getProgress() + "");
        }

        public void onStartTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }

        public void onStopTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }
    }

    /**
     * Converts seek-bar progress to milliseconds for display. As a side effect it also stores the
     * result in delayOn and updates the on-time label, so the saved and previewed value follows
     * whatever the bar last transformed.
     */
    class FlashOnTransformer extends FindDiscreteSeekBar.NumericTransformer {
        final FindSettingsActivity settingsActivity;

        FlashOnTransformer(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        @Override
        public int transform(int i) {
            Log.e("sb_flash_on_time value", "--> " + i);
            // Progress 0 becomes 50 ms rather than 0, and any other step is multiplied by 100; for
            // example, 0 gives 50, 1 gives 100 and 4 gives 400.
            if (i == 0) {
                settingsActivity.delayOn = 50;
                Log.e("sb_flash_on_time if", "delayOn --> " + settingsActivity.delayOn);
                settingsActivity.txt_flash_on_time.setText(settingsActivity.delayOn + "");
                return 50;
            } else {
                settingsActivity.delayOn = i * 100;
                Log.e("sb_flash_on_time else", "delayOn --> " + settingsActivity.delayOn);
                settingsActivity.txt_flash_on_time.setText(settingsActivity.delayOn + "");
                return i * 100;
            }

        }
    }

    /**
     * Same mapping as FlashOnTransformer, but it feeds delayOff and the off-time label; for
     * example, progress 2 gives 200 ms.
     */
    class FlashOffTransformer extends FindDiscreteSeekBar.NumericTransformer {
        final FindSettingsActivity settingsActivity;

        FlashOffTransformer(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        public int transform(int i) {
            if (i == 0) {
                settingsActivity.delayOff = 50;
                settingsActivity.txt_flash_off_time.setText(settingsActivity.delayOff + "");
                return 50;
            } else {
                settingsActivity.delayOff = i * 100;
                settingsActivity.txt_flash_off_time.setText(settingsActivity.delayOff + "");
                return i * 100;
            }
        }
    }

    /**
     * Only marks the screen unsaved; the duration itself is captured by FlashOnTransformer.
     */
    class FlashOnProgressListener implements FindDiscreteSeekBar.OnProgressChangeListener {
        final FindSettingsActivity settingsActivity;

        FlashOnProgressListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        public void onProgressChanged(FindDiscreteSeekBar findDiscreteSeekBar, int value, boolean fromUser) {
            settingsActivity.isSaved = false;

        }

        public void onStartTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }

        public void onStopTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }
    }

    /**
     * Only marks the screen unsaved; the duration itself is captured by FlashOffTransformer.
     */
    class FlashOffProgressListener implements FindDiscreteSeekBar.OnProgressChangeListener {
        final FindSettingsActivity settingsActivity;

        FlashOffProgressListener(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;

        }

        public void onProgressChanged(FindDiscreteSeekBar findDiscreteSeekBar, int value, boolean fromUser) {
            settingsActivity.isSaved = false;

        }

        public void onStartTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }

        public void onStopTrackingTouch(FindDiscreteSeekBar findDiscreteSeekBar) {
        }
    }

    /**
     * Runs three flash on/off cycles off the UI thread using the current delayOn and delayOff
     * values.
     */
    private class PreviewFlash extends AsyncTask<String, Void, String> {
        FindSettingsActivity settingsActivity;

        private PreviewFlash(FindSettingsActivity findSettingsActivity) {
            settingsActivity = findSettingsActivity;
            // Set before execute, so the worker's first asyncTask check cannot run ahead of it.
            settingsActivity.asyncTask = this;
        }

        @Override
        protected String doInBackground(String[] objects) {
            return runFlashPreview(objects);
        }

        /**
         * Returns null in every path; the result carries no information.
         */
        protected String runFlashPreview(String... voids) {
            // The check is made before the running flag is set, so a task that was cancelled
            // before it started leaves isFlashRunning unchanged.
            if (settingsActivity.asyncTask == null || isCancelled())
                return null;
            Log.e("iv_flash_preview", "isStarted --> " + settingsActivity.isFlashRunning);
            Log.e("iv_flash_preview", "FEATURE_CAMERA_FLASH --> " +
                    settingsActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            // isFlashRunning is cleared on the third pass, i == 2, and again once the passes end,
            // so a failed or cancelled pass does not block later previews.
            settingsActivity.isFlashRunning = true;
            // On M and above the blinking is handed to FindFlashUtilsAboveM; below M it is driven
            // directly through the legacy Camera API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < 3; i++) {
                    // Continuing rather than breaking still walks the loop to its end, but each
                    // remaining pass does nothing once the task is cancelled or asyncTask is
                    // cleared.
                    if (settingsActivity.asyncTask == null || isCancelled())
                        continue;

                    Log.e("M Flash i", i + " delayOn --> " + settingsActivity.delayOn + " delayoff --> " + settingsActivity.delayOff);

                    // A new helper is made on every pass and stored in the shared field, so that
                    // stopFlashPreview acts on the newest one.
                    settingsActivity.flashUtils = new FindFlashUtilsAboveM(settingsActivity.getApplicationContext());
                    settingsActivity.flashUtils.startFlashBlink(settingsActivity.delayOn, settingsActivity.delayOff);

                    if (i == 2) {
                        Log.e("finish", "finish");
                        settingsActivity.isFlashRunning = false;
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    if (settingsActivity.asyncTask == null || isCancelled())
                        continue;
                    Log.e("Flash i", "" + i);
                    try {
                        // The camera is opened again on each pass. Two parameter copies are taken
                        // so that the torch and off modes can be applied in turn without editing a
                        // single object back and forth.
                        settingsActivity.camera = Camera.open();
                        Camera.Parameters on = settingsActivity.camera.getParameters();
                        Camera.Parameters off = settingsActivity.camera.getParameters();
                        on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                        try {
                            settingsActivity.camera.setParameters(on);
                            settingsActivity.camera.startPreview();
                            // Each pass lasts about delayOn plus delayOff; with 300 and 200 that
                            // is 500 ms per pass and about 1.5 s for all three. cancel(true)
                            // interrupts these sleeps, and the InterruptedException is caught so
                            // the camera is still released below.
                            Thread.sleep(settingsActivity.delayOn);
                            settingsActivity.camera.setParameters(off);
                            settingsActivity.camera.stopPreview();
                            Thread.sleep(settingsActivity.delayOff);
                            if (i == 2) {
                                Log.e("finish", "finish");
                                settingsActivity.isFlashRunning = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                        // The camera is released after every pass so that the next Camera.open can
                        // succeed; opening a camera that is still held throws a RuntimeException.
                        if (settingsActivity.camera != null) {
                            settingsActivity.camera.release();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                }
            }
            // Clears the flag after the loop in every branch, including passes that were skipped
            // or failed.
            settingsActivity.isFlashRunning = false;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            handlePostExecute(s);
        }

        /**
         * Only defers to the superclass; nothing is done with the null result.
         */
        protected void handlePostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Persists the current control state and restarts the service so that it runs after the new
     * values are written.
     */
    private void saveChanges() {
        isSaved = true;
        // The frequency is saved as raw progress, the same form init reads back.
        FindSharedPrefs.save(this.getApplicationContext(), FindSharedPrefs.CLAP_FREQUENCY, sb_frequency.getProgress());
        if (switch_flash.isChecked())
            FindSharedPrefs.savePref(this.getApplicationContext(), FindSharedPrefs.IS_CLAP_FLASH, true);
        else
            FindSharedPrefs.savePref(this.getApplicationContext(), FindSharedPrefs.IS_CLAP_FLASH, false);
        // The durations are saved in milliseconds; init converts them back to progress by dividing
        // by 100, with 50 mapping to 0.
        FindSharedPrefs.save(this.getApplicationContext(), FindSharedPrefs.CLAP_FLASH_ON_DELAY, delayOn);
        FindSharedPrefs.save(this.getApplicationContext(), FindSharedPrefs.CLAP_FLASH_OFF_DELAY, delayOff);
        Toast.makeText(this.getApplicationContext(), this.getString(R.string.save_changes), Toast.LENGTH_SHORT).show();
        startService();
    }

    /**
     * Acts only while a preview is marked running. It stops the M+ blink helper, releases any open
     * camera, then cancels the task; each step has its own try so that a failure in one does not
     * skip the others.
     */
    private void stopFlashPreview() {
        if (isFlashRunning) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (flashUtils != null)
                        flashUtils.stopFlashBlink();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // cancel(true) interrupts the worker's sleep, and clearing the field makes the
                // worker's asyncTask checks skip any passes that remain.
                if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    asyncTask.cancel(true);
                    asyncTask = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing icons are tolerated: the exception is printed and the screen stays usable without
     * its action bar buttons.
     */
    private void setActionBar() {
        try {
            ImageView iv_save = findViewById(R.id.iv_save);
            ImageView iv_back = findViewById(R.id.iv_back);
            iv_back.setOnClickListener(new BackClickListener(this));
            iv_save.setOnClickListener(new SaveClickListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload takes no arguments; the calls inside it go to Context.startService(Intent).
     */
    private void startService() {
        try {
            // When the start flag has never been written, the service is left as it is.
            if (!FindSharedPrefs.contain(this.getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START))
                return;

            if (FindSharedPrefs.getBoolean(this.getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START)) {
                // The service is stopped before it is started so that it begins again after the
                // save; on Android O and above it must be started as a foreground service.
                stopService(new Intent(activity, FindFlashService.class));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    activity.startForegroundService(new Intent(activity, FindFlashService.class));
                else
                    startService(new Intent(activity, FindFlashService.class));
            } else {
                // When the flag is false, the service is only stopped.
                stopService(new Intent(activity, FindFlashService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without unsaved edits it stops any preview and exits with a slide animation. Otherwise it
     * shows a dialog whose two buttons both stop the preview and exit, but only the yes button
     * saves first.
     */
    @Override
    public void onBackPressed() {
        if (isSaved) {
            try {
                stopFlashPreview();
            } catch (Exception e) {
            }
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            try {

                // Uses the activity field, which onCreate sets before anything else can reach this
                // path.
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.find_dialog_exit);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog width is the screen width minus 50 pixels, and its height wraps its
                // content.
                dialog.getWindow().setLayout(FindDisplayMetricsHandler.getScreenWidth() - 50,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView tv_title = dialog.findViewById(R.id.tv_title);
                TextView tv_message = dialog.findViewById(R.id.tv_message);
                Button btn_yes = dialog.findViewById(R.id.btn_yes);
                Button btn_no = dialog.findViewById(R.id.btn_no);
                // No discards the edits: it exits without calling saveChanges.
                btn_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            stopFlashPreview();
                        } catch (Exception e) {
                        }
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                });
                // Yes stops the preview before saving, then saves, which also restarts the
                // service, and finally exits.
                btn_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            stopFlashPreview();
                        } catch (Exception e) {
                        }
                        saveChanges();
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                });
                if (dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests a native banner ad; when it loads, the ad's view is inflated into
     * native_banner_ad_container and filled from the ad's metadata.
     */
    public void ShowNativeBanner() {
        // Instantiate a NativeBannerAd object.
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.fb_native_banner));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                // Ignore any ad other than the current one
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Unregister last ad
                nativeBannerAd.unregisterView();

                // The container is looked up only when an ad has loaded, and each loaded ad
                // appends a new inflated view to it.
                nativeBannerAdContainer = findViewById(R.id.native_banner_ad_container);

                LayoutInflater inflater = LayoutInflater.from(FindSettingsActivity.this);
                // Add the Ad view into the ad container.
                adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, nativeBannerAdContainer, false);
                nativeBannerAdContainer.addView(adView);

                // Add the AdOptionsView
                RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                // The AdChoices view is inserted at index 0 so that it comes before any other
                // child of its container.
                AdChoicesView adChoicesView = new AdChoicesView(FindSettingsActivity.this, nativeBannerAd, true);
                adChoicesContainer.addView(adChoicesView, 0);

                // Create native UI using the ad metadata.
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Setting the Text.
                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
                nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
                sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

                // Create a list of clickable views
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);

                // Register the Title and CTA button to listen for clicks.
                nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
                Log.d("c", "Native ad is loaded and ready to be displayed!");

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("d", "Native ad impression logged!");
            }


        });

        // Request an ad
        nativeBannerAd.loadAd();
    }

    /**
     * Order matters here. The layout must be set before any view lookup, and activity and
     * interstitialAd must exist before init, because the click, dialog and service paths use them.
     * findViews must run before init.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_clap_settings);
        activity = this;
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_inter));

        setActionBar();
        findViews();
        init();
        // The banner is requested only when FindConst.isShow is set, which is why onDestroy checks
        // nativeBannerAd for null.
        if(FindConst.isShow){
            ShowNativeBanner();
        }
    }

    @Override
    protected void onDestroy() {
        // The ads hold this screen and their listeners until they are destroyed.
        interstitialAd.destroy();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        super.onDestroy();
    }
}
