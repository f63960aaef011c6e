/*
 * Broadcast receiver that logs each intent it receives and shows a toast for it. It stores the
 * context and reads the action. A screen-off or screen-on action also gets its own log line and a
 * second toast. Nothing else happens for these or any other actions.
 */
package findapp.locateph.myappalert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class FindDeviceLockManager extends BroadcastReceiver {

    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("FindDeviceLockManager","onReceive");
        Toast.makeText(context, "FindDeviceLockManager onReceive", Toast.LENGTH_LONG).show();
        mContext = context;
        String action = intent.getAction();
        Log.e("FindDeviceLockManager","action --> "+action);
        // Only these two actions get a second toast; any other action stops after the first log,
        // toast and action log.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.i("Check", "Screen went OFF");
            Toast.makeText(context, "screen OFF", Toast.LENGTH_LONG).show();

        }
        else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.i("Check", "Screen went ON");
            Toast.makeText(context, "screen ON", Toast.LENGTH_LONG).show();

        }
    }
}
