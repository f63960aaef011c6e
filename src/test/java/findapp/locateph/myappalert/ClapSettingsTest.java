/*
 * Opens FindSettingsActivity under Robolectric and checks five things. It loads saved clap values
 * into its bars, texts and switch, saves edits, asks before leaving with unsaved edits, previews
 * the flash, and schedules the receiver that posts or removes the clap notification.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import findapp.locateph.myappalert.activity.FindFlashOnClapActivity;
import findapp.locateph.myappalert.activity.FindSettingsActivity;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;

/** Clap settings, the flash preview and the clap notification. */
public class ClapSettingsTest extends PhoneTest {

    private static SeekBar bar(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void storedValuesShowAndSaveStoresTheChangesAndRestartsTheService() {
        // The values show the mapping: on delay 300 appears as bar step 3, and off delay 50 as
        // step 0 with its text still "50".
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_FREQUENCY, 6);
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_FLASH_ON_DELAY, 300);
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_FLASH_OFF_DELAY, 50);
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_FLASH, true);
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_SERVICE_START, true);
        Activity screen = start(FindSettingsActivity.class);
        assertEquals("6", text(screen, R.id.tv_frequency));
        assertEquals(3, bar(screen, R.id.sb_flash_on_time).getProgress());
        assertEquals("300", text(screen, R.id.txt_flash_on_time));
        assertEquals(0, bar(screen, R.id.sb_flash_off_time).getProgress());
        assertEquals("50", text(screen, R.id.txt_flash_off_time));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_flash)).isChecked());

        // setProgress fires the change listener, so the texts update before saving: on-time step 5
        // shows "500".
        bar(screen, R.id.sb_frequency).setProgress(8);
        bar(screen, R.id.sb_flash_on_time).setProgress(5);
        bar(screen, R.id.sb_flash_off_time).setProgress(2);
        ((SwitchCompat) screen.findViewById(R.id.switch_flash)).setChecked(false);
        assertEquals("8", text(screen, R.id.tv_frequency));
        assertEquals("500", text(screen, R.id.txt_flash_on_time));
        click(screen, R.id.iv_save);
        assertEquals(8, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_FREQUENCY));
        assertEquals(500, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_FLASH_ON_DELAY));
        // Off step 2 is stored as 200, so both delays scale by 100 per step; that also explains 50
        // showing as step 0.
        assertEquals(200, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_FLASH_OFF_DELAY));
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_FLASH));
        assertEquals(screen.getString(R.string.save_changes), ShadowToast.getTextOfLatestToast());
        // Saving while the service flag is on both stops and starts FindFlashService.
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After a save, back finishes at once with no prompt.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithUnsavedChangesAsksYesSavesNoDiscards() {
        Activity screen = start(FindSettingsActivity.class);
        bar(screen, R.id.sb_flash_on_time).setProgress(4);
        screen.onBackPressed();
        // An unsaved change makes back show a dialog instead of finishing.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(screen.isFinishing());
        ask.findViewById(R.id.btn_no).performClick();
        assertTrue(screen.isFinishing());
        // No discards the edit, so the on delay stays at its default of 100.
        assertEquals(100, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_FLASH_ON_DELAY));

        screen = start(FindSettingsActivity.class);
        bar(screen, R.id.sb_flash_on_time).setProgress(4);
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.isFinishing());
        // Yes stores step 4 as 400 before finishing.
        assertEquals(400, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_FLASH_ON_DELAY));
    }

    @Test
    public void flashPreviewBlinksThreeTimes() throws Exception {
        Activity screen = start(FindSettingsActivity.class);
        click(screen, R.id.iv_flash_preview);
        // The preview blinks on another thread; three on/off pairs give six torch records.
        waitFor(() -> torch.size() == 6);
        assertEquals(java.util.Arrays.asList(true, false, true, false, true, false), torch);
    }

    @Test
    public void notifySwitchSchedulesTheReceiverThatPostsOrRemovesTheNotification() throws Exception {
        Activity screen = start(FindSettingsActivity.class);
        SwitchCompat notify = screen.findViewById(R.id.switch_notify);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        notify.setChecked(true);
        assertTrue(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_NOTIFY));
        // Fires the scheduled alarm's PendingIntent by hand to run the receiver, then idles so it
        // can post.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        // Notification id 1 is ongoing, and tapping it opens FindFlashOnClapActivity with a
        // fromNoti extra.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals(app.getString(R.string.content_notification), shadowOf(posted).getContentText());
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(FindFlashOnClapActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("fromNoti"));

        notify.setChecked(false);
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_NOTIFY));
        // Turning the switch off also schedules an alarm, and its receiver removes notification 1.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
