/*
 * Wraps the app's default SharedPreferences so callers can read and write ints, booleans and
 * strings by key without handling editors. Each put opens a new editor and commits it.
 */
package findapp.locateph.myappalert.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small key-value store over the default preferences file. Missing keys give 0, false or "".
 */
public class FindTinyDB {
    /**
     * This is the same file PreferenceManager hands out by default, so any other code reading the
     * default preferences sees values written here.
     */
    private SharedPreferences preferences;

    public FindTinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        // commit writes synchronously before it returns, so a read right after sees the value, but
        // it blocks the calling thread on disk.
        preferences.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
