/*
 * Holds static helpers and shared static state for the find-phone features. The three
 * default-setting methods seed first-run values into FindSharedPrefs, writing a key only when it
 * is absent so later user choices persist, and isRingerModeAllowed reads back the ringer flags one
 * of them seeds. The other methods are stateless utilities: filename and extension parsing, an
 * audio MIME check, a foreground notification for Android O and later, and builders for alert and
 * progress dialogs. The public static fields are plain globals that any caller can read or
 * overwrite.
 */
package findapp.locateph.myappalert.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.model.ClapSubCatModel;

import java.io.File;
import java.util.ArrayList;

public class FindShare {

    public static final String CALLER_ANNOUNCE = "caller_name_announce";
    public static final String SMS_ANNOUNCE = "sms_announce";
    public static final String TEXT_CALLER_BEFORE = "text_caller_before";
    public static final String TEXT_CALLER_AFTER = "text_caller_after";
    public static final String TEXT_SMS_BEFORE = "text_sms_before";
    public static final String TEXT_SMS_AFTER = "text_after_sms";
    public static final String SMS_CONTENT_ANNOUNCE = "sms_content_announce";
    public static final String LAST_REPEAT = "last_repeat";
    public static final String LAST_REPEAT_SMS = "last_repeat_sms";
    public static final String SPEED_CONTROL = "speed_control";
    public static final String PITCH_SOUND = "pitch_sound";
    public static final String SPEAKER_VOL = "speaker_volume";
    public static final String IS_CONTROL_SPEED = "is_control_speed";

    public static String selected_tab = "HOME";
    public static boolean isLockBrdcastAlive;
    public static boolean isCallBrdcastAlive;
    public static String Tone_Pos_name = "";
    public static String ntv_img;
    public static String ntv_inglink;
    public static int AD_index = 0;
    public static int lastRepeat_no = 0;
    public static int lastRepeat_no_sms = 1;

