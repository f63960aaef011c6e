/*
 * Drives FindFlashService and FindClapAlertActivity under Robolectric with a fake microphone whose
 * every sample equals the level field, so raising level for one 1.8 s poll counts as a clap. The
 * tests follow the countdown toasts as claps accumulate. On the third clap they check the overlay
 * alert, the looping tone, vibration and torch blinks, and then how each is torn down. They also
 * cover pausing during a call, a missing saved tone and claps spread too far apart.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import findapp.locateph.myappalert.activity.FindClapAlertActivity;
import findapp.locateph.myappalert.activity.FindFlashOnClapActivity;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;

/** Clap detection: the microphone's samples are what the test feeds it. */
public class ClapServiceTest extends PhoneTest {
    /**
     * volatile so that writes from the test thread are seen by a reader on another thread.
     */
    private volatile short level = 0;

    @Before
    public void microphone() {
        // Every read fills the whole requested span with level and reports all of it as read. The
        // meter's peak therefore equals the level: 30000 gives about 11.1, above the clap
        // threshold, and 0 gives 0.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
                return sizeInShorts;
            }
        });
    }

    private ServiceController<FindFlashService> buildService() {
        // Marks the clap service as on before it is created and started with start id 1.
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_SERVICE_START, true);
        return Robolectric.buildService(FindFlashService.class).create().startCommand(0, 1);
    }

    private FindFlashService startService() {
        return buildService().get();
    }

    /** One loud poll: the service reads the meter every 1.8 s. */
    private void clap() {
        // Holding 30000 for exactly one 1800 ms poll period lets one poll see a loud level.
        // Resetting to 0 keeps the next poll quiet.
        level = 30000;
        idleFor(1800);
        level = 0;
    }

    private static View alertView(FindFlashService service) {
        // mAlertView is private to the service and is read by reflection. Tests check its parent:
        // null means detached, non-null means it is shown.
        return ReflectionHelpers.getField(service, "mAlertView");
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** The tone loops, the phone vibrates and the torch blinks. */
    private void assertRinging(MediaPlayer player) throws InterruptedException {
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Blinking runs on another thread, so the test waits for at least two torch-on records
        // instead of checking at once.
        waitFor(() -> torchOnCount() >= 2);
        assertTrue(torchOnCount() >= 2);
    }

    private static void assertBlinkingStops() throws InterruptedException {
        FindFlashBlinkRunner runner = FindFlashBlinkRunner.getInstance(RuntimeEnvironment.getApplication());
        // The runner clears isRunning only after its loop ends and the torch is off, so waiting
        // for that confirms the blinker finished.
        waitFor(() -> !runner.isRunning);
        assertFalse(runner.isRunning);
    }

    @Test
    public void threeClapsRingVibrateAndBlinkUntilStopped() throws Exception {
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_FLASH, true);
        FindFlashService service = startService();
        View alert = alertView(service);
        clap();
        assertEquals("Clap 2 more times to Find Phone", ShadowToast.getTextOfLatestToast());
        clap();
        assertEquals("Clap 1 more times to Find Phone", ShadowToast.getTextOfLatestToast());
        assertNull(alert.getParent());
        clap();

        assertNotNull(alert.getParent());
        assertRinging(ReflectionHelpers.getField(service, "mediaPlayer"));

        alert.findViewById(R.id.iv_play).performClick();
        // Lets work posted by the click run before the checks.
        idle();
        assertNull(alert.getParent());
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(FindFlashOnClapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertBlinkingStops();
        assertFalse(torch.get(torch.size() - 1));
    }

    @Test
    public void aCallPausesClapsUntilItEndsAndTheStoppedServiceLeavesCallsAlone() {
        ServiceController<FindFlashService> controller = buildService();
        TelephonyManager telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        clap();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        clap();
        assertEquals("Clap 2 more times to Find Phone", ShadowToast.getTextOfLatestToast());

        controller.destroy();
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertFalse(listeners.iterator().hasNext());
    }

    /** Tone files none of which is the saved choice, and every player made from here on. */
    private List<MediaPlayer> unchosenTonesAndPlayers() throws Exception {
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File file = new File(FindShare.CLAP_TONE_DIR_PATH, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[100]);
            }
        }
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_SELECTED_TONE, 1);
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_SELECTED_TONE_NAME, "gone");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** The ringing player is the only one made and not released. */
    private static void assertOnlyPlayerLeft(List<MediaPlayer> players, MediaPlayer ringing) {
        for (MediaPlayer player : players) {
            // Every player other than the ringing one must have reached END, meaning it was
            // released.
            assertTrue(player == ringing || shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        }
    }

    @Test
    public void aToneMissingFromTheFolderRingsTheFirstBundledToneAndLeaksNoPlayer() throws Exception {
        List<MediaPlayer> players = unchosenTonesAndPlayers();
        FindFlashService service = startService();
        clap();
        clap();
        clap();
        MediaPlayer ringing = ReflectionHelpers.getField(service, "mediaPlayer");
        assertTrue(ringing.isPlaying());
        assertOnlyPlayerLeft(players, ringing);

        players.clear();
        FindClapAlertActivity alarm = Robolectric.buildActivity(FindClapAlertActivity.class).setup().get();
        ringing = ReflectionHelpers.getField(alarm, "mediaPlayer");
        assertTrue(ringing.isPlaying());
        assertOnlyPlayerLeft(players, ringing);
    }

    @Test
    public void quietPollsAndClapsSpreadPast15SecondsRaiseNothing() {
        FindFlashService service = startService();
        View alert = alertView(service);
        idleFor(1800 * 5);
        assertNull(ShadowToast.getTextOfLatestToast());
        clap();
        clap();
        idleFor(15000);
        clap();
        assertNull(alert.getParent());
        assertEquals("Clap 2 more times to Find Phone", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void alarmScreenRingsVibratesAndBlinksUntilTapped() throws Exception {
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_FLASH, true);
        // Opening the alarm screen stops FindFlashService, and the screen then rings, vibrates and
        // blinks.
        FindClapAlertActivity alarm = Robolectric.buildActivity(FindClapAlertActivity.class, new Intent(app, FindClapAlertActivity.class)).setup().get();
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertRinging(ReflectionHelpers.getField(alarm, "mediaPlayer"));

        // The tap releases the player, cancels vibration, finishes the screen and ends the
        // blinking.
        click(alarm, R.id.iv_play);
        assertNull(ReflectionHelpers.getField(alarm, "mediaPlayer"));
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertTrue(alarm.isFinishing());
        assertBlinkingStops();
    }

    @Test
    public void leavingTheAlarmScreenWithBackStopsItAll() throws Exception {
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_FLASH, true);
        ActivityController<FindClapAlertActivity> controller = Robolectric.buildActivity(FindClapAlertActivity.class).setup();
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        assertRinging(player);
        // Back followed by the full lifecycle down to destroy leaves the player in END, the
        // vibration cancelled and the blinker stopped.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertBlinkingStops();
    }
}
