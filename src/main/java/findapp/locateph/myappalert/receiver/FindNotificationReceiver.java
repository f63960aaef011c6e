/*
 * Broadcast receiver that builds an ongoing notification which opens FindFlashOnClapActivity when
 * tapped. It posts or removes that notification depending on a saved clap-notify flag. Each
 * broadcast rebuilds the channel id, the pending intent and the builder. On Android O and above it
 * also registers the channel before posting. Notification id 1 is used both to post and to cancel,
 * so repeated broadcasts replace or clear the same entry.
 */
package findapp.locateph.myappalert.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.activity.FindFlashOnClapActivity;
import findapp.locateph.myappalert.common.FindSharedPrefs;

public class FindNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        Log.e("FindNotificationReceiver", "receive");
        NotificationManager manager;
        // The builder and the channel created below must share this id, which is built from the
        // app name; changing the suffix would post to a different channel.
        final String CHANNEL_ID = context.getResources().getString(R.string.app_name) + " ChannelId12"; // The id of the channel.
        final String CHANNEL_NAME = context.getResources().getString(R.string.app_name) + " Channel";
        NotificationCompat.Builder builder;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(context, FindFlashOnClapActivity.class);
        intent.putExtra("fromNoti", "");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched from a receiver
        // context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each broadcast
        // and replaces its extras instead of adding a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon128)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.content_notification))
                .setSound(soundUri) //This sets the sound to play
                .setOngoing(true).setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // Channels exist only from Android O; creating an existing id again does not duplicate it.
        // Below O the builder's sound and vibration settings apply directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(mChannel);
        }
        // A NullPointerException from the preference lookup or the manager is swallowed, and the
        // notification is left as it was.
        try {
            if (FindSharedPrefs.getBoolean(context, FindSharedPrefs.IS_CLAP_NOTIFY)) {
                // Id 1 must match the cancel below, so turning the flag off removes this same
                // notification.
                manager.notify(1, builder.build());
            } else {
                manager.cancel(1);
            }
        } catch (NullPointerException e) {
        }
    }
}
