/*
 * Reads the display width in pixels from the system Resources, so no Context is needed.
 */
package findapp.locateph.myappalert.common;

import android.content.res.Resources;

public class FindDisplayMetricsHandler {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
