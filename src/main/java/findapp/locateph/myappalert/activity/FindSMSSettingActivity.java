/*
 * Shows and edits the settings for spoken SMS alerts: the repeat count, the text spoken before and
 * after the sender, and whether the name and the message content are announced. Saved values are
 * read from FindTinyDB in onCreate and shown in the views. Each switch writes its change back at
 * once. A preview builds a sample sentence from the current texts and speaks it through a new
 * TextToSpeech engine once that engine reports it is ready. An optional icon opens an interstitial
 * ad from the application object, and ad listeners hide or show that icon as ads load, fail or
 * close.
 */
package findapp.locateph.myappalert.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import findapp.locateph.myappalert.FindPhoneApplication;
import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.custom.FindTinyDB;
import findapp.locateph.myappalert.dialog.FindRepeatDialog;
import findapp.locateph.myappalert.dialog.FindTextDialog;

public class FindSMSSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The texts and the three TextViews are static, so code can reach them without an instance of
     * this activity; they point at the views of whichever instance last ran initViews.
     */
    public static String text_before_sms;
    public static String text_after_sms;
    public static TextView tv_before_sms;
    public static TextView tv_after_sms;
    public static TextView tv_rpt_time_sms;
    ImageButton backButton;
    TextToSpeech textToSpeech;
    /**
     * Speech rate and pitch are applied to each engine in SpeechInitListener.onInit; 1.0 is the
     * engine's normal rate, while 1.5 raises the pitch above normal.
     */
    float speechRate = 1.0f;
    FrameLayout repeatFrame;
    FrameLayout beforeTextFrame;
    FrameLayout textAfterFrame;
    SwitchCompat speakNameSwitch;
    SwitchCompat speakContentSwitch;
    ImageView moreAppImage;
    /**
     * Set to false while an ad is being requested or has loaded, and back to true when an ad
     * closes.
     */
    Boolean adAvailable = true;
    ImageView blastImage;
    boolean nameAnnounceEnabled = false;
    boolean contentAnnounceEnabled = false;
    /**
     * Set only in SpeechInitListener.onInit from the engine's init status; elsewhere it is only
     * logged.
     */
    boolean canSpeak = false;
    TextView nameAnnounceText;
    TextView contentAnnounceText;
    private TextView toolbartxt;
    private ImageView iv_call_preview;
    FindTinyDB tinyDb;
    int textSize = 13;
    float speechPitch = 1.5f;
    private AdView adView;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_smssetting);
        activity = FindSMSSettingActivity.this;
        tinyDb = new FindTinyDB(activity);
        // Only a positive stored count replaces the shared value, so a stored 0 leaves
        // FindShare.lastRepeat_no_sms as it was, and initViews shows 0 as "Repeat continuously".
        if (tinyDb.getInt("last_repeat_sms") > 0) {
            FindShare.lastRepeat_no_sms = tinyDb.getInt("last_repeat_sms");
        }
        setToolBar();
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopSound();
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


    /**
     * Must run after setContentView, since every view is looked up here. The stored texts and
     * flags need tinyDb, which onCreate creates first.
     */
    private void initViews() {
        repeatFrame = findViewById(R.id.frame_sms_repeat);
        beforeTextFrame = findViewById(R.id.frame_sms_text_before);
        textAfterFrame = findViewById(R.id.frame_sms_text_after);
        iv_call_preview = findViewById(R.id.iv_call_preview);
        nameAnnounceText = findViewById(R.id.tv_sms_name_anc);
        contentAnnounceText = findViewById(R.id.tv_sms_content_anc);
        tv_rpt_time_sms = findViewById(R.id.tv_rpt_time_sms);
        tv_before_sms = findViewById(R.id.tv_before_sms);
        tv_after_sms = findViewById(R.id.tv_after_sms);
        speakNameSwitch = findViewById(R.id.switch_speak_name);
        speakContentSwitch = findViewById(R.id.switch_speak_content);
        repeatFrame.setOnClickListener(this);
        beforeTextFrame.setOnClickListener(this);
        textAfterFrame.setOnClickListener(this);
        iv_call_preview.setOnClickListener(this);
        nameAnnounceEnabled = tinyDb.getBoolean("sms_announce");
        contentAnnounceEnabled = tinyDb.getBoolean("sms_content_announce");
        // An empty stored string means nothing was saved, so the text already in the layout
        // becomes the default. Note that the two texts use the differently shaped keys
        // "text_sms_before" and "text_after_sms".
        if (tinyDb.getString("text_sms_before").equals("")) {
            text_before_sms = tv_before_sms.getText().toString();
        } else {
            text_before_sms = tinyDb.getString("text_sms_before");
        }
        if (tinyDb.getString("text_after_sms").equals("")) {
            text_after_sms = tv_after_sms.getText().toString();
        } else {
            text_after_sms = tinyDb.getString("text_after_sms");
        }
        Log.e("TAG", " init...Last repeat--->" + FindShare.lastRepeat_no);
        if (FindShare.lastRepeat_no_sms == 0) {
            tv_rpt_time_sms.setText("Repeat continuously");
        } else {
            // For example, a count of 3 shows "Repeat 3 times".
            tv_rpt_time_sms.setText("Repeat " + FindShare.lastRepeat_no_sms + " times");
        }
        tv_before_sms.setText("" + text_before_sms);
        tv_after_sms.setText("" + text_after_sms);
        if (nameAnnounceEnabled) {
            nameAnnounceText.setText("" + getText(R.string.msg_announce_sms_name_anc));
        } else {
            nameAnnounceText.setText("" + getText(R.string.msg_announce_sms_name_not_anc));
        }
        if (contentAnnounceEnabled) {
            contentAnnounceText.setText("" + getText(R.string.msg_announce_sms_content_anc));
        } else {
            contentAnnounceText.setText("" + getText(R.string.msg_announce_sms_content_not_anc));
        }
        // The switches are set before their listeners are attached, so loading the saved state
        // does not write it back to tinyDb.
        speakNameSwitch.setChecked(nameAnnounceEnabled);
        speakContentSwitch.setChecked(contentAnnounceEnabled);
        speakNameSwitch.setOnCheckedChangeListener(new NameAnnounceSwitchListener(FindSMSSettingActivity.this));
        speakContentSwitch.setOnCheckedChangeListener(new ContentAnnounceSwitchListener(FindSMSSettingActivity.this));
        moreAppImage = findViewById(R.id.iv_more_app);
        blastImage = findViewById(R.id.iv_blast);
        // The more-apps icon starts hidden. It is shown only once an interstitial is loaded, from
        // loadInterstialAd or InterstitialAdListener2.onAdLoaded.
        moreAppImage.setVisibility(View.GONE);
        moreAppImage.setOnClickListener(new PreviewClickListener(FindSMSSettingActivity.this));
    }


    private void setToolBar() {

        backButton = findViewById(R.id.ibtn_back);
        toolbartxt = findViewById(R.id.toolbartxt);
        toolbartxt.setText("SMS Setting");
        backButton.setOnClickListener(new BackClickListener(FindSMSSettingActivity.this));
    }

    /**
     * If the shared interstitial is already loaded, the icon is shown at once. Otherwise the old
     * ad object and request are dropped and LoadAds is called. The listener is attached only after
     * that call, because the field was set to null just before and is expected to hold the new ad
     * afterwards.
     */
    private void loadInterstialAd() {
        if (FindPhoneApplication.getInstance().mInterstitialAd.isLoaded()) {
            Log.e("if", "if");
            moreAppImage.setVisibility(View.VISIBLE);
        } else {
            FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(null);
            FindPhoneApplication.getInstance().mInterstitialAd = null;
            FindPhoneApplication.getInstance().adRequest = null;
            FindPhoneApplication.getInstance().LoadAds();
            FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(new InterstitialAdListener2(FindSMSSettingActivity.this));
        }
    }


    @Override
    public void onClick(View view) {
        // Each text dialog gets the current text and a title string. Saving the edited text is
        // left to the dialog.
        switch (view.getId()) {
            case R.id.iv_call_preview:
                Log.e("TAG", "can--->" + canSpeak);
                displayPreview();
                break;
            case R.id.frame_sms_repeat:
                FindRepeatDialog dialog = new FindRepeatDialog(activity, "SMS");
                dialog.show();
                break;
            case R.id.frame_sms_text_before:
                FindTextDialog textDialog = new FindTextDialog(activity, text_before_sms + "", getText(R.string.txt_sms_before) + "");
                textDialog.show();
                break;
            case R.id.frame_sms_text_after:
                FindTextDialog textAfterDialog = new FindTextDialog(activity, text_after_sms + "", getText(R.string.txt_sms_after) + "");
                textAfterDialog.show();
                break;
            default:
                break;
        }
    }

    // Builds the preview text and speaks it on a new engine, at speechRate and speechPitch.
    private void displayPreview() {
        // With content announcing on and example texts "New message from" and "." the result is
        // "New message from your friend " + and_message_is + " hello friend .". With content
        // announcing off, the message part is left out.
        String content = "";
        if (speakContentSwitch.isChecked()) {
            content = text_before_sms + " your friend " + getText(R.string.and_message_is) + " hello friend " + text_after_sms;
        } else {
            content = text_before_sms + " your friend " + text_after_sms;
        }
        // Any earlier engine is shut down first, so that only one engine is alive. Speaking
        // happens later, in SpeechInitListener.onInit, not in this method.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(activity, new SpeechInitListener(FindSMSSettingActivity.this, content));
    }

    /**
     * Carries the preview sentence to the moment the engine finishes starting. It reads the engine
     * from the activity's textToSpeech field, which holds the engine created in displayPreview.
     */
    class SpeechInitListener implements TextToSpeech.OnInitListener {
        final FindSMSSettingActivity ownerActivity;
        final String content;

        SpeechInitListener(FindSMSSettingActivity ownerActivity, String content) {
            this.ownerActivity = ownerActivity;
            this.content = content;
        }

        @Override
        public void onInit(int status) {
            ownerActivity.canSpeak = status == TextToSpeech.SUCCESS;
            if (ownerActivity.canSpeak) {
                ownerActivity.textToSpeech.setSpeechRate(ownerActivity.speechRate);
                ownerActivity.textToSpeech.setPitch(ownerActivity.speechPitch);
                // QUEUE_FLUSH drops anything still queued, so the preview starts at once.
                ownerActivity.textToSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Handles a tap on the more-apps icon. The icon is swapped for the blast image while an
     * interstitial is requested through the application object.
     */
    class PreviewClickListener implements View.OnClickListener {
        final FindSMSSettingActivity ownerActivity;

        PreviewClickListener(FindSMSSettingActivity ownerActivity) {
            this.ownerActivity = ownerActivity;
        }

        @Override
        public void onClick(View v) {
            ownerActivity.adAvailable = false;
            ownerActivity.moreAppImage.setVisibility(View.GONE);
            ownerActivity.blastImage.setVisibility(View.VISIBLE);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) ownerActivity.blastImage.getBackground();
            frameAnimation.start();

            // The ad listener is attached only when the request call returns true. Otherwise both
            // images are hidden at once.
            if (FindPhoneApplication.getInstance().requestNewInterstitial()) {
                FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(new PreviewAdListener(this));
            } else {
                Log.e("else", "else");
                ownerActivity.blastImage.setVisibility(View.GONE);
                ownerActivity.moreAppImage.setVisibility(View.GONE);
            }
        }

        class PreviewAdListener extends AdListener {

            final PreviewClickListener previewClickListener;

            PreviewAdListener(PreviewClickListener previewClickListener) {
                this.previewClickListener = previewClickListener;
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.e("ad cloced", "ad closed");
                previewClickListener.ownerActivity.blastImage.setVisibility(View.GONE);
                previewClickListener.ownerActivity.moreAppImage.setVisibility(View.GONE);

                previewClickListener.ownerActivity.adAvailable = true;
                previewClickListener.ownerActivity.loadInterstialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e("fail", "fail");
                previewClickListener.ownerActivity.blastImage.setVisibility(View.GONE);
                previewClickListener.ownerActivity.moreAppImage.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("loaded", "loaded");
                // An ad that has loaded is not available for another tap, so the blast animation
                // and icon are hidden until the ad closes.
                previewClickListener.ownerActivity.adAvailable = false;
                previewClickListener.ownerActivity.blastImage.setVisibility(View.GONE);
                previewClickListener.ownerActivity.moreAppImage.setVisibility(View.GONE);
            }
        }
    }

    class BackClickListener implements View.OnClickListener {
        final FindSMSSettingActivity ownerActivity;

        BackClickListener(FindSMSSettingActivity ownerActivity) {
            this.ownerActivity = ownerActivity;
        }

        @Override
        public void onClick(View v) {
            // onBackPressed already stops speech, finishes and sets this same transition. The
            // second call repeats the same animation pair.
            ownerActivity.onBackPressed();
            ownerActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    class NameAnnounceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        final FindSMSSettingActivity ownerActivity;

        NameAnnounceSwitchListener(FindSMSSettingActivity ownerActivity) {
            this.ownerActivity = ownerActivity;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The choice is saved on every toggle and the description text is updated to match, so
            // no separate save step is needed.
            ownerActivity.tinyDb.putBoolean("sms_announce", b);
            if (b) {
                ownerActivity.nameAnnounceText.setText("" + getText(R.string.msg_announce_sms_name_anc));
            } else {
                ownerActivity.nameAnnounceText.setText("" + getText(R.string.msg_announce_sms_name_not_anc));
            }
        }
    }

    class ContentAnnounceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        final FindSMSSettingActivity ownerActivity;

        ContentAnnounceSwitchListener(FindSMSSettingActivity ownerActivity) {
            this.ownerActivity = ownerActivity;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ownerActivity.tinyDb.putBoolean("sms_content_announce", b);
            if (b) {
                ownerActivity.contentAnnounceText.setText("" + getText(R.string.msg_announce_sms_content_anc));
            } else {
                ownerActivity.contentAnnounceText.setText("" + getText(R.string.msg_announce_sms_content_not_anc));
            }
        }
    }

    /**
     * Attached by loadInterstialAd to the freshly created ad. On each failure it hides the icon
     * and calls loadInterstialAd again, which, since no ad is loaded, requests yet another. This
     * repeats with no retry limit.
     */
    class InterstitialAdListener2 extends AdListener {
        final FindSMSSettingActivity outerActivity;

        InterstitialAdListener2(FindSMSSettingActivity outerActivity) {
            this.outerActivity = outerActivity;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            Log.e("fail", "fail");
            outerActivity.moreAppImage.setVisibility(View.GONE);
            outerActivity.loadInterstialAd();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.e("load", "load");
            outerActivity.moreAppImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSound();
    }

    @Override
    protected void onPause() {
        // Speech is stopped before the activity leaves the foreground, so the preview does not
        // keep playing behind other screens.
        stopSound();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void stopSound() {
        try {
            // The engine is stopped and shut down only while it is speaking. An idle engine is
            // left as it is until the next preview replaces it. Any exception from the engine is
            // caught and only printed.
            if (textToSpeech != null && textToSpeech.isSpeaking()) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
