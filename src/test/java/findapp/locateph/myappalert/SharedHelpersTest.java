/*
 * Checks that FindShare.showProgress returns an unshown dialog whose text hides when the message
 * is empty, and that createProgressDialog shows at once with a bare progress bar. Checks that
 * Find1ToneListAdapter shows file names without their extension, marks the row matching the saved
 * tone name and stores its position. Checks that clearPrefs drops other keys but keeps DEVICE_ID.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import findapp.locateph.myappalert.activity.FindSplashMenuActivity;
import findapp.locateph.myappalert.adapter.Find1ToneListAdapter;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;

/** FindShare's dialogs, the second tone list adapter and clearing the preferences. */
public class SharedHelpersTest extends PhoneTest {

    @Test
    public void progressDialogsUseTheAppsLayouts() {
        Activity host = start(FindSplashMenuActivity.class);
        // The test shows the dialog itself; the silent dialog below stays unshown, proving
        // showProgress does not show it.
        Dialog progress = FindShare.showProgress(host, "Loading");
        progress.show();
        TextView text = progress.findViewById(R.id.text);
        assertEquals("Loading", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        Dialog silent = FindShare.showProgress(host, "");
        assertEquals(View.GONE, silent.findViewById(R.id.text).getVisibility());
        assertFalse(silent.isShowing());

        // Unlike showProgress, createProgressDialog returns an already showing dialog.
        ProgressDialog shown = FindShare.createProgressDialog(host);
        assertTrue(shown.isShowing());
        FrameLayout content = shown.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void secondToneAdapterMarksTheSelectedToneName() {
        // Saved before the host starts, so the adapter reads "bell" when it binds.
        FindSharedPrefs.save(app, FindSharedPrefs.SELECTED_TONE_NAME, "bell");
        Activity host = start(FindSplashMenuActivity.class);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new Find1ToneListAdapter(host, Arrays.asList(new File("a/horn.mp3"), new File("a/bell.mp3")), null));
        host.setContentView(list);
        // Lets the RecyclerView lay out its rows; without this there are no view holders to look
        // up.
        idleFor(100);
        int[] radios = new int[2];
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(i == 0 ? "horn" : "bell", ((TextView) row.findViewById(R.id.txt_tone_name)).getText().toString());
            // The resource id of the drawable tells which radio image the row shows.
            radios[i] = shadowOf(((ImageView) row.findViewById(R.id.img_select_tone)).getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.radio_btn, radios[0]);
        assertEquals(R.drawable.selected_radio_btn, radios[1]);
        // Binding the marked row also stores its position, 1 for "bell", under SELECTED_TONE.
        assertEquals(1, FindSharedPrefs.getInt(app, FindSharedPrefs.SELECTED_TONE));
    }

    @Test
    public void clearingThePreferencesKeepsTheDeviceId() {
        FindSharedPrefs.save(app, FindSharedPrefs.DEVICE_ID, "device-1");
        FindSharedPrefs.save(app, FindSharedPrefs.CLAP_FREQUENCY, 7);
        // DEVICE_ID and CLAP_FREQUENCY are both set first, so the test shows that clearing keeps
        // one key and removes the other.
        FindSharedPrefs.clearPrefs(app);
        assertEquals("device-1", FindSharedPrefs.getString(app, FindSharedPrefs.DEVICE_ID));
        assertFalse(FindSharedPrefs.contain(app, FindSharedPrefs.CLAP_FREQUENCY));
    }
}
