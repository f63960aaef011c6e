/*
 * Lets the user turn the clap-triggered FindFlashService on or off with a switch, and stores the
 * choice in the IS_CLAP_SERVICE_START shared preference. onCreate wires the action bar, views and
 * listeners, then sets up an interstitial ad and, when FindConst.isShow is set, a native ad.
 * Turning the switch on passes two gates. The first is the overlay permission, granted on a
 * settings screen and picked up again in onResume through awaitingOverlayPermission. The second is
 * the runtime permissions gathered in listPermissionsNeeded and answered in
 * onRequestPermissionsResult. Once both pass, the flag is saved, the service is started, the home
 * screen is shown and this activity finishes.
 */
package findapp.locateph.myappalert.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import findapp.locateph.myappalert.FindConst;
import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;
import findapp.locateph.myappalert.utils.FindSettingsCompat;

import java.util.ArrayList;
import java.util.List;

public class FindFlashOnClapActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; an
     * answer with any other code falls through the switch there and is ignored.
     */
    private static final int REQUEST_ACCESS_PERMISSION = 101;
    Switch serviceSwitch;
    Activity activity;
    private LinearLayout adView;
    ImageView settingsButton, moreAppView, blastView;
    private LinearLayout mainLayout;
    /**
     * Set true only when a switch-on tap has sent the user to the overlay settings screen;
     * onResume reads it to continue that flow and then resets it to false.
     */
    private boolean awaitingOverlayPermission = false;
    Boolean blastActive = true;
    InterstitialAd mInterstitialAd;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;

    /**
     * Shared between checkAndRequestPermissions, which refills it, and the requestPermissions
     * calls and result handler, which read it; it must be refreshed before each request so it
     * matches what is actually missing.
     */
    List<String> listPermissionsNeeded = new ArrayList<>();


    /**
     * Clears and rebuilds the list on every call, so repeated calls never pile up duplicates.
     * Returns true only when nothing is missing, and does not itself ask the user. Example: if
     * only CAMERA and RECORD_AUDIO are denied, the list becomes [CAMERA, RECORD_AUDIO] and the
     * result is false.
     */
    private boolean checkAndRequestPermissions() {
        listPermissionsNeeded.clear();
        int wakeLock = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK);
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audio = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        int recordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int readPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int vibrate = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);

         if (wakeLock != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
        }

         if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (read != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (write != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (audio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (readPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (vibrate != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.VIBRATE);
        }
        Log.e("TAG", "listPermissionsNeeded===>" + listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Must run after setContentView and before initViews, which dereferences mainLayout,
     * serviceSwitch and settingsButton.
     */
    private void findViews() {
        mainLayout = findViewById(R.id.ll_main);
        serviceSwitch = findViewById(R.id.switch_find_service);
        settingsButton = findViewById(R.id.btn_settings);
    }

    /**
     * Brings the switch and the service in line with the saved flag before any listener is
     * attached. Because the change listener is only set at the end, the setChecked calls here do
     * not start the permission flow. Needs the activity field to be set first.
     */
    private void initViews() {
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutRemoveListener(this));

        FindShare.setClapDefaultSharedPrefs(getApplicationContext());

        Log.e("IS_CLAP_SERVICE_START", " --> " + FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START));

        if (FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START)) {
            serviceSwitch.setChecked(true);
            // From API 26 a service started from here must go through startForegroundService,
            // which obliges the service to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(new Intent(activity, FindFlashService.class));
            } else {
                startService(new Intent(activity, FindFlashService.class));
            }
        } else  {
            serviceSwitch.setChecked(false);
            stopService(new Intent(activity, FindFlashService.class));
        }


        settingsButton.setOnClickListener(new SettingsButtonListener(this));
        serviceSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
    }

    /**
     * Removes itself on the first layout pass and does nothing else. The version check picks
     * removeOnGlobalLayoutListener on API 16 and later, and the older removeGlobalOnLayoutListener
     * below that.
     */
    class LayoutRemoveListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final FindFlashOnClapActivity clapActivity;

        LayoutRemoveListener(FindFlashOnClapActivity clapActivity) {
            this.clapActivity = clapActivity;
        }

        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            }
            mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    class SettingsButtonListener implements View.OnClickListener {
        final FindFlashOnClapActivity clapActivity;

        SettingsButtonListener(FindFlashOnClapActivity clapActivity) {
            this.clapActivity = clapActivity;
        }

        /**
         * Ad loading is asynchronous, so the listener set after loadAd still receives onAdLoaded.
         * showInterstitial then runs, by which time FindSettingsActivity has already been started.
         */
        public void onClick(View v) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    showInterstitial();
                }
            });

            clapActivity.blastView.setVisibility(View.GONE);
            clapActivity.moreAppView.setVisibility(View.GONE);
            blastActive = true;
            startActivity(new Intent(clapActivity.activity, FindSettingsActivity.class));
            // Slide-in animation, mirrored by left_in/right_out in onBackPressed.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }


    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        final FindFlashOnClapActivity clapActivity;

        CheckedChangeListener(FindFlashOnClapActivity clapActivity) {
            this.clapActivity = clapActivity;
        }

        /**
         * Clears awaitingOverlayPermission first, so a value left over from an earlier tap cannot
         * trigger onResume. When switched on, it checks the overlay permission, then the runtime
         * permissions, and only after both does it save the flag and start the service. When
         * switched off, it saves false and stops the service.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            clapActivity.awaitingOverlayPermission = false;
            if (isChecked) {
                Log.e("isChecked", "inner --> " + isChecked);

                // Without the overlay permission, the switch stays on and the user is sent to
                // settings. The flag set here is what lets onResume continue once the user comes
                // back.
                if (!FindSettingsCompat.canDrawOverlays(clapActivity.activity)) {
                   clapActivity.awaitingOverlayPermission = true;
                    FindSettingsCompat.manageDrawOverlays(clapActivity.activity);
                    return;
                }

                 // This call also refills listPermissionsNeeded, which the else branch passes to
                 // requestPermissions, so it has to come before that request.
                 if (checkAndRequestPermissions()) {
                     Log.e("isChecked", "permission --> " + isChecked);
                    FindSharedPrefs.savePref(clapActivity.getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START, true);
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        clapActivity.activity.startForegroundService(new Intent(clapActivity.activity, FindFlashService.class));
                    } else {

                        clapActivity.startService(new Intent(clapActivity.activity, FindFlashService.class));
                    }

                    clapActivity.blastView.setVisibility(View.GONE);
                    clapActivity.moreAppView.setVisibility(View.GONE);

                    // Sends the user to the home screen and closes this screen while the service
                    // keeps running.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                     clapActivity.finish();

                } else {
                    ActivityCompat.requestPermissions(clapActivity.activity, clapActivity.
                            listPermissionsNeeded.toArray(new String[clapActivity.listPermissionsNeeded.size()]), REQUEST_ACCESS_PERMISSION);
                }


                return;
            }
            // Only reached when the switch is turned off, because the checked branch always
            // returns.
            FindSharedPrefs.savePref(clapActivity.getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START, false);
            clapActivity.stopService(new Intent(clapActivity.activity, FindFlashService.class));
        }
    }
    /**
     * Starts an interstitial ad load in the same way as the settings button. It shows blastView
     * and starts its background animation, and the same handler then sets blastView and
     * moreAppView back to GONE. The cast requires the view's background to be an
     * AnimationDrawable, or it throws ClassCastException.
     */
    class BlastClickListener implements View.OnClickListener {
        final FindFlashOnClapActivity clapActivity;

        BlastClickListener(FindFlashOnClapActivity clapActivity) {
            this.clapActivity = clapActivity;
        }

        public void onClick(View view) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    showInterstitial();
                }
            });
            blastActive = false;
            clapActivity.moreAppView.setVisibility(View.GONE);
            clapActivity.blastView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) clapActivity.blastView.getBackground()).start();
            Log.e("else", "else");
            clapActivity.blastView.setVisibility(View.GONE);
            clapActivity.moreAppView.setVisibility(View.GONE);
        }
    }
    /**
     * If any lookup here throws, the stack trace is printed and the remaining assignments are
     * skipped. moreAppView and blastView are assigned only here, and the switch, back and
     * permission handlers dereference them.
     */
    private void setActionBar() {
        try {
            findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FindFlashOnClapActivity.this.onBackPressed();
                }
            });
            moreAppView = findViewById(R.id.iv_more_app);
            blastView = findViewById(R.id.iv_blast);
            moreAppView.setVisibility(View.GONE);
            moreAppView.setOnClickListener(new BlastClickListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coming from a notification (the fromNoti extra) sets the static FindShare.IsFromNotification
     * flag. Either way the activity finishes with the reverse slide animation.
     */
    public void onBackPressed() {
        if (getIntent().hasExtra("fromNoti")) {
            FindShare.IsFromNotification = true;
            blastView.setVisibility(View.GONE);
            moreAppView.setVisibility(View.GONE);
            blastActive = true;
        }
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The activity field is set before initViews because initViews builds its service Intents from
     * it. The interstitial is created after the listeners are attached, but they only use it on a
     * click, so it exists by then.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_clap_on_flash);
        Log.e("FindFlashOnClapActivity", "onCreate");

         activity = this;

        awaitingOverlayPermission = false;

        setActionBar();
        findViews();
        initViews();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));


        if (FindConst.isShow) {
            showFBNativeAd();
        }
    }

    /**
     * Of the callbacks, only onAdLoaded acts. It drops any callback whose ad is not the current
     * nativeAd, so a stale load cannot inflate the layout.
     */
    private void showFBNativeAd() {


        nativeAd = new NativeAd(this, getString(R.string.fb_native));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignore callbacks for an ad other than the current one
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Clears any earlier registration, then inflates native_ad_unit with attachToRoot false and
     * adds it explicitly. Each call therefore appends another ad view to the container. AdChoices
     * goes at index 0, and only the title and call-to-action are registered as clickable.
     */
    private void inflateAd(NativeAd nativeAd) {

        nativeAd.unregisterView();

         nativeAdContainer = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(FindFlashOnClapActivity.this);

         adView = (LinearLayout) inflater.inflate(R.layout.native_ad_unit, nativeAdContainer, false);
        nativeAdContainer.addView(adView);


        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(FindFlashOnClapActivity.this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Title and call-to-action are the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

    }

    /**
     * Handles the answer to a runtime permission request. The first denied entry ends the loop
     * through one of the early returns. If every entry was granted, the count check still has to
     * pass before the service is started.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_ACCESS_PERMISSION:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        // A denial starts the service only when the phone now holds every needed
                        // permission, as when the answer is for an earlier request.
                        if (checkAndRequestPermissions()) {
                            FindSharedPrefs.savePref(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START, true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(new Intent(activity, FindFlashService.class));
                            } else {
                                startService(new Intent(activity, FindFlashService.class));
                            }

                            blastView.setVisibility(View.GONE);
                            moreAppView.setVisibility(View.GONE);

                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // setChecked(false) runs CheckedChangeListener with false, which saves the
                        // flag as false and stops the service.
                        serviceSwitch.setChecked(false);

                        Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Treats a result shorter than the request as a refusal. Example: three
                // permissions were asked for but the dialog was interrupted, so grantResults is
                // empty; the loop does nothing, 0 != 3, and the switch is turned off.
                if (grantResults.length != listPermissionsNeeded.size()) {

                    serviceSwitch.setChecked(false);

                    Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
                    return;
                }

                FindSharedPrefs.savePref(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START, true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(new Intent(activity, FindFlashService.class));
                } else {
                    activity.startForegroundService(new Intent(activity, FindFlashService.class));
                }

                blastView.setVisibility(View.GONE);
                moreAppView.setVisibility(View.GONE);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }

    }

    /**
     * Does nothing if the ad has not finished loading.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Two paths. After a trip to the overlay settings screen, it either turns the switch back off
     * or continues to the runtime permission step. Otherwise it re-syncs the switch with the saved
     * flag. setChecked only calls the listener when the state actually changes.
     */
    protected void onResume() {
        super.onResume();
        Log.e("FindFlashOnClapActivity", "onResume awaitingOverlayPermission --> " + awaitingOverlayPermission);

        Log.e("IS_CLAP_SERVICE_START", " --> " + FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START));


        if (awaitingOverlayPermission) {

            if(!FindSettingsCompat.canDrawOverlays(activity)) {
                // Turning the switch off here also runs the listener, which saves the flag as
                // false and stops the service.
                serviceSwitch.setChecked(false);

                Toast.makeText(getApplicationContext(), "You must need to allow this permission to use this feature", Toast.LENGTH_SHORT).show();

            }else{
                if (checkAndRequestPermissions()) {
                    // The switch is still on from the tap that asked for the overlay, so
                    // setChecked(true) would not run the listener; it is run here.
                    new CheckedChangeListener(this).onCheckedChanged(serviceSwitch, true);
                } else {
                    // The answer arrives in onRequestPermissionsResult, which finishes starting
                    // the service or turns the switch off.
                    ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ACCESS_PERMISSION);
                }
            }
        } else {

            // If the flag is set, the service is started again each time the screen resumes.
            if (FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START)) {
                serviceSwitch.setChecked(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(new Intent(activity, FindFlashService.class));
                } else {
                    startService(new Intent(activity, FindFlashService.class));
                }
            } else {
                serviceSwitch.setChecked(false);
            }
        }

        // Reset after both paths, so later resumes take the sync path unless a new switch-on tap
        // sets the flag again.
        awaitingOverlayPermission = false;
    }

}
