/*
 * Receives Firebase push messages and registration tokens. For each message it first makes sure
 * the notification channel exists, then posts a notification, saving every push that is not a
 * private message as a notice in the local database, and last recounts the stored notices for the
 * launcher badge. A new token goes into the default preferences under "token", the key
 * InstanceIdResetService clears, and is registered for push only while a user is logged in.
 */
package torrotor.forum.helpers.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import torrotor.forum.MainActivity;
import torrotor.forum.markup.ApiDatabaseHelper;
import torrotor.forum.net.UserSession;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Map;

import tw.torrotor.torrotor.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel for push notifications, separate from MessagePollService's message_poll channel.
     */
    String channelId = "my_channel_01";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Runs for every message, so the channel exists before the first notify.
        createNotificationChannel();
        Map<String, String> data = message.getData();
        showNotification(data);
        // Called after showNotification, so a notice it just saved is already counted.
        refreshBadgeCount(this);
    }

    @Override
    public void onNewToken(String token) {
        //FCM will invoke onNewToken() whenever a new registration token is generated.
        super.onNewToken(token);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putString("token", token).apply(); //save the data to shared preferences
        // Without a login the token is only stored.
        boolean logged = UserSession.isLoggedIn();
        if (logged) {
            UserSession.registerPush(this);
        }
    }

    public static void refreshBadgeCount(Context context) {
        SQLiteOpenHelper mDbHelper = new ApiDatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String SQL = "SELECT id as _id, * FROM notice";
        Cursor cursor = db.rawQuery(SQL, null);
        // getCount is the number of stored notices; the _id alias does not change it.
        int count = cursor.getCount();
        cursor.close();
        // Cursor, database and helper are closed before the badge call, so a badger exception
        // leaves nothing open.
        db.close();
        mDbHelper.close();
        try {
            // A count of 0 removes the badge.
            ShortcutBadger.applyCount(context, count);
        }catch (Exception e) {
            // 角标更新失败时忽略
        }
    }

    private void showNotification(Map<String, String> data) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enabled = pref.getBoolean("chkFeedSwitch", true);
        // When the switch is off nothing is saved or posted, yet onMessageReceived still recounts
        // the badge.
        if (enabled) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("onStartFragment", "4");
            String isPm = data.get("ispm");
            // "ispm" is compared as text. Private messages only get open-chat extras. Every other
            // push, one without the key too, is stored as a notice, so only those raise the badge
            // count.
            if ("true".equalsIgnoreCase(isPm)) {
                Bundle bundle = new Bundle(); //向MainActivity发消息
                // Extras are strings here: a plid of 7 gives onStartPageItem "2" and onStartPlid
                // "7".
                bundle.putString("onStartPageItem", "2");
                bundle.putString("onStartPlid", data.get("plid"));
                intent.putExtras(bundle);
            } else{
                ApiDatabaseHelper noticeDb = new ApiDatabaseHelper(this);
                // Fields come straight from the push data; a missing key is passed on as null.
                noticeDb.saveNotice(data.get("noticeid"), data.get("author"), data.get("dateline"), data.get("authorid"), data.get("note"));
                noticeDb.close();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT: a later PendingIntent to MainActivity with
            // the same code replaces these extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0/*Request code*/,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String htmlStr;
            // A push without a message key shows its note instead; a note of "<b>hi</b>" displays
            // as hi.
            if (data.containsKey("message")) {
                htmlStr = data.get("message");
            } else{
                htmlStr = data.get("note");
            }
            String message = Html.fromHtml(htmlStr).toString();
            // The sender in the title is _from when that key is present, otherwise author.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.toolbar_2)
                    .setContentTitle(this.getString(R.string.notice_new) + getString(R.string.notice_new_from)
                            + " " + (data.containsKey("_from") ? data.get("_from") : data.get("author")))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent).setLights(Color.WHITE, 1000, 300);     //setLights

            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 12345 is shared with MessagePollService's notice notification, so each replaces
            // the other.
            notificationManager.notify(12345 /*ID of notification*/,
                    notificationBuilder.build());
        }
    }

    public void createNotificationChannel() {
        // Older versions have no channels, and NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Create the NotificationChannel, but only on API 26+
        NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Creating a channel whose id already exists keeps its current importance; only the name
        // and description are updated.
        NotificationChannel channel = new NotificationChannel(channelId, "my_channel", importance);
        channel.setDescription("This is my channel");
        channel.enableLights(true);// Sets whether notifications posted to this channel should display notification lights
        channel.setLightColor(Color.WHITE);
        channel.enableVibration(true);// Sets whether notification posted to this channel should vibrate.
        // Values in milliseconds alternate between waiting and vibrating, starting with a 100 ms
        // wait.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});// Sets the vibration pattern for notifications posted to this channel.
        channel.setShowBadge(true); //showBadge
        systemService.createNotificationChannel(channel);
    }
}
