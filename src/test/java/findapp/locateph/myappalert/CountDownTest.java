/*
 * Checks FindCountDownActivity, which shows a countdown and, when it ends, stores IS_ALARM_ACTIVE
 * in FindSharedPrefs, sends the user home and finishes. armed reads that flag. The tests advance
 * time with idleFor and check the timer text, the camera permission gate, the screen-off broadcast
 * that arms early and the back press that cancels.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import findapp.locateph.myappalert.activity.FindCountDownActivity;
import findapp.locateph.myappalert.common.FindSharedPrefs;

/** The don't-touch countdown that arms the alarm. */
public class CountDownTest extends PhoneTest {

    private boolean armed() {
        return FindSharedPrefs.getBoolean(app, FindSharedPrefs.IS_ALARM_ACTIVE);
    }

    @Test
    public void countsDownFiveSecondsThenArmsAndGoesHome() {
        Activity screen = start(FindCountDownActivity.class);
        TextView count = screen.findViewById(R.id.txt_timer);
        // The text reads 4 after 100 ms and 2 after 2100 ms, so it drops one per second. The flag
        // stays off until the full 5100 ms have passed.
        idleFor(100);
        assertEquals("4", count.getText().toString());
        idleFor(2000);
        assertEquals("2", count.getText().toString());
        assertFalse(armed());
        idleFor(3000);
        assertTrue(armed());
        assertTrue(nextStarted(screen).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingPermissionIsRequestedAndItsGrantArms() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity screen = start(FindCountDownActivity.class);
        // 5100 ms is past the end of the count, but with the camera denied the activity requests
        // it instead of arming.
        idleFor(5100);
        assertFalse(armed());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(armed());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenOffArmsAtOnceAndBackCancels() {
        Activity screen = start(FindCountDownActivity.class);
        idleFor(1000);
        // A screen-off broadcast arms at once, well before the count ends.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(armed());
        assertTrue(screen.isFinishing());

        // The flag is cleared so the second half starts unarmed.
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_ALARM_ACTIVE, false);
        screen = start(FindCountDownActivity.class);
        idleFor(1000);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Idling past a full countdown after back shows that cancelling also drops the pending
        // arming.
        idleFor(5000);
        assertFalse(armed());
    }
}
