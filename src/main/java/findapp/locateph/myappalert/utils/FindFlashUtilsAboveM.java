package findapp.locateph.myappalert.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * Torch control through CameraManager, for Android M and later. It drives the first camera.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FindFlashUtilsAboveM {
    private CameraManager cameraManager;
    private String cameraId;

    public FindFlashUtilsAboveM(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (Exception e) {
            Log.e("FindFlashUtilsAboveM", "no camera: " + e);
        }
    }

    /**
     * One blink: torch on for onDelay ms, then off for offDelay ms. Blocks the calling thread.
     */
    public void startFlashBlink(int onDelay, int offDelay) {
        setTorch(true);
        sleep(onDelay);
        setTorch(false);
        sleep(offDelay);
    }

    public void stopFlashBlink() {
        setTorch(false);
    }

    private void setTorch(boolean on) {
        try {
            cameraManager.setTorchMode(cameraId, on);
        } catch (Exception e) {
            Log.e("FindFlashUtilsAboveM", "setTorchMode: " + e);
        }
    }

    private void sleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Log.e("FindFlashUtilsAboveM", "interrupted");
        }
    }
}
