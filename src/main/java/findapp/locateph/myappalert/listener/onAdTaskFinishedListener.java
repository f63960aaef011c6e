/*
 * Callback with no arguments, fired once an ad task completes.
 */
package findapp.locateph.myappalert.listener;

public interface onAdTaskFinishedListener {
    void onAdTaskFinished();

}
