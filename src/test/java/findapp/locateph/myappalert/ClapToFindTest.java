/*
 * Drives the clap-to-find screens under Robolectric and checks what each user action starts. The
 * home buttons open their four screens. The find-phone and select-tone buttons first ask for the
 * overlay, microphone or storage permission. The service switch on the flash-on-clap screen stores
 * its state in FindSharedPrefs while starting or stopping FindFlashService. Each test sets the
 * shadowed permission and overlay state before the tap that reads it. It then answers permission
 * requests by calling onRequestPermissionsResult with the code and permission array the activity
 * itself requested.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import findapp.locateph.myappalert.activity.FindClapToneActivity;
import findapp.locateph.myappalert.activity.FindFlashOnClapActivity;
import findapp.locateph.myappalert.activity.FindInfoActivity;
import findapp.locateph.myappalert.activity.FindSettingsActivity;
import findapp.locateph.myappalert.activity.FindToFindActivity;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;

/** The clap-to-find home screen, its service switch and the info screen. */
public class ClapToFindTest extends PhoneTest {

    @Test
    public void homeButtonsOpenTheirScreensAndBackFinishes() throws Exception {
        Activity home = start(FindToFindActivity.class);
        // The button and screen arrays are matched by index, so button i must open screen i. A new
        // button needs its screen at the same position, or the loop checks the wrong class.
        int[] buttons = {R.id.btn_find_phone, R.id.btn_select_tone, R.id.btn_settings, R.id.btn_info};
        Class<?>[] screens = {FindFlashOnClapActivity.class, FindClapToneActivity.class, FindSettingsActivity.class, FindInfoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            // Comparing the launched activity's class checks where the intent really leads. For
            // example, on the first pass, with i = 0, the test taps btn_find_phone and expects
            // FindFlashOnClapActivity.
            assertEquals(screens[i], start(nextStarted(home)).getClass());
        }
        // The back icon must finish the home screen itself, so isFinishing is true right after the
        // tap.
        click(home, R.id.iv_back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void findPhoneAsksForOverlayThenForMissingPermissions() {
        // With overlay drawing refused, the first tap must stop at the system overlay settings
        // screen instead of opening the flash screen.
        ShadowSettings.setCanDrawOverlays(false);
        Activity home = start(FindToFindActivity.class);
        click(home, R.id.btn_find_phone);
        Intent overlay = nextStarted(home);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The settings intent must carry this app's own package as a package: Uri, so the settings
        // page opens for this app.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // With the overlay allowed, the microphone is the next gate. Its request shows up as a
        // started activity carrying the platform's permission request action.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(home, R.id.btn_find_phone);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(home).getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Passing back the request's own code and permissions lets the activity match the answer
        // to its request. A denial must toast and start nothing.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Oops, you just denied the permission", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(home));
        // Answering the same request with a grant goes on to the flash screen without a second
        // tap.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FindFlashOnClapActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void selectToneAsksForStorageFirst() {
        // Select-tone is gated on read access to storage, so denying it turns the tap into a
        // permission request instead of opening the tone screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = start(FindToFindActivity.class);
        click(home, R.id.btn_select_tone);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FindClapToneActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void serviceSwitchStartsAndStopsTheClapService() {
        // No flag has been stored yet in this test, so the switch must start unchecked.
        Activity screen = start(FindFlashOnClapActivity.class);
        Switch serviceSwitch = screen.findViewById(R.id.switch_find_service);
        assertFalse(serviceSwitch.isChecked());
        // Checking the switch must store IS_CLAP_SERVICE_START, start FindFlashService, send the
        // user to the home screen and finish this screen. The asserts below check each of these.
        serviceSwitch.setChecked(true);
        assertTrue(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(nextStarted(screen).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());

        // A new instance reads the stored flag back into the switch, which is why it starts
        // checked. Unchecking it must clear the flag and stop the service.
        screen = start(FindFlashOnClapActivity.class);
        serviceSwitch = screen.findViewById(R.id.switch_find_service);
        assertTrue(serviceSwitch.isChecked());
        serviceSwitch.setChecked(false);
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click(screen, R.id.btn_settings);
        assertEquals(FindSettingsActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void theSwitchStartsTheServiceOnceTheOverlayIsAllowed() {
        // With the overlay refused, checking the switch only opens the overlay settings. The
        // service is started later, when the screen resumes with the permission allowed.
        ShadowSettings.setCanDrawOverlays(false);
        // A controller is built here instead of using start, because the test needs it to pause
        // and resume the same activity instance, as when the user returns from settings.
        ActivityController<FindFlashOnClapActivity> controller = Robolectric.buildActivity(FindFlashOnClapActivity.class).setup();
        Activity screen = controller.get();
        ((Switch) screen.findViewById(R.id.switch_find_service)).setChecked(true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(screen).getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertTrue(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedPermissionTurnsTheSwitchOffWithAToast() {
        // With the microphone denied, checking the switch turns into a permission request instead
        // of starting the service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = start(FindFlashOnClapActivity.class);
        Switch serviceSwitch = screen.findViewById(R.id.switch_find_service);
        serviceSwitch.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A denial must uncheck the switch, leave the stored flag false and show the denial toast.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(serviceSwitch.isChecked());
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        assertEquals("Oops, you just denied the permission", ShadowToast.getTextOfLatestToast());

        // An answer of another length than the request, with a denial in it, is a denial too.
        serviceSwitch.setChecked(true);
        screen.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(serviceSwitch.isChecked());
        assertFalse(FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_CLAP_SERVICE_START));
        // No started service after the mixed answer shows that a denial anywhere in the results is
        // enough to stop the start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void infoScreenSaysHowAndBackReturns() {
        Activity info = start(FindInfoActivity.class);
        // shownText gathers the screen's text. The check looks only for the phrase that tells the
        // user how to trigger the alert.
        assertTrue(shownText(info).contains("clap three times"));
        click(info, R.id.iv_back);
        assertTrue(info.isFinishing());
    }
}
