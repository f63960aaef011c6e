/*
 * Alert screen that plays a looping tone, vibrates in a repeating pattern and, when IS_CLAP_FLASH
 * is set, blinks the flash through the shared FindFlashBlinkRunner. onCreate stops
 * FindFlashService, probes the camera and prepares the MediaPlayer from a user tone file or a
 * bundled fallback. It then starts the tone, the flash and the vibration. Tapping the image or
 * destroying the screen runs stopAlarm, which undoes all three.
 */
package findapp.locateph.myappalert.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;

import java.io.File;

public class FindClapAlertActivity extends AppCompatActivity {
    File file;
    MediaPlayer mediaPlayer;
    private Context context = null;
    private FindFlashBlinkRunner runner;
    private Thread thread;
    boolean hasFlash = false;
    Camera camera;
    Activity activity;
    /**
     * Only the first entry is used, as the fallback tone.
     */
    private final int[] toneMusic = {
            R.raw.crossing_bell,
            R.raw.loud_lovely,
            R.raw.loud_step,
    };


    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_deactivate_alarm);
        activity = this;
        context = this;
        imageView = findViewById(R.id.iv_play);

        // FindFlashService is stopped before the camera probe below opens the camera.
        stopService(new Intent(activity, FindFlashService.class));

        // Both of these must run first. getCameradata sets runner, which flash and stopFlash use
        // under the same IS_CLAP_FLASH condition. startAlertTone does nothing if
        // setMediaPlayerdata left mediaPlayer null.
        getCameradata();
        setMediaPlayerdata();

        try {
            startAlertTone();
            if (FindSharedPrefs.contain(context, FindSharedPrefs.IS_CLAP_FLASH) && FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_CLAP_FLASH)) {
                flash();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The vibration starts at once, lasts 1000 ms and pauses 1000 ms. Repeat index 0 loops the
        // whole pattern until cancel is called.
        long[] pattern = {0, 1000, 1000};
        vibrator.vibrate(pattern, 0);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm();
                finish();
            }
        });
    }

    /**
     * Leaving the screen another way than the image, such as Back, ends the tone, the vibration
     * and the flash too.
     */
    @Override
    protected void onDestroy() {
        stopAlarm();
        super.onDestroy();
    }

    /** Cancels the vibration, releases the player and stops the flash; a second call does nothing more. */
    private void stopAlarm() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        try {
            stopMP();

            if (FindSharedPrefs.contain(context, FindSharedPrefs.IS_CLAP_FLASH) && FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_CLAP_FLASH)) {
                stopFlash();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCameradata() {

        if (FindSharedPrefs.contain(context, FindSharedPrefs.IS_CLAP_FLASH) && FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_CLAP_FLASH)) {
            hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            Log.e("hasFlash", "" + hasFlash);


            // The runner is a shared instance. The camera is opened and released at once as a
            // probe, and only while no blink is running. If opening fails, a toast warns that the
            // flash will not blink.
            runner = FindFlashBlinkRunner.getInstance(getApplicationContext());

            if (!runner.isRunning) {

                try {
                    camera = Camera.open();

                    if (camera != null) {
                        camera.release();
                    }
                } catch (Exception cameraError) {
                    cameraError.printStackTrace();

                    try {
                        Toast.makeText(this, "Can't connect to Camera. Flash will not Blink!", Toast.LENGTH_SHORT).show();
                    } catch (Exception toastError) {
                        toastError.printStackTrace();
                    }
                }
            }
        }
    }

    private void startAlertTone() {
        try {
            if (mediaPlayer != null) {
                // Looping keeps the tone going until stopMP stops it.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopFlash() {
        // Only sets requestStop on the shared runner; the thread started in flash is not joined
        // here.
        runner.requestStop = true;
    }

    private void stopMP() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field makes later stopMP calls and startAlertTone skip the player.
            mediaPlayer = null;
        }
    }

    private void setMediaPlayerdata() {
        float volume = 1.0f;

        if (FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE) && FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE_NAME)) {
            AudioManager audioManager;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The music stream is set to its maximum index, for example 15 of 15, with flags 0 so
            // no volume panel appears. This happens before any player is made.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = maxVolume;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
            try {
                int music_position = FindSharedPrefs.getInt(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE);
                String music_name = FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME);
                // The tone directory is created if missing, so the listing below can run.
                file = new File(FindShare.CLAP_TONE_DIR_PATH);

                if (!file.exists()) {
                    file.mkdir();
                }
                // If the directory cannot be listed, list() returns null, and the first bundled
                // tone plays.
                if (file.list() != null && file.list().length > 0) {
                    for (File toneFile : file.listFiles()) {
                        // A file matches when its name without extension equals
                        // CLAP_SELECTED_TONE_NAME. Until one does, the first bundled tone is the
                        // fallback, made once and released if a match follows.
                        if (FindShare.removeExt(this, toneFile.getName()).equals(music_name)) {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(toneFile));
                            break;

                        } else if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);

                        }
                    }


                } else {
                    // An empty or unlistable directory falls back to the first bundled tone.
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without both tone preferences stored, the first bundled tone plays.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), toneMusic[0]);

        }
    }

    /**
     * Delays are copied onto the runner only when they are stored; otherwise the runner keeps its
     * current values. Each call starts a new thread on the same runner.
     */
    private void flash() {

        Log.e("Flash", "Start");
        if (FindSharedPrefs.contain(context, FindSharedPrefs.CLAP_FLASH_ON_DELAY)) {
            runner.delayon = FindSharedPrefs.getInt(context, FindSharedPrefs.CLAP_FLASH_ON_DELAY);
        }
        if (FindSharedPrefs.contain(context, FindSharedPrefs.CLAP_FLASH_OFF_DELAY)) {
            runner.delayoff = FindSharedPrefs.getInt(context, FindSharedPrefs.CLAP_FLASH_OFF_DELAY);
        }
        thread = new Thread(runner);
        thread.start();
    }

}
