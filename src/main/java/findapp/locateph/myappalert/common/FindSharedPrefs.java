/*
 * Wraps one private SharedPreferences file and defines the key names stored in it. Every getter
 * reads through getPrefs and returns 0, 0.0f, "" or false for an absent key unless a default is
 * passed. Every writer applies a single edit and commits it synchronously on the calling thread. A
 * key must be read with the same type it was saved with, because SharedPreferences throws
 * ClassCastException on a mismatch. Booleans are written through savePref, and the other types
 * share the save overloads.
 */
package findapp.locateph.myappalert.common;

import android.content.Context;
import android.content.SharedPreferences;

public class FindSharedPrefs {
    public static final String SPLASH_AD_DATA = "Ad_data";
    public static final String FULL_AD_IMAGE = "full_ad_image";

    private static final String SHARED_PREFS_FILE_NAME = "clap_to_find_phone_shared_prefs";
    public static final String AccessToken = "AccessToken";
    public static final String ProfileId = "ProfileId";
    public static final String DEVICE_ID = "device_id";
    public static final String AD_INDEX = "ad_index";
    public static final String URL_INDEX = "URL_INDEX";
    /**
     * Unlike the constants above, these key names are non-final static fields. Code that reassigns
     * one changes which stored value the key points to.
     */
    public static String All_APPS = "all_apps";
    public static String SELECTED_TONE = "selected_tone";
    public static final String COUNT = "more_app_count";

    public static String BATTERY_PERCENT = "battery_percent";
    public static String FLASH_COUNT = "flash_count";
    public static String FLASH_ON_DELAY = "flash_on_delay";
    public static String FLASH_OFF_DELAY = "flash_off_delay";

    public static String IS_FLASH_ON = "is_flash_on";
    public static String IS_SCREEN_OFF = "is_screen_off";
    public static String IS_ALARM_ACTIVE = "is_alarm_active";

    public static String IS_DND_MODE = "is_dnd_mode";
    public static String IS_IN_NORMAL_MODE = "is_in_normal_mode";
    public static String IS_IN_VIBRATE_MODE = "is_in_vibrate_mode";
    public static String IS_IN_SILENT_MODE = "is_in_silent_mode";
    public static String IS_ONLY_WHEN_LOCKED = "is_only_when_locked";

    public static String PIN = "pin";

    public static String DT_FLASH_OFF_DELAY = "dt_flash_off_delay";
    public static String DT_FLASH_ON_DELAY = "dt_flash_on_delay";

    public static String CLAP_FREQUENCY = "clap_frequency";

    public static String IS_CLAP_NOTIFY = "is_clap_notify";
    public static String IS_CLAP_FLASH = "is_clap_flash";
    public static String CLAP_FLASH_ON_DELAY = "clap_flash_on_delay";
    public static String CLAP_FLASH_OFF_DELAY = "clap_flash_off_delay";

    public static String IS_CLAP_SERVICE_START = "is_clap_service_start";
    public static String IS_CALL_SERVICE_START = "is_call_service_start";
    public static String IS_MSG_SERVICE_START = "is_msg_service_start";

    public static String DATE_FROM = "date_from";
    public static String DATE_TO = "date_to";

    public static String TIME_FROM = "time_from";
    public static String TIME_TO = "time_to";

    public static String CLAP_SELECTED_TONE = "clap_selected_tone";
    public static String CLAP_SELECTED_TONE_NAME = "clap_selected_tone_name";

    public static String IS_ON_DEACTIVATE = "is_on_deactive";
    public static String SELECTED_TONE_NAME = "selected_tone_name";

    /**
     * Like the writers, this blocks until the removal is committed.
     */
    public static void removeKey(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }

    /**
     * True whatever type the stored value has. The default seeders in FindShare rely on this to
     * write only the keys that are missing.
     */
    public static boolean contain(Context context, final String name) {
        return getPrefs(context).contains(name);
    }

    private static SharedPreferences getPrefs(Context context) {
        // Renaming the file would leave all previously stored values behind in the old file.
        return context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as 0, so use the overload with a default when 0 is a valid stored value.
     */
    public static long getLong(Context context, final String name) {
        return getPrefs(context).getLong(name, 0);
    }

    public static long getLong(Context context, final String name, long defaultvalue) {
        return getPrefs(context).getLong(name, defaultvalue);
    }

    /**
     * A missing key reads as an empty string. The overload below takes a default chosen by the
     * caller, which may be null.
     */
    public static String getString(Context context, final String name) {
        return getPrefs(context).getString(name, "");
    }

    public static String getString(Context context, final String name, String defaultValue) {
        return getPrefs(context).getString(name, defaultValue);
    }

    public static int getInt(Context context, final String name) {
        return getPrefs(context).getInt(name, 0);
    }

    public static int getInt(Context context, final String name, int defaultvalue) {
        return getPrefs(context).getInt(name, defaultvalue);
    }

    public static boolean getBoolean(Context context, final String name) {
        return getPrefs(context).getBoolean(name, false);
    }

    public static boolean getBoolean(Context context, final String name, boolean defaultvalue) {
        return getPrefs(context).getBoolean(name, defaultvalue);
    }

    public static float getFloat(Context context, final String name) {
        return getPrefs(context).getFloat(name, 0.0f);
    }

    public static float getFloat(Context context, final String name, float defaultvalue) {
        return getPrefs(context).getFloat(name, defaultvalue);
    }

    public static void save(Context context, final String name, final String value) {
        getPrefs(context).edit().putString(name, value).commit();
    }

    /**
     * int and long are separate types here. A value saved with this overload must be read with
     * getInt, since getLong on it throws ClassCastException.
     */
    public static void save(Context context, final String name, final int value) {
        getPrefs(context).edit().putInt(name, value).commit();
    }

    /**
     * This is the only writer for booleans, and it is named savePref rather than save.
     */
    public static void savePref(Context context, final String name, final boolean value) {
        getPrefs(context).edit().putBoolean(name, value).commit();
    }

    public static void save(Context context, final String name, final float value) {
        getPrefs(context).edit().putFloat(name, value).commit();
    }

    public static void save(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    // Clears all preferences but keeps the device id
    public static void clearPrefs(Context context) {
        // The id is read before clear() so that it survives the wipe. If none was stored, it reads
        // as an empty string and that is saved, so contain reports DEVICE_ID as present
        // afterwards.
        String device_id = FindSharedPrefs.getString(context, DEVICE_ID);
        FindSharedPrefs.getPrefs(context).edit().clear().commit();
        FindSharedPrefs.save(context, DEVICE_ID, device_id);
    }
}
