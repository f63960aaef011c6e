/*
 * Exercises FindClapToneActivity, which lists clap tones from the folder at
 * FindShare.CLAP_TONE_DIR_PATH, marks the chosen one with a radio drawable and stores the choice
 * in FindSharedPrefs. The private helpers read the list back as shown names plus marked names, and
 * write files of a given size. openLoaded polls until the expected row count appears, because the
 * list may fill after the activity has started. The tests cover the three tones listed for an
 * empty folder, the filtering of empty and non-audio files, and importing a tone through the
 * system chooser from a file: or content: Uri. They also cover the storage permission gate and the
 * toast and alert for rejected picks.
 */
package findapp.locateph.myappalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import findapp.locateph.myappalert.activity.FindClapToneActivity;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;

/** Choosing the clap tone, from the bundled ones or from the phone. */
public class ClapToneTest extends PhoneTest {

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.lst_tone);
    }

    private static int rows(Activity screen) {
        RecyclerView.Adapter adapter = list(screen).getAdapter();
        // A missing adapter counts as zero rows, so waitFor can poll before the list has been
        // filled.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The shown tone names, and which of them is marked. */
    private static List<String> names(Activity screen, List<String> marked) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows(screen); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not bound, so this
            // helper expects every row to be laid out.
            RecyclerView.ViewHolder row = list(screen).findViewHolderForAdapterPosition(i);
            String name = ((TextView) row.itemView.findViewById(R.id.txt_tone_name)).getText().toString();
            names.add(name);
            ImageView radio = row.itemView.findViewById(R.id.img_select_tone);
            // A row counts as marked only when its radio image was created from
            // selected_radio_btn. Any other drawable means the row is unmarked.
            if (shadowOf(radio.getDrawable()).getCreatedFromResId() == R.drawable.selected_radio_btn) {
                marked.add(name);
            }
        }
        return names;
    }

    private static File write(File file, int bytes) throws IOException {
        // mkdirs creates the tone folder on first use. The file is filled with the given number of
        // zero bytes, and a size of 0 gives the empty file the filter test needs.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private Activity openLoaded(int tones) throws Exception {
        Activity screen = start(FindClapToneActivity.class);
        // The test waits for the exact row count, then idles a further 100 ms before reading rows
        // or tapping them.
        waitFor(() -> rows(screen) == tones);
        idleFor(100);
        return screen;
    }

    @Test
    public void emptyFolderGetsTheBundledTonesAndATapChoosesPlaysAndRestarts() throws Exception {
        // With the clap service flagged as started, choosing a tone is expected to stop and then
        // start FindFlashService again.
        FindSharedPrefs.savePref(app, FindSharedPrefs.IS_CLAP_SERVICE_START, true);
        Activity screen = openLoaded(3);
        List<String> marked = new ArrayList<>();
        List<String> names = names(screen, marked);
        assertTrue(names.containsAll(java.util.Arrays.asList("crossing_bell", "loud_lovely", "loud_step")));
        // Exactly one row may be marked, and it must be the tone name already stored in
        // preferences.
        assertEquals(java.util.Collections.singletonList(FindSharedPrefs.getString(app, FindSharedPrefs.CLAP_SELECTED_TONE_NAME)), marked);

        // This picks a row that is not marked: index 1 if the mark is on index 2, otherwise index
        // 2. For example, a mark on 0 gives other = 2.
        int other = names.indexOf(marked.get(0)) == 2 ? 1 : 2;
        list(screen).findViewHolderForAdapterPosition(other).itemView.performClick();
        idleFor(100);
        assertEquals(names.get(other), FindSharedPrefs.getString(app, FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
        // The choice is stored twice, as its name and as its adapter position, and both must match
        // the tapped row.
        assertEquals(other, FindSharedPrefs.getInt(app, FindSharedPrefs.CLAP_SELECTED_TONE));
        // mediaPlayer is read by reflection, so renaming that private field in the activity breaks
        // this check.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "mediaPlayer")).isPlaying());
        marked.clear();
        names(screen, marked);
        assertEquals(java.util.Collections.singletonList(names.get(other)), marked);
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop must come before the start, because the shadow returns services in the order
        // they were handled.
        assertEquals(FindFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void emptyAndNonAudioFilesAreNotListed() throws Exception {
        // Only bell.mp3 has content and an audio extension. The expected single row also shows
        // that the three tones seen for an empty folder are not added when the folder holds a
        // tone.
        write(new File(FindShare.CLAP_TONE_DIR_PATH, "bell.mp3"), 100);
        write(new File(FindShare.CLAP_TONE_DIR_PATH, "empty.mp3"), 0);
        write(new File(FindShare.CLAP_TONE_DIR_PATH, "notes.txt"), 100);
        Activity screen = openLoaded(1);
        List<String> marked = new ArrayList<>();
        assertEquals(java.util.Collections.singletonList("bell"), names(screen, marked));
        // The only listed tone must also be the marked one.
        assertEquals(java.util.Collections.singletonList("bell"), marked);
    }

    @Test
    public void aToneFromThePhoneIsCopiedInAndChosen() throws Exception {
        Activity screen = openLoaded(3);
        click(screen, R.id.btn_select_tone);
        // The select button starts a chooser for a result, and the chooser's wrapped intent asks
        // for any audio type.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File song = write(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), 2048);
        // A file: Uri result is copied into the tone folder under its own file name at full size,
        // 2048 bytes. The list grows from 3 to 4 rows, and the stored name drops the .mp3
        // extension.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        waitFor(() -> rows(screen) == 4);
        assertEquals(2048, new File(FindShare.CLAP_TONE_DIR_PATH, "song.mp3").length());
        assertEquals("song", FindSharedPrefs.getString(app, FindSharedPrefs.CLAP_SELECTED_TONE_NAME));

        // A picker app may answer with a content: Uri whose _data column is the path.
        File other = write(new File(Environment.getExternalStorageDirectory(), "Music/other.mp3"), 1024);
        Uri picked = Uri.parse("content://com.example.files/audio/7");
        // Registering DataCursor for this Uri makes the resolver query return a row whose column
        // gives the file's path.
        shadowOf(screen.getContentResolver()).setCursor(picked, new DataCursor(other.getPath()));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> rows(screen) == 5);
        assertEquals(1024, new File(FindShare.CLAP_TONE_DIR_PATH, "other.mp3").length());
        assertEquals("other", FindSharedPrefs.getString(app, FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
    }

    @Test
    public void grantingStorageAfterTheSelectTapOpensThePicker() throws Exception {
        Activity screen = openLoaded(3);
        // Storage is denied after the list has loaded, so it is the select tap that must ask for
        // write access.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, R.id.btn_select_tone);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // A grant must open the chooser without showing any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A media row with just its _data column. */
    static class DataCursor extends BaseCursor {
        final String path;

        DataCursor(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return 0;
        }

        @Override
        public String getString(int columnIndex) {
            return path;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void aNonAudioFileToastsAndAToneAlreadyThereAlerts() throws Exception {
        Activity screen = openLoaded(3);
        click(screen, R.id.btn_select_tone);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        File text = write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), 10);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // A picked file without an audio type is rejected with the select_audio_file toast and is
        // not copied.
        assertEquals(screen.getString(R.string.select_audio_file), ShadowToast.getTextOfLatestToast());

        File inFolder = new File(FindShare.CLAP_TONE_DIR_PATH, "loud_step.mp3");
        // A Uri pointing at a tone already in the folder raises the already_avail alert and leaves
        // the row count at 3.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inFolder)));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(screen.getString(R.string.already_avail), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(3, rows(screen));
    }
}