    /**
     * Seeds the clap defaults: frequency 4, notify and flash off, and on and off delays of 100.
     * The two delay keys are checked as a pair, so if either is missing both are rewritten. For
     * example, a stored on-delay of 250 with no off-delay becomes 100 and 100.
     */
    public static void setClapDefaultSharedPrefs(Context context) {
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.CLAP_FREQUENCY)) {
            FindSharedPrefs.save(context, FindSharedPrefs.CLAP_FREQUENCY, 4);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_CLAP_NOTIFY)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_CLAP_NOTIFY, false);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_CLAP_FLASH)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_CLAP_FLASH, false);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.CLAP_FLASH_ON_DELAY) || !FindSharedPrefs.contain(context, FindSharedPrefs.CLAP_FLASH_OFF_DELAY)) {
            FindSharedPrefs.save(context, FindSharedPrefs.CLAP_FLASH_ON_DELAY, 100);
            FindSharedPrefs.save(context, FindSharedPrefs.CLAP_FLASH_OFF_DELAY, 100);
        }
    }

    /**
     * Keeps the text before the first dot, not the last, so "ring.tone.mp3" gives "ring" and
     * ".mp3" gives an empty string. A name without a dot comes back unchanged, and filename must
     * not be null. The context argument is never read.
     */
    public static String removeExt(Context context, String filename) {
        String name = "";
        if (filename.contains(".")) {
            String[] arr = filename.split("\\.");
            name = arr[0];
        } else name = filename;
        return name;
    }

    /**
     * True if the device reports any camera, whether front, back or external.
     */
    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Seeds the DT_ flash defaults. As in the clap version, both delays are reset to 100 when
     * either key is missing.
     */
    public static void setDefaultSharedPrefs(Context context) {
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_FLASH_ON)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_FLASH_ON, false);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.DT_FLASH_ON_DELAY) || !FindSharedPrefs.contain(context, FindSharedPrefs.DT_FLASH_OFF_DELAY)) {
            FindSharedPrefs.save(context, FindSharedPrefs.DT_FLASH_ON_DELAY, 100);
            FindSharedPrefs.save(context, FindSharedPrefs.DT_FLASH_OFF_DELAY, 100);
        }
    }

    /**
     * The defaults turn the call service on and the message service off, allow flashing in all
     * three ringer modes, turn lock-only and DND off, and set a flash count of 3 and a battery
     * percent of 10. The three ringer flags all become true if any one is missing, and both flash
     * delays become 100 if either is missing.
     */
    public static void setFlashDefaultSharedPrefs(Context context) {
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_CALL_SERVICE_START)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_CALL_SERVICE_START, true);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_MSG_SERVICE_START)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_MSG_SERVICE_START, false);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_IN_NORMAL_MODE) || !FindSharedPrefs.contain(context, FindSharedPrefs.IS_IN_VIBRATE_MODE) || !FindSharedPrefs.contain(context, FindSharedPrefs.IS_IN_SILENT_MODE)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_IN_NORMAL_MODE, true);
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_IN_VIBRATE_MODE, true);
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_IN_SILENT_MODE, true);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_ONLY_WHEN_LOCKED, false);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.FLASH_COUNT)) {
            FindSharedPrefs.save(context, FindSharedPrefs.FLASH_COUNT, 3);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.BATTERY_PERCENT)) {
            FindSharedPrefs.save(context, FindSharedPrefs.BATTERY_PERCENT, 10);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.FLASH_ON_DELAY) || !FindSharedPrefs.contain(context, FindSharedPrefs.FLASH_OFF_DELAY)) {
            FindSharedPrefs.save(context, FindSharedPrefs.FLASH_ON_DELAY, 100);
            FindSharedPrefs.save(context, FindSharedPrefs.FLASH_OFF_DELAY, 100);
        }
        if (!FindSharedPrefs.contain(context, FindSharedPrefs.IS_DND_MODE)) {
            FindSharedPrefs.savePref(context, FindSharedPrefs.IS_DND_MODE, false);
        }
    }

    /**
     * True when the saved IS_IN_*_MODE flag for the phone's current ringer mode allows a flash.
     */
    public static boolean isRingerModeAllowed(Context context) {
        // The default branch covers RINGER_MODE_SILENT and any other value. getBoolean falls back
        // to false, so every mode reports not allowed until setFlashDefaultSharedPrefs has seeded
        // the flags.
        switch (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_IN_NORMAL_MODE);
            case AudioManager.RINGER_MODE_VIBRATE:
                return FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_IN_VIBRATE_MODE);
            default:
                return FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_IN_SILENT_MODE);
        }
    }

    public static boolean isAdShow = false;

    public static Notification setNotification(Context context) {
        // Below Android O this returns null, so callers must check the result. On O and later the
        // channel has to exist before the builder uses its id, and creating it again with the same
        // id leaves the existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("onCreate: ", "in notification");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("service_channel", "Channel title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "service_channel");
            // Android refuses a foreground notification that has no small icon.
            builder.setSmallIcon(R.drawable.icon128);
            builder.setContentTitle("");
            builder.setContentText("");

            return builder.build();
        } else {
            return null;
        }
    }

    public static boolean IsFromDontTouchAlarm = false;

    /**
     * The text after the last dot is the extension. For example, "Beep.MP3" is lowercased to
     * "mp3", which MimeTypeMap maps to an audio/ type, so the result is true. A path with no dot
     * uses the whole path as the extension, which normally has no MIME type, and any unknown
     * extension also returns false.
     */
    public static Boolean IsAudioFile(Context context, String path) {
        String[] words = path.split("\\.");
        String ext = words[words.length - 1];

        if (ext == null)
            return false;

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(ext.toLowerCase());

        return type != null && type.startsWith("audio/");
    }
    /**
     * Both paths are built once, when the class loads, from the external storage root;
     * TONE_DIR_PATH is a subfolder of CLAP_TONE_DIR_PATH.
     */
    public static String CLAP_TONE_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "Clap to Find Phone";
    public static String TONE_DIR_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "Clap to Find Phone" + File.separator + "Dont Touch My Phone";
    /**
     * The path is turned into a file URI so that getFileExtensionFromUrl can parse it, and the
     * result is lowercased, so "/x/Alarm.WAV" gives "wav".
     */
    public static String getFileExtension(String filePath) {
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension.toLowerCase();
    }

    public static ArrayList<ClapSubCatModel> more_apps_data = new ArrayList<>();
    public static int position, screenWidth, screenHeight;
    public static boolean IsFromNotification;
    public static PowerManager.WakeLock wakeLock, wakeUnLock;
    public static int Tone_Pos = 0;

    /**
     * The dialog is shown at once, and the null listener makes OK simply dismiss it. The Activity
     * must still be alive, because showing needs its window.
     */
    public static void showAlert(Activity context, String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);

        alert.show();
    }

    /**
     * Builds an untitled dialog on a transparent background that the user cannot cancel, but does
     * not show it; the caller must show and dismiss it. An empty msg hides the text view, and msg
     * must not be null because equals is called on it.
     */
    public static Dialog showProgress(Context context, String msg) {
        final Dialog dialog = new Dialog(context, R.style.MyTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View view = LayoutInflater.from(context).inflate(R.layout.find_dialog_progress, null);
        dialog.setContentView(view);
        TextView tv = view.findViewById(R.id.text);
        if (msg.equals("")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(msg);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A newly built ProgressDialog is not showing yet, so the else branch shows it. The
     * background, progress drawable and custom layout are applied after show. Any exception from
     * show is printed, and the dialog is returned anyway.
     */
    public static ProgressDialog createProgressDialog(Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext, R.style.MyTheme);
        try {
            if (dialog.isShowing())
            {
                dialog.dismiss();
                createProgressDialog(mContext);
            }
            else
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setProgressDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.colorPrimary)));
        dialog.setContentView(R.layout.find_custom_dialog_layout);
        return dialog;
    }
}
