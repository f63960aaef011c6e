/*
 * Drives FindSMSSettingActivity the way a user would: flipping its two switches, choosing a repeat
 * count in a list dialog, editing the before and after texts in a text dialog, and tapping the
 * spoken preview. Each change is checked in the FindTinyDB keys and the labels on screen. A second
 * screen started afterwards shows that the saved values are read back. The preview runs through
 * Robolectric's speech-engine shadow.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import findapp.locateph.myappalert.activity.FindSMSSettingActivity;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.custom.FindTinyDB;

/** SMS announce settings: switches, repeat count, texts and the spoken preview. */
public class SmsSettingTest extends PhoneTest {
    /**
     * Reads the same storage the screen writes, under the keys the assertions name.
     */
    private FindTinyDB tinyDB;

    @Before
    public void freshProcess() {
        // The field is static and would otherwise keep the last test's value.
        FindShare.lastRepeat_no_sms = 1;
        tinyDB = new FindTinyDB(app);
    }

    @Test
    public void switchesSaveAtOnceAndShowAsSaved() {
        Activity screen = start(FindSMSSettingActivity.class);
        assertEquals(screen.getString(R.string.msg_announce_sms_name_not_anc), text(screen, R.id.tv_sms_name_anc));
        ((SwitchCompat) screen.findViewById(R.id.switch_speak_name)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.switch_speak_content)).setChecked(true);
        // Flipping a switch saves at once; no save button is involved.
        assertTrue(tinyDB.getBoolean("sms_announce"));
        assertTrue(tinyDB.getBoolean("sms_content_announce"));
        assertEquals(screen.getString(R.string.msg_announce_sms_name_anc), text(screen, R.id.tv_sms_name_anc));
        assertEquals(screen.getString(R.string.msg_announce_sms_content_anc), text(screen, R.id.tv_sms_content_anc));

        // A new instance that reads only what was saved, so it proves the values persisted.
        Activity reopened = start(FindSMSSettingActivity.class);
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.switch_speak_name)).isChecked());
        assertEquals(screen.getString(R.string.msg_announce_sms_content_anc), text(reopened, R.id.tv_sms_content_anc));
    }

    private static Dialog openRepeat(Activity screen) {
        click(screen, R.id.frame_sms_repeat);
        // The dialog appears only after the posted work runs; getLatestDialog then returns the one
        // just shown.
        idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void pickRow(Dialog dialog, int position) {
        RecyclerView rows = dialog.findViewById(R.id.rcy_repeat);
        // The click goes to the row's lout_repeat view, not to the row itself.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lout_repeat).performClick();
    }

    @Test
    public void repeatCountIsSavedAndShownCancelKeepsIt() {
        // A stored count of 0 shows as "Repeat continuously".
        FindShare.lastRepeat_no_sms = 0;
        Activity screen = start(FindSMSSettingActivity.class);
        assertEquals("Repeat continuously", text(screen, R.id.tv_rpt_time_sms));

        Dialog dialog = openRepeat(screen);
        // Row 3 saves 3 and shows "Repeat 3 times", so a row's position is the repeat count it
        // stands for.
        pickRow(dialog, 3);
        dialog.findViewById(R.id.btn_save).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, tinyDB.getInt("last_repeat_sms"));
        assertEquals("Repeat 3 times", text(screen, R.id.tv_rpt_time_sms));

        dialog = openRepeat(screen);
        pickRow(dialog, 5);
        // Row 5 is picked, but Cancel closes the dialog without saving, so 3 remains in storage
        // and on screen.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, tinyDB.getInt("last_repeat_sms"));
        assertEquals("Repeat 3 times", text(screen, R.id.tv_rpt_time_sms));
    }

    @Test
    public void beforeAndAfterTextsAreSavedAndAnEmptyTextIsRefused() {
        Activity screen = start(FindSMSSettingActivity.class);
        // Each pair holds the frame to tap and the label that shows the saved text; keys and
        // defaults use the same order.
        int[][] frames = {{R.id.frame_sms_text_before, R.id.tv_before_sms}, {R.id.frame_sms_text_after, R.id.tv_after_sms}};
        String[] keys = {"text_sms_before", "text_after_sms"};
        String[] defaults = {screen.getString(R.string.sms_from), screen.getString(R.string.thank_you)};
        for (int i = 0; i < 2; i++) {
            click(screen, frames[i][0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText input = dialog.findViewById(R.id.edt_txt);
            assertEquals(defaults[i], input.getText().toString());
            input.setText("");
            // Saving an empty text sets an error on the input, keeps the dialog open and writes
            // nothing to the key.
            dialog.findViewById(R.id.btn_save_txt).performClick();
            assertEquals(screen.getString(R.string.error_text), input.getError().toString());
            assertTrue(dialog.isShowing());
            assertEquals("", tinyDB.getString(keys[i]));

            input.setText("Text " + i);
            dialog.findViewById(R.id.btn_save_txt).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("Text " + i, tinyDB.getString(keys[i]));
            assertEquals("Text " + i, text(screen, frames[i][1]));
        }
        Activity reopened = start(FindSMSSettingActivity.class);
        // Only the before text is checked on the reopened screen.
        assertEquals("Text 0", text(reopened, R.id.tv_before_sms));
    }

    /** Taps the preview and plays the speech engine coming up; returns what it was asked to say. */
    private static String preview(Activity screen) {
        click(screen, R.id.iv_call_preview);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not initialize itself, so the test calls onInit with SUCCESS; the
        // screen speaks from that callback.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine.getLastSpokenText();
    }

    @Test
    public void previewSpeaksTheAnnouncement() {
        Activity screen = start(FindSMSSettingActivity.class);
        // With content off, the default before text, the sample sender and the default after text
        // are spoken. Turning content on adds the sample message.
        assertEquals("SMS from your friend Thank you", preview(screen));
        ((SwitchCompat) screen.findViewById(R.id.switch_speak_content)).setChecked(true);
        assertEquals("SMS from your friend and the message is hello friend Thank you", preview(screen));
    }
}
