/*
 * Runs a five-second full-screen countdown that arms the alarm by saving IS_ALARM_ACTIVE as true.
 * When the timer ends, it checks four permissions. If all are granted, it arms, sends the user to
 * the home screen and finishes; otherwise it requests the missing ones and decides in
 * onRequestPermissionsResult. Turning the screen off during the countdown arms at once through
 * ScreenOffReceiver. Back cancels the timer and leaves without arming.
 */
package findapp.locateph.myappalert.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindSharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class FindCountDownActivity extends AppCompatActivity {

    TextView textView;
    LinearLayout linearLayout;
    Activity activity;
    /**
     * Links the request made in onFinish to the result in onRequestPermissionsResult.
     */
    private static final int WAKE_LOCK_PERMISSION_CODE = 35;
    CountDownTimer countDownTimer;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Registered in initView and unregistered on Back and in onDestroy.
     */
    private BroadcastReceiver mLockscreenReceiver = new FindCountDownActivity.ScreenOffReceiver(this);

    /**
     * Holds the permissions found missing by the last checkAndRequestPermissions call; the result
     * handler compares its size with the grant count.
     */
    List<String> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_count_down);
        activity = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        initView();
        startTimer();

    }

    private void initView() {
        linearLayout = findViewById(R.id.ll_Timer);
        textView = findViewById(R.id.txt_timer);
        startReceiver(true);
    }

    /**
     * Rebuilds arrayList from WAKE_LOCK, CAMERA, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE,
     * adding each one not granted. It returns true only when none is missing. For example, with
     * only the camera denied, arrayList holds CAMERA and the method returns false.
     */
    private boolean checkAndRequestPermissions() {
        arrayList.clear();
        int permissionWakeLock = ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK);
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWakeLock != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.WAKE_LOCK);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.CAMERA);
        }

        if (permissionRead != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            arrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Log.e("TAG", "listPermissionsNeeded===>" + arrayList);
        return arrayList.isEmpty();
    }

    private void startReceiver(boolean start) {

        if (start) {
            IntentFilter filter = new IntentFilter();

            // Only screen-off is registered, so the receiver's ACTION_SCREEN_ON branch never runs
            // from this registration.
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            registerReceiver(mLockscreenReceiver, filter);
        } else {
            if (mLockscreenReceiver != null) {
                unregisterReceiver(mLockscreenReceiver);
            }
        }
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied result returns at once. Then the alarm is armed and the screen closed only if
        // the result count differs from arrayList's size. For example, one requested permission
        // denied gives counts 1 and 1, so nothing is saved and the screen stays open. With every
        // grant and matching counts, the alarm is armed and the screen closes.
        if (requestCode == WAKE_LOCK_PERMISSION_CODE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                } else {
                    if (grantResults.length != arrayList.size()) {
                        FindSharedPrefs.savePref(this, FindSharedPrefs.IS_ALARM_ACTIVE, true);
                        finish();
                    }
                    return;
                }
            }
            if (grantResults.length == arrayList.size()) {
                FindSharedPrefs.savePref(this, FindSharedPrefs.IS_ALARM_ACTIVE, true);
                finish();

            }
        }
    }

    private void startTimer() {
        // Counts down 5000 ms with a tick every 100 ms.
        countDownTimer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long l) {

                // Integer division truncates, so 4999 ms shows 4 and anything under 1000 ms shows
                // 0.
                textView.setText(String.valueOf(l / 1000));
                // Set on every tick, so the timer box is shown from the first tick on.
                linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {

                // Arming happens here only when every permission is already granted.
                if (checkAndRequestPermissions()) {

                    FindSharedPrefs.savePref(FindCountDownActivity.this, FindSharedPrefs.IS_ALARM_ACTIVE, true);

                    // Send the user to the home screen once the alarm is armed
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    finish();

                } else {
                    // The missing permissions are requested together. The answer arrives in
                    // onRequestPermissionsResult with code 35.
                    ActivityCompat.requestPermissions(
                            FindCountDownActivity.this,
                            arrayList.toArray(new String[arrayList.size()]),
                            WAKE_LOCK_PERMISSION_CODE
                    );

                }
            }
        }.start();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // Cancelling and unregistering before finish stops a later tick or screen-off from
            // arming the alarm after Back.
            startReceiver(false);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        finish();
        // Plays the slide-out animation for the closing screen.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // A countdown still running, as when the screen turns, ends with this screen; the new
            // one counts down on its own.
            if (countDownTimer != null) {
                // Any exception from the timer or from unregistering is printed and ignored.
                countDownTimer.cancel();
            }
            startReceiver(false);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    class ScreenOffReceiver extends BroadcastReceiver {
        final FindCountDownActivity clapCountDownActivity;

        ScreenOffReceiver(FindCountDownActivity clapCountDownActivity) {
            this.clapCountDownActivity = clapCountDownActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null context ends the call with nothing done.
            if (context == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                try {
                    if (clapCountDownActivity.countDownTimer != null) {
                        clapCountDownActivity.countDownTimer.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Turning the screen off arms the alarm at once and skips the permission check
                // that onFinish does.
                FindSharedPrefs.savePref(clapCountDownActivity, FindSharedPrefs.IS_ALARM_ACTIVE, true);
                clapCountDownActivity.finish();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {


            }
        }
    }

}
