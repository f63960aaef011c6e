/*
 * Manages the folder of alert tones for the clap feature. On each resume, once storage read and
 * write are granted, it fills an empty folder with three bundled tones, scans the folder on a
 * background task and lists its audio files. Tapping a row saves the tone's index and
 * extension-less name to shared preferences and to static FindShare fields, plays a preview, and
 * restarts FindFlashService when the saved clap flag is on. The select button opens a system audio
 * picker; a file chosen from outside the folder is copied in, saved as the selected name, and the
 * list is rescanned so setMediaPlayer can map that name back to a list index. The single
 * mediaPlayer field goes through resetmp before each replacement, and a banner ad plus an
 * interstitial behind the more-app button handle ads.
 */
package findapp.locateph.myappalert.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import findapp.locateph.myappalert.FindPhoneApplication;
import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.adapter.FindToneListAdapter;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;
import findapp.locateph.myappalert.service.FindFlashService;
import findapp.locateph.myappalert.utils.FindFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;

public class FindClapToneActivity extends AppCompatActivity {

    /**
     * Request code for the audio picker; onActivityResult acts only on this code, and only when
     * the result is RESULT_OK.
     */
    private static final int REQUEST_AUDIO = 1;
    /**
     * Request code used by the select button's permission request. onRequestPermissionsResult
     * handles only this code and opens the picker once storage is granted.
     */
    private static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    /** onResume's storage request; once granted, the next resume lists the tones, and no picker opens. */
    private static final int REQUEST_STORAGE_LIST_PERMISSION = 102;
    Activity activity;
    /**
     * Written by LoadTones on its background thread: reset to null at the start of each scan, then
     * filled with the folder's regular files sorted by date.
     */
    File[] files;
    ImageView moreAppView, blastView, selectToneButton;
    LinearLayout linearLayout;
    private AdView mAdView;
    private FindToneListAdapter mAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    MediaPlayer mediaPlayer;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Set by setMediaPlayer's folder scan: true when some file in the tone folder, without its
     * extension, matches the saved tone name.
     */
    boolean toneExists = false;
    /**
     * The list the adapter was built with, so a notifyDataSetChanged shows whatever it holds.
     * Tone_Pos and the saved CLAP_SELECTED_TONE are indexes into this list.
     */
    ArrayList<File> toneFiles = new ArrayList<>();
    Boolean canShowAd = true;
    /**
     * Parallel to toneMusic: copyRawToSD writes toneMusic[i] as toneList[i] + ".mp3". toneMusic[0]
     * is also the player setMediaPlayer falls back to when no saved tone can be used.
     */
    private final String[] toneList = {"crossing_bell", "loud_lovely", "loud_step"};
    private final int[] toneMusic = {R.raw.crossing_bell, R.raw.loud_lovely, R.raw.loud_step};
    /**
     * Filled by checkAndRequestPermissions and read by both requestPermissions calls and by the
     * count check in onRequestPermissionsResult.
     */
    List<String> neededPermissions = new ArrayList<>();

    /**
     * Scans the tone folder off the UI thread; progress shows during the scan, and then the list
     * or nothing is shown.
     */
    public class LoadTones extends AsyncTask<Void, Void, Void> {

        final FindClapToneActivity clapSelectClapToneActivity;
        /** The scan's tones; onPostExecute hands them to toneFiles, which the adapter shows. */
        final ArrayList<File> found = new ArrayList<>();

        public LoadTones(FindClapToneActivity clapSelectClapToneActivity) {
            this.clapSelectClapToneActivity = clapSelectClapToneActivity;
        }

