/*
 * Turns a Uri into a filesystem path. A file: Uri returns its own path, a content: Uri is queried
 * for the media DATA column, and any other scheme, an empty result or an exception gives null.
 */
package findapp.locateph.myappalert.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class FindFileUtils {

    /**
     * The file path behind a file: Uri, or the _data column of a content: Uri; null when there is
     * none.
     */
    public static String getPath(Context context, Uri uri) {
        // Calling equalsIgnoreCase on the literal means a Uri with a null scheme compares false
        // instead of throwing.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                // A null cursor or an empty result falls through to the final return null. Only
                // the first row is ever read.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                Log.e("FindFileUtils", "getPath: " + e);
            } finally {
                // The finally block also runs on the early return inside try, so the cursor is
                // closed on every path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
