/*
 * Sets up a Robolectric phone before every test: it grants the app's permissions, allows overlays,
 * mounts storage, points the tone folder under external storage, makes the advertising-ID service
 * unbindable, adds camera "0" with a flash, and records torch changes. After every test it waits a
 * bounded time for ad SDK threads to finish and raises the blink runner's stop flag. Subclasses
 * drive the paused main looper through idle, idleFor and waitFor, start screens, click views and
 * read their texts. They also count torch-on events from the shared torch list, which the camera
 * callback fills whenever the main looper runs.
 */
package findapp.locateph.myappalert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;

/**
 * The phone the tests play: the app's permissions granted, overlays allowed, storage mounted, a
 * back camera with a flash, media the player can open, and no Play services for the ad SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected Application app;
    /** Every torch change, true for on, in order. */
    protected final List<Boolean> torch = new ArrayList<>();

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points FindShare's static tone folder at a folder inside this test's external storage
        // directory.
        FindShare.CLAP_TONE_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/Clap to Find Phone";
        // Binding to the advertising-ID service action fails, so the ad SDK finds no Play
        // services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The flash must be reported in the camera's characteristics as well as in the package
        // features.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
        // The callback is posted to the main looper, so torch changes reach the list only when a
        // test idles that looper.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Every access to torch locks on the list, including the reads in torchOnCount.
                synchronized (torch) {
                    torch.add(enabled);
                }
            }
        }, new Handler(Looper.getMainLooper()));
        // Every media source opens with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The blinker is the process's one instance; each test plays a new process.
        ReflectionHelpers.setStaticField(FindFlashBlinkRunner.class, "instance", null);
    }

    /**
     * The ad SDK loads on its own threads; a load still running when the test ends would bind Play
     * services in the next test, before that one declares them missing.
     */
    @After
    public void letAdLoadsEnd() throws InterruptedException {
        // Checks at most 500 times, 10 ms apart, so it waits about five seconds at most and then
        // ends without failing.
        for (int i = 0; i < 500 && adSdkWorking(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Counts a thread as ad SDK work when its stack has a frame from the ad SDK's package. Stacks
     * that also contain ServerSocket frames are not counted.
     */
    private static boolean adSdkWorking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = java.util.Arrays.toString(stack);
            if (frames.contains("com.facebook.ads") && !frames.contains("ServerSocket.")) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stopBlinking() {
        // The field stays null when no test code created the blinker, and then there is nothing to
        // stop.
        FindFlashBlinkRunner runner = ReflectionHelpers.getStaticField(FindFlashBlinkRunner.class, "instance");
        if (runner != null) {
            // Only sets the flag and does not wait for the runner to react.
            runner.requestStop = true;
        }
    }

    protected static void idle() {
        // Runs the tasks that are due now without moving the paused clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due on the
     * way, such as delayed posts.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background work such as AsyncTask. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Sleeps before each idle so background threads can post their results. If the condition
        // never holds within about five seconds, it returns quietly, so the caller must assert
        // afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Starts the screen the way the app would, from the intent another screen started. */
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component: a null component throws NullPointerException, and a class
        // that is not an Activity throws ClassCastException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static Intent nextStarted(Activity activity) {
        // Removes the intent it returns, so successive calls walk through the started screens in
        // order and give null when none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idles after the click so the work the click posted has already run when this returns.
        idle();
    }

    protected static String text(Activity screen, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Every text the screen shows, one a line. */
    protected static String shownText(Activity activity) {
        StringBuilder text = new StringBuilder();
        addText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void addText(View view, StringBuilder text) {
        // isShown() is false when the view or any ancestor is hidden, so hidden texts are left
        // out. Parents come before their children, and children in child order.
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Counts only the "on" entries; for example, on, off, on gives 2.
     */
    protected int torchOnCount() {
        synchronized (torch) {
            int on = 0;
            for (boolean enabled : torch) {
                if (enabled) {
                    on++;
                }
            }
            return on;
        }
    }
}
