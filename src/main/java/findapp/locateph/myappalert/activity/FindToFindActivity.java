/*
 * Wires four image buttons on a menu screen to other activities, each reached through an optional
 * interstitial ad. onCreate runs setActionBar, findViews and initViews in that order, so the
 * header views and buttons exist before any click can reach openAdvertise. The find-phone and tone
 * buttons first check runtime permissions into the shared listPermissionsNeeded list. When some
 * are missing they request them, and onRequestPermissionsResult uses the request code and that
 * same list to decide whether to continue. openAdvertise either waits for the ad to close before
 * calling gotoNextScreen or calls it straight away.
 */
package findapp.locateph.myappalert.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

import findapp.locateph.myappalert.FindPhoneApplication;
import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.utils.FindSettingsCompat;

import java.util.ArrayList;
import java.util.List;

public class FindToFindActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and again in onResume; used as the Context for intents, permission
     * requests and the overlay check.
     */
    Activity activity;
    /**
     * Assigned in findViews. gotoNextScreen tells them apart by view id, so each listener must
     * pass its own button into openAdvertise.
     */
    private ImageView btn_find_phone, btn_select_tone, btn_settings, btn_info;
    /**
     * Assigned in setActionBar; both are hidden again before each navigation and on back press.
     */
    ImageView moreAppView,blastView;
    /**
     * Request codes that tell onRequestPermissionsResult which flow a result belongs to: 101
     * continues toward the find-phone screen and 35 toward the tone screen.
     */
    private int REQUEST_ACCESS_PERMISSION = 101;
    private int STORAGE_PERMISSION_CODE = 35;
    /**
     * Filled by whichever check ran last. onRequestPermissionsResult compares its size with
     * grantResults, so it must not be refilled between a request and its result.
     */
    private List<String> listPermissionsNeeded = new ArrayList<>();
    Boolean blastActive = true;

    /**
     * Returns true only when both storage permissions are granted; otherwise the missing ones are
     * left in listPermissionsNeeded for the caller to request. For example, with read granted and
     * write denied the list holds just WRITE_EXTERNAL_STORAGE and the method returns false.
     */
    private boolean checkAndRequestPermissions() {
        // Clearing first keeps names from an earlier check out of the next request.
        listPermissionsNeeded.clear();
        int READ_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if (READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Log.e("TAG", "listPermissionsNeeded===>" + listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as checkAndRequestPermissions but over eight permissions, the
     * storage ones included, and gates the find-phone screen; true means none are missing.
     */
    private boolean checkRequestPermissions() {
        listPermissionsNeeded.clear();

        int WAKE_LOCK = ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK);
        int CAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int READ_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int MODIFY_AUDIO_SETTINGS = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        int RECORD_AUDIO = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int READ_PHONE_STATE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int VIBRATE = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);


        if (WAKE_LOCK != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
        }
        if (CAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (MODIFY_AUDIO_SETTINGS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (RECORD_AUDIO != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (VIBRATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.VIBRATE);
        }

        Log.e("TAG", "listPermissionsNeeded===>" + listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false, so an empty grantResults array is treated as a denial.
        boolean permissionResult = false;

        // Stays true only if every entry is granted; the first denied entry resets it and ends the
        // loop.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionResult = false;
                break;
            }
            permissionResult = true;
        }

        // Continuing also needs one grant result per name in listPermissionsNeeded. For example,
        // two names requested and two granted results go on, while any count mismatch shows the
        // denial toast.
        if (requestCode == REQUEST_ACCESS_PERMISSION) {
            if (!permissionResult) {
                Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
            } else if (grantResults.length == listPermissionsNeeded.size()) {
                // Goes through openAdvertise, so an ad may show before the find-phone screen.
                openAdvertise(btn_find_phone);
            } else {
                Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            if (!permissionResult) {
                Toast.makeText(this, "Oops, you just denied the permission", Toast.LENGTH_LONG).show();
            } else if (grantResults.length == listPermissionsNeeded.size()) {
                // Unlike the find-phone path, the tone screen is opened directly here, with no ad
                // step.
                startActivity(new Intent(activity, FindClapToneActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                Toast.makeText(this, "Oops, you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Must run before initViews, which attaches listeners to these buttons.
     */
    private void findViews() {
        btn_find_phone = findViewById(R.id.btn_find_phone);
        btn_select_tone = findViewById(R.id.btn_select_tone);
        btn_settings = findViewById(R.id.btn_settings);
        btn_info = findViewById(R.id.btn_info);
    }

    private void initViews() {
        FindShare.setClapDefaultSharedPrefs(getApplicationContext());
        btn_find_phone.setOnClickListener(new FindPhoneClickListener());
        btn_select_tone.setOnClickListener(new SelectToneClickListener());
        btn_settings.setOnClickListener(new SettingsClickListener());
        btn_info.setOnClickListener(new InfoClickListener());
    }

    class FindPhoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The overlay check comes first. Without that right, the click only hands over to
            // FindSettingsCompat.manageDrawOverlays and ends, so the user has to tap again
            // afterwards. With it, missing permissions are requested under
            // REQUEST_ACCESS_PERMISSION and the flow resumes in onRequestPermissionsResult.
            if (!FindSettingsCompat.canDrawOverlays(activity)) {
                FindSettingsCompat.manageDrawOverlays(activity);
            } else if (checkRequestPermissions())
                openAdvertise(btn_find_phone);
            else
                ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ACCESS_PERMISSION);
        }
    }

    class SelectToneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the two storage permissions gate the tone screen; a missing one is requested
            // under STORAGE_PERMISSION_CODE.
            if (checkAndRequestPermissions()) {
                openAdvertise(btn_select_tone);
            } else {
                ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), STORAGE_PERMISSION_CODE);
            }
        }
    }

    class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openAdvertise(btn_settings);
        }
    }

    class InfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openAdvertise(btn_info);
        }
    }

    /**
     * When requestNewInterstitial returns true, navigation waits for onAdClosed. Otherwise it
     * happens at once. moreAppView and blastView must already be set by setActionBar.
     */
    private void openAdvertise(final View view) {
        // The header icons are hidden and blastActive reset before the ad decision. gotoNextScreen
        // repeats this for the path where the ad closes later.
        blastView.setVisibility(View.GONE);
        moreAppView.setVisibility(View.GONE);
        blastActive=true;
        if (FindPhoneApplication.getInstance().requestNewInterstitial()) {
            // The listener is set on the interstitial shared through FindPhoneApplication, so a
            // later call replaces it and only the most recently clicked view is opened on close.
            FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // The listener, the ad and its request are cleared and LoadAds is called
                    // before navigating, so this closed ad cannot trigger a second navigation
                    // through this listener.
                    FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(null);
                    FindPhoneApplication.getInstance().mInterstitialAd = null;
                    FindPhoneApplication.getInstance().adRequest = null;
                    FindPhoneApplication.getInstance().LoadAds();
                    gotoNextScreen(view);

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Only onAdClosed navigates; these two callbacks just pass through to the base
                    // class.
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        } else gotoNextScreen(view);
    }

    private void gotoNextScreen(View view) {
        blastView.setVisibility(View.GONE);
        moreAppView.setVisibility(View.GONE);
        blastActive=true;
        // Picks the target activity by the clicked view's id; an id with no case here opens
        // nothing. Each jump uses the same right-in, left-out animation.
        switch (view.getId()) {
            case R.id.btn_find_phone:
                startActivity(new Intent(activity, FindFlashOnClapActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.btn_select_tone:
                startActivity(new Intent(activity, FindClapToneActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.btn_settings:
                startActivity(new Intent(activity, FindSettingsActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.btn_info:
                startActivity(new Intent(activity, FindInfoActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When FindShare.IsFromNotification is set, FindSplashMenuActivity is started before this
        // screen finishes, so back leads there.
        if (FindShare.IsFromNotification) {
            startActivity(new Intent(activity, FindSplashMenuActivity.class));
        }
        blastView.setVisibility(View.GONE);
        moreAppView.setVisibility(View.GONE);
        finish();
        // The left-in, right-out animation mirrors the one used when moving forward from this
        // screen.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_clap_to_find);
        activity = this;
        // Runs before findViews and initViews so that moreAppView and blastView are set before any
        // click can reach openAdvertise.
        setActionBar();
        findViews();
        initViews();
    }

    private void setActionBar() {
        // Failures are only printed. moreAppView and blastView are used without null checks later,
        // so the layout must contain iv_more_app and iv_blast.
        try {
            ImageView iv_back = findViewById(R.id.iv_back);
            iv_back.setOnClickListener(new BackClickListener());

            moreAppView = findViewById(R.id.iv_more_app);
            blastView = findViewById(R.id.iv_blast);
            moreAppView.setVisibility(View.GONE);
            // moreAppView starts hidden, while blastView keeps whatever visibility the layout
            // gives it.
            moreAppView.setOnClickListener(new MoreAppClickListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
    }


    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class MoreAppClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping this icon only hides both header icons.
            Log.e("else","else");
            blastView.setVisibility(View.GONE);
            moreAppView.setVisibility(View.GONE);
        }
    }

}