        /**
         * Only regular files are kept (FileFileFilter.FILE skips directories). They are sorted
         * oldest first, then each must pass IsAudioFile and be longer than zero bytes; for
         * example, a zero-byte b.mp3 is dropped even if IsAudioFile accepts it.
         */
        protected Void doInBackground(Void... params) {
            int i = 0;
            try {
                // The scan fills found, which starts empty, so an unmounted card, a missing folder
                // or a failure leaves an empty list. onPostExecute treats an empty list as "nothing
                // to show".
                this.clapSelectClapToneActivity.files = null;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(FindShare.CLAP_TONE_DIR_PATH);
                    if (file.exists() && file.isDirectory()) {
                        this.clapSelectClapToneActivity.files = null;
                        this.clapSelectClapToneActivity.files = file.listFiles((FileFilter) FileFileFilter.FILE);
                        // Ascending last-modified order places the bundled tones, copied first,
                        // ahead of files the user added later. A stored Tone_Pos depends on this
                        // order staying the same between scans.
                        Arrays.sort(this.clapSelectClapToneActivity.files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                        while (i < this.clapSelectClapToneActivity.files.length) {
                            if (FindShare.IsAudioFile(this.clapSelectClapToneActivity.getApplicationContext(), this.clapSelectClapToneActivity.files[i].getAbsolutePath()) && this.clapSelectClapToneActivity.files[i].length() > 0) {
                                this.found.add(this.clapSelectClapToneActivity.files[i]);
                            }
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.clapSelectClapToneActivity.linearLayout.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void result) {
            try {
                // The list the adapter shows changes only here, on the UI thread.
                this.clapSelectClapToneActivity.toneFiles.clear();
                this.clapSelectClapToneActivity.toneFiles.addAll(this.found);
                if (this.clapSelectClapToneActivity.toneFiles.size() == 0) {
                    this.clapSelectClapToneActivity.linearLayout.setVisibility(View.GONE);
                    this.clapSelectClapToneActivity.recyclerView.setVisibility(View.GONE);
                    return;
                }
                // setMediaPlayer reads toneFiles.get(0) in its fallback branches, so it runs only
                // after the empty-list return above.
                this.clapSelectClapToneActivity.setMediaPlayer();
                // The adapter is built once and then only notified. resetAll sets it to null, so
                // the next scan after that builds a new one.
                if (this.clapSelectClapToneActivity.mAdapter != null) {
                    this.clapSelectClapToneActivity.mAdapter.notifyDataSetChanged();
                } else {
                    this.clapSelectClapToneActivity.mAdapter = new FindToneListAdapter(this.clapSelectClapToneActivity.getApplicationContext(), this.clapSelectClapToneActivity.toneFiles, new ToneClickListener(this));
                    this.clapSelectClapToneActivity.recyclerView.setAdapter(this.clapSelectClapToneActivity.mAdapter);
                }
                this.clapSelectClapToneActivity.linearLayout.setVisibility(View.GONE);
                this.clapSelectClapToneActivity.recyclerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles taps on list rows; only clicks whose view id is the row layout change the
         * selection.
         */
        class ToneClickListener implements FindToneListAdapter.OnItemClickListener {
            final LoadTones loadTones;

            ToneClickListener(LoadTones loadTones) {
                this.loadTones = loadTones;
            }

            public void onItemClick(View view, int i) {
                if (view.getId() == R.id.ll_row_tone) {
                    FindShare.Tone_Pos = i;
                    // i is the adapter position, and therefore an index into toneFiles.
                    FindShare.Tone_Pos_name = FindShare.removeExt(this.loadTones.clapSelectClapToneActivity.getApplicationContext(), this.loadTones.clapSelectClapToneActivity.toneFiles.get(i).getName());
                    FindSharedPrefs.save(this.loadTones.clapSelectClapToneActivity.activity, FindSharedPrefs.CLAP_SELECTED_TONE, FindShare.Tone_Pos);
                    FindSharedPrefs.save(this.loadTones.clapSelectClapToneActivity.activity, FindSharedPrefs.CLAP_SELECTED_TONE_NAME, FindShare.removeExt(this.loadTones.clapSelectClapToneActivity.getApplicationContext(), FindShare.Tone_Pos_name));
                    // The old preview is released first, so at most one player is held in
                    // mediaPlayer.
                    this.loadTones.clapSelectClapToneActivity.resetmp();
                    this.loadTones.clapSelectClapToneActivity.mediaPlayer = MediaPlayer.create(this.loadTones.clapSelectClapToneActivity.getApplicationContext(), Uri.fromFile(this.loadTones.clapSelectClapToneActivity.toneFiles.get(i)));
                    // MediaPlayer.create returns null when the file cannot be prepared; in that
                    // case the selection is still saved but nothing plays.
                    if (this.loadTones.clapSelectClapToneActivity.mediaPlayer != null) {
                        this.loadTones.clapSelectClapToneActivity.mediaPlayer.start();
                    }
                    // Rebinds every row after Tone_Pos changed.
                    this.loadTones.clapSelectClapToneActivity.mAdapter.notifyDataSetChanged();
                    // Restarts the service only if the saved clap flag says it is on (see
                    // startService).
                    this.loadTones.clapSelectClapToneActivity.startService();
                }
            }
        }
    }

    /**
     * Copies a picked audio file into the tone folder on a background thread, saves its name as
     * the selected tone, then rescans.
     */
    private class copyFile extends AsyncTask<Void, Void, Void> {

        final FindClapToneActivity clapSelectClapToneActivity;

        String sourcePath;
        String destDir;
        String fileName;

        public copyFile(FindClapToneActivity clapSelectClapToneActivity, String sourcePath, String destDir, String fileName) {
            this.clapSelectClapToneActivity = clapSelectClapToneActivity;
            this.sourcePath = sourcePath;
            this.destDir = destDir;
            this.fileName = fileName;
        }

        protected Void doInBackground(Void... params) {
            this.clapSelectClapToneActivity.copyFile(sourcePath, destDir, fileName);
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.clapSelectClapToneActivity.recyclerView.setVisibility(View.GONE);
            this.clapSelectClapToneActivity.linearLayout.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void result) {
            // Logs the saved tone name before and after the save below.
            Log.e("onPostExecute", "name --> " + FindSharedPrefs.getString(this.clapSelectClapToneActivity.getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
            this.clapSelectClapToneActivity.linearLayout.setVisibility(View.GONE);
            // Only the name is saved here. When the rescan's setMediaPlayer finds that name in
            // toneFiles, it saves the matching index. If the copy failed and the file is missing,
            // setMediaPlayer falls back to index 0 instead.
            FindSharedPrefs.save(this.clapSelectClapToneActivity.activity, FindSharedPrefs.CLAP_SELECTED_TONE_NAME, FindShare.removeExt(this.clapSelectClapToneActivity.getApplicationContext(), this.fileName));
            Log.e("onPostExecute", "after name --> " + FindSharedPrefs.getString(this.clapSelectClapToneActivity.getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
            new LoadTones(this.clapSelectClapToneActivity).execute();
        }
    }

    /**
     * Writes each bundled tone into the tone folder, then rescans it.
     */
    public class copyRawToSD extends AsyncTask<Void, Void, Void> {
        final FindClapToneActivity clapSelectClapToneActivity;

        public copyRawToSD(FindClapToneActivity clapSelectClapToneActivity) {
            this.clapSelectClapToneActivity = clapSelectClapToneActivity;
        }

        protected Void doInBackground(Void... params) {
            int i = 0;
            while (i < this.clapSelectClapToneActivity.toneList.length) {
                String toneBasePath = FindShare.CLAP_TONE_DIR_PATH;
                File file = new File(toneBasePath);
                // mkdirs returns false when the folder already exists, so isDirectory lets the
                // copy go ahead in that case.
                if (file.mkdirs() || file.isDirectory()) {
                    try {
                        // An IOException on one tone is logged and the loop moves on to the next
                        // tone, so some tones can be missing from the folder.
                        this.clapSelectClapToneActivity.CopyRAWtoSDCard(this.clapSelectClapToneActivity.toneMusic[i], toneBasePath + File.separator + this.clapSelectClapToneActivity.toneList[i] + ".mp3");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.clapSelectClapToneActivity.recyclerView.setVisibility(View.GONE);
            this.clapSelectClapToneActivity.linearLayout.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void result) {
            new LoadTones(this.clapSelectClapToneActivity).execute();
        }
    }

    /**
     * On tap, hides the more-app button and plays the blast animation while an interstitial is
     * requested; the listener below hides the animation again on load, failure or close.
     */
    class MoreAppClickListener implements View.OnClickListener {
        final FindClapToneActivity clapSelectClapToneActivity;

        class MoreAppAdListener extends AdListener {
            final MoreAppClickListener clickListener;

            MoreAppAdListener(MoreAppClickListener clickListener) {
                this.clickListener = clickListener;
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("loaded", "loaded");
                // canShowAd is false while an ad is showing and becomes true again in onAdClosed.
                this.clickListener.clapSelectClapToneActivity.canShowAd = false;
                this.clickListener.clapSelectClapToneActivity.blastView.setVisibility(View.GONE);
                this.clickListener.clapSelectClapToneActivity.moreAppView.setVisibility(View.GONE);
            }

            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e("fail", "fail");
                this.clickListener.clapSelectClapToneActivity.blastView.setVisibility(View.GONE);
                this.clickListener.clapSelectClapToneActivity.moreAppView.setVisibility(View.GONE);
            }

            public void onAdClosed() {
                super.onAdClosed();
                Log.e("ad cloced", "ad closed");
                this.clickListener.clapSelectClapToneActivity.blastView.setVisibility(View.GONE);
                this.clickListener.clapSelectClapToneActivity.moreAppView.setVisibility(View.GONE);
                this.clickListener.clapSelectClapToneActivity.canShowAd = true;
                // After a close, the next interstitial is requested or, if one is already loaded,
                // the button is shown again.
                this.clickListener.clapSelectClapToneActivity.loadInterstialAd();
            }
        }

        MoreAppClickListener(FindClapToneActivity clapSelectClapToneActivity) {
            this.clapSelectClapToneActivity = clapSelectClapToneActivity;
        }

        public void onClick(View view) {
            this.clapSelectClapToneActivity.canShowAd = false;
            this.clapSelectClapToneActivity.moreAppView.setVisibility(View.GONE);
            this.clapSelectClapToneActivity.blastView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) this.clapSelectClapToneActivity.blastView.getBackground()).start();
            // When requestNewInterstitial returns false, no listener is attached and the animation
            // is hidden at once below.
            if (FindPhoneApplication.getInstance().requestNewInterstitial()) {
                FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(new MoreAppAdListener(this));
                return;
            }
            Log.e("else", "else");
            this.clapSelectClapToneActivity.blastView.setVisibility(View.GONE);
            this.clapSelectClapToneActivity.moreAppView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the more-app button once an interstitial has loaded. Each failure hides the button and
     * calls loadInterstialAd, which starts another load with a new listener of this kind.
     */
    class InterstitialAdListener2 extends AdListener {
        final FindClapToneActivity owner;

        InterstitialAdListener2(FindClapToneActivity owner) {
            this.owner = owner;
        }

        public void onAdLoaded() {
            super.onAdLoaded();
            Log.e("load", "load");
            this.owner.moreAppView.setVisibility(View.VISIBLE);
        }

        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            Log.e("fail", "fail");
            this.owner.moreAppView.setVisibility(View.GONE);
            this.owner.loadInterstialAd();
        }
    }

    /**
     * This only checks; it does not request anything. It collects the missing storage permissions
     * in neededPermissions, which callers pass to requestPermissions. It returns true only when
     * both read and write are granted.
     */
    private boolean checkAndRequestPermissions() {
        // Cleared first so that repeated checks do not add duplicate entries.
        this.neededPermissions.clear();
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            this.neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            this.neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Log.e("TAG", "listPermissionsNeeded===>" + this.neededPermissions);
        if (this.neededPermissions.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks and creates destDir if it is missing. Errors are logged, not
     * thrown, so the caller's onPostExecute runs whether or not the copy worked; a copy that
     * failed midway is deleted.
     */
    private void copyFile(String sourcePath, String destDir, String fileName) {
        InputStream fileInputStream = null;
        OutputStream outputStream = null;
        try {
            File file = new File(destDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileInputStream = new FileInputStream(sourcePath);
            // FileOutputStream truncates an existing file with the same name, so a second copy of
            // a same-named file overwrites the first.
            outputStream = new FileOutputStream(destDir + File.separator + fileName);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written copy is deleted, so it is neither listed nor chosen.
            if (outputStream != null) {
                new File(destDir, fileName).delete();
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Streams a raw resource into destPath, overwriting any file there. Both streams are closed in
     * the finally block, and an IOException reaches copyRawToSD, which logs it.
     */
    private void CopyRAWtoSDCard(int resId, String destPath) throws IOException {
        InputStream openRawResource = getResources().openRawResource(resId);
        FileOutputStream fileOutputStream = new FileOutputStream(destPath);
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = openRawResource.read(buffer);
                if (read <= 0) {
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } finally {
            openRawResource.close();
            fileOutputStream.close();
        }
    }

    /**
     * Must run before setActionBar, initView and any task, because they all use these view fields.
     */
    private void findViewByID() {
        this.linearLayout = findViewById(R.id.ll_progress);
        this.progressBar = findViewById(R.id.progress);
        this.recyclerView = findViewById(R.id.lst_tone);
        this.selectToneButton = findViewById(R.id.btn_select_tone);
    }

    /**
     * The select button opens the picker when both storage permissions are held; otherwise it
     * requests only the missing ones under REQUEST_STORAGE_READ_ACCESS_PERMISSION.
     */
    private void initView() {
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.selectToneButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View view) {
                if (FindClapToneActivity.this.checkAndRequestPermissions()) {
                    FindClapToneActivity.this.pickFromPhone();
                } else {
                    ActivityCompat.requestPermissions(FindClapToneActivity.this, FindClapToneActivity.this.neededPermissions.toArray(new String[FindClapToneActivity.this.neededPermissions.size()]), FindClapToneActivity.REQUEST_STORAGE_READ_ACCESS_PERMISSION);
                }
            }
        });
    }

    /**
     * Pauses rather than releases, so the player stays in mediaPlayer for resetmp to release
     * later.
     */
    private void pauseMP() {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setTypeAndNormalize needs API 16, hence the annotation. The picker's result comes back
     * through onActivityResult with REQUEST_AUDIO.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void pickFromPhone() {
        try {
            Intent intent = new Intent();
            intent.setTypeAndNormalize("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_audio)), REQUEST_AUDIO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting mAdapter to null makes the next LoadTones build a fresh adapter; the recycler's
     * views and pool are cleared, and garbage collection is requested.
     */
    private void resetAll() {
        try {
            this.mAdapter = null;
            this.recyclerView.destroyDrawingCache();
            this.recyclerView.removeAllViews();
            this.recyclerView.removeAllViewsInLayout();
            this.recyclerView.getRecycledViewPool().clear();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setActionBar() {
        try {
            findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FindClapToneActivity.this.onBackPressed();
                }
            });
            this.moreAppView = findViewById(R.id.iv_more_app);
            this.blastView = findViewById(R.id.iv_blast);
            // Hidden at start; ad callbacks and loadInterstialAd make it visible when an
            // interstitial is ready.
            this.moreAppView.setVisibility(View.GONE);
            this.moreAppView.setOnClickListener(new MoreAppClickListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the selected tone after a scan and prepares its player without starting it. There
     * are three cases: no saved tone, a saved name found among the files, or a saved name that is
     * not found.
     */
    private void setMediaPlayer() {
        int i = 0;
        // The player of the last load or tap is released before this one replaces it.
        resetmp();
        if (!FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE) || !FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE_NAME)) {
            // First run: the player uses the bundled resource toneMusic[0], while the saved name
            // comes from toneFiles[0], the oldest listed file.
            this.mediaPlayer = MediaPlayer.create(getApplicationContext(), this.toneMusic[0]);
            FindShare.Tone_Pos = 0;
            FindShare.Tone_Pos_name = FindShare.removeExt(getApplicationContext(), this.toneFiles.get(0).getName());
            FindSharedPrefs.save(this.activity, FindSharedPrefs.CLAP_SELECTED_TONE, FindShare.Tone_Pos);
            FindSharedPrefs.save(this.activity, FindSharedPrefs.CLAP_SELECTED_TONE_NAME, FindShare.Tone_Pos_name);
        } else if (FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE) && FindSharedPrefs.contain(this, FindSharedPrefs.CLAP_SELECTED_TONE_NAME)) {
            // Scans every entry in the folder, including entries that LoadTones filtered out.
            File[] listFiles = new File(FindShare.CLAP_TONE_DIR_PATH).listFiles();
            int length = listFiles.length;
            int index = 0;
            while (index < length) {
                // Names are compared without extensions, so song.mp3 and song.wav both match a
                // saved "song".
                if (FindShare.removeExt(getApplicationContext(), listFiles[index].getName()).equals(FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME))) {
                    this.toneExists = true;
                    break;
                } else {
                    this.toneExists = false;
                    index++;
                }
            }
            if (this.toneExists) {
                // Example: toneFiles = [crossing_bell, loud_lovely, loud_step, song] and saved
                // name "song" gives Tone_Pos 3, and a player for song's file.
                while (i < this.toneFiles.size()) {
                    if (FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME).equals(FindShare.removeExt(getApplicationContext(), this.toneFiles.get(i).getName()))) {
                        FindShare.Tone_Pos = i;
                        FindShare.Tone_Pos_name = FindShare.removeExt(getApplicationContext(), FindSharedPrefs.getString(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
                        FindSharedPrefs.save(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE, FindShare.Tone_Pos);
                        FindSharedPrefs.save(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME, FindShare.Tone_Pos_name);
                        this.mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(this.toneFiles.get(i)));
                        return;
                    }
                    i++;
                }
                // The name matched a folder entry but no listed tone (for example, a zero-byte
                // file): no player is made and the preferences stay unchanged.
                return;
            }
            // The saved name is gone from the folder, so the selection resets to index 0 as on
            // first run.
            this.mediaPlayer = MediaPlayer.create(getApplicationContext(), this.toneMusic[0]);
            FindShare.Tone_Pos = 0;
            FindShare.Tone_Pos_name = FindShare.removeExt(getApplicationContext(), this.toneFiles.get(0).getName());
            FindSharedPrefs.save(this.activity, FindSharedPrefs.CLAP_SELECTED_TONE, FindShare.Tone_Pos);
            FindSharedPrefs.save(this.activity, FindSharedPrefs.CLAP_SELECTED_TONE_NAME, FindShare.Tone_Pos_name);
        }
    }

    /**
     * Stops and then starts FindFlashService, but only when IS_CLAP_SERVICE_START is saved and
     * true; API 26 and later use startForegroundService.
     */
    private void startService() {
        if (FindSharedPrefs.contain(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START) && FindSharedPrefs.getBoolean(getApplicationContext(), FindSharedPrefs.IS_CLAP_SERVICE_START)) {
            stopService(new Intent(this.activity, FindFlashService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.activity.startForegroundService(new Intent(this.activity, FindFlashService.class));
            } else {
                startService(new Intent(this.activity, FindFlashService.class));
            }
        }
    }

    /**
     * Turns the picked URI into a file path and copies an audio file into the tone folder. Any
     * exception along the way, such as a missing intent or path, ends in the valid-file toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_AUDIO) {
            try {
                Uri data = intent.getData();
                String path = FindFileUtils.getPath(this, data);
                Log.e("Selected Path : ", path);
                FindShare.getFileExtension(FindFileUtils.getPath(this, data));
                if (data == null) {
                    Toast.makeText(this.activity, R.string.valid_file_error, Toast.LENGTH_SHORT).show();
                } else if (FindShare.IsAudioFile(getApplicationContext(), path)) {
                    File file = new File(path);
                    // A file already in the tone folder is not copied onto itself; an alert says
                    // it is already available.
                    if (file.getParentFile().getAbsolutePath().equals(FindShare.CLAP_TONE_DIR_PATH)) {
                        FindShare.showAlert(this.activity, getString(R.string.app_name), getString(R.string.already_avail));
                        return;
                    }
                    // The trimmed file name becomes both the copy's name and the selected tone
                    // name in copyFile's onPostExecute.
                    new copyFile(this, path, FindShare.CLAP_TONE_DIR_PATH, file.getName().trim()).execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_audio_file), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.valid_file_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The tone list is not loaded here; onResume does that after checking permissions.
     */
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.find_activity_select_alert_tone);
        this.activity = this;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        findViewByID();
        setActionBar();
        initView();
        this.mAdView = findViewById(R.id.adView);
        this.mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Stops, resets and releases the player. Afterward mediaPlayer is null, so callers can create
     * a new one.
     */
    private void resetmp() {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also sets the field to null when stop or release threw, so a broken player is never
        // reused.
        if (this.mediaPlayer != null) {
            this.mediaPlayer = null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the list views as the activity ends.
     */
    protected void onDestroy() {
        super.onDestroy();
        Log.e("call", "onDestroy");
        resetAll();
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home action follows the same path as the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Pauses the preview when the activity leaves the foreground.
     */
    protected void onPause() {
        Log.e("call", "onPause");
        try {
            pauseMP();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Handles only the select button's request. Examples: [GRANTED, GRANTED] for two missing
     * permissions opens the picker; [GRANTED, DENIED] fails the recheck while write is still
     * missing and shows a toast; an empty result leaves granted false.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            boolean granted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    // A denial opens the picker only when storage is now granted, as when the
                    // answer is for an earlier request.
                    if (checkAndRequestPermissions()) {
                        pickFromPhone();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!granted) {
                Toast.makeText(this, "Oops, you just denied the permission!", Toast.LENGTH_LONG).show();
            } else if (grantResults.length != this.neededPermissions.size()) {
                Toast.makeText(getApplicationContext(), "Oops, you just denied the permission", Toast.LENGTH_SHORT).show();
            } else {
                pickFromPhone();
            }
        }
    }

    public void onBackPressed() {
        // Restores the static selection from preferences, so tones that were previewed but not
        // saved are discarded.
        FindShare.Tone_Pos = FindSharedPrefs.getInt(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE);
        FindShare.Tone_Pos_name = FindSharedPrefs.getString(getApplicationContext(), FindShare.removeExt(getApplicationContext(), FindSharedPrefs.CLAP_SELECTED_TONE_NAME));
        // Releases the player and the list before finishing, then slides the activity out.
        resetmp();
        resetAll();
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    protected void onResume() {
        super.onResume();
        // Starts the application-wide ad load if it has not loaded yet.
        if (!FindPhoneApplication.getInstance().isLoaded()) {
            FindPhoneApplication.getInstance().LoadAds();
        }
        File[] listFiles;
        // Runs on every resume, so returning from the picker or from settings rescans the folder.
        if (checkAndRequestPermissions()) {
            File file = new File(FindShare.CLAP_TONE_DIR_PATH);
            if (!file.exists()) {
                // mkdir creates only the last folder level; if that fails, listFiles below returns
                // null.
                file.mkdir();
            }
            listFiles = file.listFiles();
            Log.e("contents", "--> " + listFiles);
            // An empty tone folder (or one holding only a directory) gets the bundled tones first
            if (listFiles == null) {
                // The folder could not be listed: the scan runs anyway, finds nothing and hides
                // the list.
                new LoadTones(this).execute();
            } else if (listFiles.length == 1) {
                if (listFiles[0].isDirectory()) {
                    new copyRawToSD(this).execute();
                } else {
                    new LoadTones(this).execute();
                }
            } else if (listFiles.length == 0) {
                new copyRawToSD(this).execute();
            } else {
                new LoadTones(this).execute();
            }
            return;
        }
        ActivityCompat.requestPermissions(this.activity, this.neededPermissions.toArray(new String[this.neededPermissions.size()]), REQUEST_STORAGE_LIST_PERMISSION);
    }

    /**
     * Shows the more-app button if the current interstitial is ready. Otherwise it drops that ad,
     * requests a new one and attaches InterstitialAdListener2.
     */
    private void loadInterstialAd() {
        if (FindPhoneApplication.getInstance().mInterstitialAd.isLoaded()) {
            this.moreAppView.setVisibility(View.VISIBLE);
            return;
        }
        FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(null);
        FindPhoneApplication.getInstance().mInterstitialAd = null;
        FindPhoneApplication.getInstance().adRequest = null;
        FindPhoneApplication.getInstance().LoadAds();
        // This runs after LoadAds, which must leave a new mInterstitialAd in place, because the
        // field was set to null just above.
        FindPhoneApplication.getInstance().mInterstitialAd.setAdListener(new InterstitialAdListener2(this));
    }
}
