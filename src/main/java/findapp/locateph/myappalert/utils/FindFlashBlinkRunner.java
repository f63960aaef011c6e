package findapp.locateph.myappalert.utils;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

/**
 * The one flash blinker the app shares. Run it on a thread: it blinks with delayon and delayoff
 * until requestStop is set, then leaves the torch off and clears both flags.
 */
public class FindFlashBlinkRunner implements Runnable {
    private static FindFlashBlinkRunner instance;
    public volatile boolean isRunning = false;
    public volatile boolean requestStop = false;
    public int delayon = 100;
    public int delayoff = 100;
    private Context context;

    private FindFlashBlinkRunner(Context context) {
        this.context = context;
    }

    public static synchronized FindFlashBlinkRunner getInstance(Context context) {
        if (instance == null) {
            instance = new FindFlashBlinkRunner(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void run() {
        isRunning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FindFlashUtilsAboveM flashUtils = new FindFlashUtilsAboveM(context);
            while (!requestStop) {
                flashUtils.startFlashBlink(delayon, delayoff);
            }
            flashUtils.stopFlashBlink();
        } else {
            // Before M the torch is the legacy camera's flash mode, as in the other flash code.
            Camera camera = null;
            try {
                camera = Camera.open();
                Camera.Parameters on = camera.getParameters();
                Camera.Parameters off = camera.getParameters();
                on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.startPreview();
                while (!requestStop) {
                    camera.setParameters(on);
                    Thread.sleep(delayon);
                    camera.setParameters(off);
                    Thread.sleep(delayoff);
                }
                camera.stopPreview();
            } catch (Exception e) {
                Log.e("FindFlashBlinkRunner", "camera: " + e);
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        requestStop = false;
        isRunning = false;
    }
}
