/*
 * Callback with three signals for a gift ad task: finished, reload needed, and ad available.
 */
package findapp.locateph.myappalert.listener;

public interface onGiftAdTaskFinishedListener {
    void onAdTaskFinished();

    void onAdTaskReload();

    void onAdAvailable();

}
