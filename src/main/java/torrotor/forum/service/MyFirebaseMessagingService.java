/*
 * Turns each incoming Firebase data message into a system notification and refreshes the launcher
 * badge. onMessageReceived first makes sure the notification channel exists on Android 8.0 and
 * later. showNotification then builds a notification that opens MainActivity, and updateBadgeCount
 * sets the badge to the number of rows in the notice table. Private-message payloads only add
 * extras for the activity, while other payloads are also stored as notices before the count is
 * taken, so the badge includes the new notice.
 */
package torrotor.forum.service;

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
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import torrotor.forum.MainActivity;
import torrotor.forum.helpers.NoticeDatabaseHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Map;

import tw.torrotor.torrotor.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private final String notificationId = "12345";
  String channelId = "my_channel_01";

  public MyFirebaseMessagingService() {
    super();
  }

  private void showNotification(Map<String, String> data) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // The feed switch defaults to on. When it is off, nothing is shown and nothing is stored,
    // though the badge is still refreshed afterwards.
    boolean needNotification = prefs.getBoolean("chkFeedSwitch", true);
    if (!needNotification) {
      return;
    }
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("onStartFragment", "4");
    // The ispm value is compared case-insensitively, and a missing key counts as not a private
    // message.
    if ("true".equalsIgnoreCase(data.get("ispm"))) {
      Bundle bundle = new Bundle();
      bundle.putString("onStartPageItem", "2");
      bundle.putString("onStartPlid", data.get("plid"));
      intent.putExtras(bundle);
    } else {
      // 如果是notice 寫进數据库
      NoticeDatabaseHelper helper = new NoticeDatabaseHelper(this);
      helper.insertNotice(data.get("noticeid"),
          data.get("author"),
          data.get("dateline"),
          data.get("authorid"),
          data.get("note")
          );
      helper.close();
    }

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras,
    // so only the latest message's extras reach the activity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
    mBuilder.setSmallIcon(R.mipmap.toolbar_2);
    // The sender is taken from "_from" when that key is present, and from "author" otherwise.
    mBuilder.setContentTitle(getString(R.string.notice_new) +
        getString(R.string.notice_new_from)+" "+(data.containsKey("_from") ? data
            .get("_from") : data.get("author")) );

    // The body is taken from "message", or from "note" when "message" is absent, with HTML tags
    // stripped to plain text.
    mBuilder.setContentText(Html.fromHtml(data.containsKey("message") ? data.get("message") : data.get("note"))
        .toString());
    mBuilder.setAutoCancel(true);
    mBuilder.setSound(notificationSound);

    mBuilder.setContentIntent(pendingIntent);
    mBuilder.setLights(Color.WHITE, 1000, 300);

    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The fixed id makes each new notification replace the previous one instead of stacking.
    mNotifyMgr.notify(12345, mBuilder.build());
  }

  public static void updateBadgeCount(Context context) {
    SQLiteOpenHelper helper = new NoticeDatabaseHelper(context);
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT id as _id, * FROM notice", null);
    int count = cursor.getCount();
    cursor.close();
    db.close();
    helper.close();

    // Any exception from applyCount is ignored, so message handling still finishes normally when
    // the badge can't be set.
    try {
      ShortcutBadger.applyCount(context, count);
    } catch (Exception e) {
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    createNotificationChannel();
    showNotification(remoteMessage.getData());
    updateBadgeCount(this);
  }

  public void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The id must match the channelId used by the builder. Re-creating an existing channel leaves
    // the user's settings for that channel unchanged.
    NotificationChannel mChannel = new NotificationChannel(channelId, "my_channel",
        NotificationManager.IMPORTANCE_HIGH);
    // Configure the notification channel.
    mChannel.setDescription("This is my channel");

    mChannel.enableLights(true);
    mChannel.setLightColor(Color.WHITE);

    mChannel.enableVibration(true);

    // The values alternate between wait and vibrate durations in milliseconds, starting with a 100
    // ms wait.
    long[] patternV1 =
        new long[]{100,  200,  300,  400,  500, 400,  300,  200, 400};
    mChannel.setVibrationPattern(patternV1);

    mChannel.setShowBadge(true);

    mNotificationManager.createNotificationChannel(mChannel);
  }
}
