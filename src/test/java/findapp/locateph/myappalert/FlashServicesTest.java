/*
 * Tests the parts the system drives: the boot receiver, the call-flash service
 * FindFlashAlertService, the lock-screen services, the notification accessibility service and the
 * screen on/off receivers. torch and torchOnCount come from PhoneTest and record torch switches as
 * booleans. ring and notificationBlinks clear that record first, so each count covers one event.
 * The call path starts the service, sends a phone-state broadcast, sets the shadowed call state
 * and then waits until FindFlashBlinkRunner reports it is no longer running. Each gate test
 * changes one condition and expects no blinks: the flash feature, the ringer mode with its
 * setting, the battery level, a do-not-disturb window or a malformed app list.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindAlertServiceLock;
import findapp.locateph.myappalert.service.FindFlashAlertService;
import findapp.locateph.myappalert.service.FindLockScreenService;
import findapp.locateph.myappalert.utils.FindFlashBlinkRunner;

/** The parts the system starts: boot, calls, screen on and off, notifications. */
public class FlashServicesTest extends PhoneTest {

    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void bootStartsTheServicesTheSettingsAskFor() {
        // With default preferences, boot must start FindFlashAlertService. Because true is passed
        // as the default, the isScreenOff assertion also fails if the extra is missing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FindFlashAlertService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("isScreenOff", true));

        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_ONLY_WHEN_LOCKED, true);
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_MSG_SERVICE_START, true);
        // The component name is set by reflection so that the accessibility manager reports the
        // notification service as enabled.
        AccessibilityServiceInfo enabled = new AccessibilityServiceInfo();
        ReflectionHelpers.callInstanceMethod(enabled, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(app, NotificationAccessibilityService.class)));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(enabled));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With lock-only and message settings on and the service enabled, boot starts the
        // notification service and then FindAlertServiceLock, in that order.
        assertEquals(NotificationAccessibilityService.class.getName(), nextStartedService());
        assertEquals(FindAlertServiceLock.class.getName(), nextStartedService());
    }

    /** Starts the call-flash service as the intent asks; phone-state broadcasts reach it from here on. */
    private ServiceController<FindFlashAlertService> startCallFlash(Intent intent) {
        // startCommand(0, 1) delivers the given intent with no flags and start id 1.
        ServiceController<FindFlashAlertService> controller =
                Robolectric.buildService(FindFlashAlertService.class, intent).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        return controller;
    }

    /** Rings, tells whether the torch came on, then hangs up. */
    private boolean ring(Service service) throws Exception {
        torch.clear();
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        // The real 250 ms sleep between two idles gives the blinking time to switch the torch
        // before it is counted.
        Thread.sleep(250);
        idle();
        boolean blinked = torchOnCount() > 0;
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        FindFlashBlinkRunner runner = FindFlashBlinkRunner.getInstance(app);
        // Waiting until the runner stops means the next ring begins with the blink runner not
        // running.
        waitFor(() -> !runner.isRunning);
        return blinked;
    }

    /** Starts the call-flash service, rings, hangs up and stops the service. */
    private boolean ringBlinks() throws Exception {
        ServiceController<FindFlashAlertService> controller = startCallFlash(new Intent().putExtra("isScreenOff", false));
        boolean blinked = ring(controller.get());
        controller.destroy();
        return blinked;
    }

    @Test
    public void ringingBlinksTheFlashAndIdleStopsIt() throws Exception {
        assertTrue(ringBlinks());
        idle();
        assertFalse(FindFlashBlinkRunner.getInstance(app).isRunning);
        int count = torch.size();
        // The last recorded switch after hang-up must be off.
        assertFalse(torch.get(count - 1));
        Thread.sleep(300);
        idle();
        // 300 ms more with no new entries shows that blinking has really stopped, not just paused.
        assertEquals(count, torch.size());
    }

    @Test
    public void callFlashRulesKeepTheFlashOff() throws Exception {
        // Each gate is restored right after its check, so every check tests one condition alone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        assertFalse("no flash", ringBlinks());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_IN_SILENT_MODE, false);
        // A silent ringer with IS_IN_SILENT_MODE false must block the flash.
        assertFalse("silent mode not allowed", ringBlinks());
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_IN_SILENT_MODE, true);

        battery(5);
        assertFalse("battery under 10%", ringBlinks());
        battery(50);

        doNotDisturbAllTheTime();
        assertFalse("do not disturb", ringBlinks());
    }

    /** The battery at this percentage, as the system's sticky broadcast tells it. */
    private void battery(int percent) {
        // A sticky broadcast is kept, so a later read sees it. Level 5 on scale 100 is 5 %, below
        // the 10 % limit the check expects, and 50 is above it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void doNotDisturbAllTheTime() {
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_DND_MODE, true);
        // The window runs from 1970 to 2200 and so covers the test clock's current date.
        FindSharedPrefs.save(app, FindSharedPrefs.DATE_FROM, "01/01/1970");
        FindSharedPrefs.save(app, FindSharedPrefs.TIME_FROM, "12:00 AM");
        FindSharedPrefs.save(app, FindSharedPrefs.DATE_TO, "01/01/2200");
        FindSharedPrefs.save(app, FindSharedPrefs.TIME_TO, "12:00 AM");
    }

    @Test
    public void lockOnlyModeBlinksForCallsOnlyWhileTheScreenIsOff() throws Exception {
        // Without IS_ONLY_WHEN_LOCKED, screen-off starts nothing and must not turn that setting
        // on.
        ServiceController<FindLockScreenService> lockScreen = Robolectric.buildService(FindLockScreenService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse("the setting stays off", FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_ONLY_WHEN_LOCKED));
        assertEquals(null, shadowOf(app).getNextStartedService());
        lockScreen.destroy();

        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_ONLY_WHEN_LOCKED, true);
        ServiceController<FindFlashAlertService> callFlash = null;
        // Both lock services must react the same way: screen-off starts the call-flash service
        // with its own intent.
        for (Class<? extends Service> lockService : java.util.Arrays.asList(FindAlertServiceLock.class, FindLockScreenService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(lockService).create();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(FindFlashAlertService.class.getName(), started.getComponent().getClassName());
            // A service that is already running gets the start as a new command, as on Android.
            callFlash = callFlash == null ? startCallFlash(started) : callFlash.withIntent(started).startCommand(0, 2);
            // A ring blinks while the screen is off, and after screen-on the same service must
            // keep the torch off.
            assertTrue("screen off", ring(callFlash.get()));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle();
            assertFalse("screen back on", ring(callFlash.get()));
            controller.destroy();
        }
        callFlash.destroy();
    }

    /** Sends a notification event from the package, and counts the blinks. */
    private int notificationBlinks(NotificationAccessibilityService service, String packageName) {
        torch.clear();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        idle();
        return torchOnCount();
    }

    @Test
    public void aNotificationFromAStoredAppBlinksFlashCountTimes() {
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_MSG_SERVICE_START, true);
        // The app list is a JSON array of objects keyed by packageName. A notification from a
        // listed package blinks three times as on/off pairs, and an unlisted one gives zero
        // blinks.
        FindSharedPrefs.save(app, FindSharedPrefs.All_APPS, "[{\"packageName\":\"com.example.chat\"},{\"packageName\":\"com.example.mail\"}]");
        NotificationAccessibilityService service = Robolectric.setupService(NotificationAccessibilityService.class);
        assertEquals(3, notificationBlinks(service, "com.example.chat"));
        assertEquals(java.util.Arrays.asList(true, false, true, false, true, false), torch);
        assertEquals(0, notificationBlinks(service, "com.example.other"));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A vibrate ringer with IS_IN_VIBRATE_MODE false must block notification blinks, just as
        // silent mode does for calls.
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_IN_VIBRATE_MODE, false);
        assertEquals("vibrate mode not allowed", 0, notificationBlinks(service, "com.example.chat"));
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_IN_VIBRATE_MODE, true);
        battery(5);
        assertEquals("battery under 10%", 0, notificationBlinks(service, "com.example.chat"));
        battery(50);
        doNotDisturbAllTheTime();
        assertEquals("do not disturb", 0, notificationBlinks(service, "com.example.chat"));

        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_DND_MODE, false);
        // A cut-off JSON list must give no blinks, with no exception reaching the test.
        FindSharedPrefs.save(app, FindSharedPrefs.All_APPS, "[{\"packageName\":");
        assertEquals("malformed list", 0, notificationBlinks(service, "com.example.chat"));
    }

    @Test
    public void deviceLockManagerToastsScreenOffAndOn() {
        // The screen receiver shows a toast for each change, so each broadcast is checked against
        // the latest toast text.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("screen OFF", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("screen ON", ShadowToast.getTextOfLatestToast());
    }
}
