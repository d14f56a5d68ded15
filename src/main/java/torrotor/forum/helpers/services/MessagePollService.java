/*
 * Checks for new notices and private messages every five seconds while the feed switch is on and a
 * network is up, and shows one system notification for each kind. onStartCommand schedules a
 * TimerTask on the daemon timer made in onCreate. Each tick logs in through UserSession and then
 * drives a NoticeManager built on the first tick: its finished callback posts or cancels the
 * notice notification, and its checkNewNotice callbacks post or cancel the message notification.
 * Two id lists stop a notice id or conversation plid being announced twice while the service
 * lives, and onDestroy stops the timer and frees the wake lock.
 */
package torrotor.forum.helpers.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import torrotor.forum.MainActivity;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.NoticeManager;
import torrotor.forum.net.UserSession;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tw.torrotor.torrotor.R;

/*
 * 每5秒在联网时检查新通知与新私信，并显示系统通知
 */
public class MessagePollService extends Service {
    /**
     * Daemon timer, so its thread does not keep the process alive; onDestroy cancels it and drops
     * the reference.
     */
    public Timer timer;
    UserSession session;
    PowerManager powerManager;
    /**
     * Created in onCreate as a PARTIAL_WAKE_LOCK, held only around the scheduling in
     * onStartCommand, and released in onDestroy if still held.
     */
    PowerManager.WakeLock wakeLock;
    ConnectivityManager connectivityManager;
    /**
     * Built lazily on the first tick that gets past login, then reused by every later tick, so its
     * finished callback is set only once.
     */
    NoticeManager messageLoader;
    private SharedPreferences prefs;
    /**
     * Plids already notified; an id stays here for the service's life, so a conversation already
     * announced is skipped on later ticks even if it gets another message.
     */
    private final ArrayList<Integer> shownPmIds = new ArrayList<>();
    /**
     * Notice ids already notified, compared against the id of the latest notice each time a load
     * finishes.
     */
    private final ArrayList<Integer> shownNoticeIds = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer(true);
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "torrotor.forum:MyWakeLock");
        // Shared with MyFirebaseMessagingService, which reads the same chkFeedSwitch key from
        // these default preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // From API 26 a notification shows only on an existing channel. Its own id, so that the push
        // service's channel keeps the settings that it creates it with.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("message_poll", NotificationManagerCompat.IMPORTANCE_HIGH).setName("Messages").build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled before the fields the ticks read are nulled, so no new tick starts after they
        // are cleared.
        timer.cancel();
        timer = null;
        session = null;
        // Checked first because releasing a wake lock that is not held throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        connectivityManager = null;
        prefs = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        ForumUtils.init(this);
        // A new session on each start command; a tick uses whichever session the field holds when
        // it runs.
        session = new UserSession(this);
        wakeLock.acquire();
        // First tick after 5000 ms, then one every 5000 ms measured from the scheduled times, so
        // after a late tick the next ones run sooner to catch up.
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The switch defaults to on when the key was never written.
                if (prefs.getBoolean("chkFeedSwitch", true)) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // No active network gives null and counts as offline; a link that is still
                    // connecting already counts as connected.
                    boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

                    if (isConnected) {
                        session.loginAndRun(new Runnable() {
                            @Override
                            public void run() {
                                if (messageLoader == null) {
                                    messageLoader = new NoticeManager(MessagePollService.this, true);
                                    messageLoader.setOnFinished(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A count of 0 cancels notification 12345; a positive
                                            // count posts about the latest notice and folds the
                                            // total into the title.
                                            int count = messageLoader.getNoticeCount();
                                            if (count > 0) {
                                                Cursor cursor = messageLoader.getLatestNotice();
                                                int noticeId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                                                // Returning here sends no broadcast and leaves any
                                                // notification already posted for this notice in
                                                // place.
                                                if (shownNoticeIds.contains(noticeId)) {
                                                    cursor.close();
                                                    return;
                                                }
                                                shownNoticeIds.add(noticeId);
                                                Intent broad = new Intent();
                                                // Same NEW_PM action as the message path below, so a
                                                // receiver cannot tell notices from messages by the
                                                // action alone.
                                                broad.setAction("NEW_PM");
                                                sendBroadcast(broad);

                                                // The stored message is HTML; fromHtml strips it to
                                                // plain text for the notification body.
                                                String message = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("message"))).toString();
                                                final NotificationCompat.Builder builder = new NotificationCompat.Builder(MessagePollService.this, "message_poll");
                                                builder.setSmallIcon(R.mipmap.toolbar_2);
                                                // With count 3 and author A the title is notice_new,
                                                // notice_new_from, a space and A, then
                                                // notice_new_and, a space, 3 and notice_new_msg;
                                                // with count 1 it ends after the author.
                                                builder.setContentTitle(getString(R.string.notice_new) +
                                                        getString(R.string.notice_new_from) + " " +
                                                        cursor.getString(cursor.getColumnIndexOrThrow("author")) +
                                                        (count > 1 ? getString(R.string.notice_new_and) + " " + count + getString(R.string.notice_new_msg) : ""));
                                                builder.setContentText(message);
                                                builder.setAutoCancel(true);

                                                Intent broadIntent = new Intent(MessagePollService.this, MainActivity.class);
                                                broadIntent.putExtra("onStartFragment", "4");
                                                // Request code 0 with FLAG_UPDATE_CURRENT: a later
                                                // PendingIntent to MainActivity with the same code
                                                // replaces these extras, the message path's
                                                // included.
                                                PendingIntent broadPending = PendingIntent.getActivity(MessagePollService.this, 0, broadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                builder.setContentIntent(broadPending);
                                                // White light, 1000 ms on and 300 ms off.
                                                builder.setLights(Color.WHITE, 1000, 300);                  //led
                                                Notification notification = builder.build();
                                                // The added defaults and FLAG_SHOW_LIGHTS act before
                                                // API 26; from API 26 the channel's settings decide
                                                // sound, vibration and lights.
                                                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                                        | Notification.DEFAULT_LIGHTS;  //sound, vibrate, lights
                                                notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                                                NotificationManager notificationManager =
                                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                                // Id 12345 is also used by
                                                // MyFirebaseMessagingService, so a push notification
                                                // and a polled notice replace each other.
                                                notificationManager.notify(12345 /*ID of notification*/, notification);
                                                cursor.close();
                                            } else {
                                                NotificationManager notificationManager =
                                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                // No notices left clears the notice notification,
                                                // whichever service posted it.
                                                notificationManager.cancel(12345 /*ID of notification*/);
                                            }
                                        }
                                    });
                                }

                                messageLoader.loadNotices();
                                // checkNewNotice takes two callbacks: the first posts the private
                                // message notification, the second cancels it.
                                messageLoader.checkNewNotice(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The plid is both the key for skipping repeats and the
                                        // conversation id handed to MainActivity.
                                        int plid = messageLoader.getPlid();
                                        if (shownPmIds.contains(plid)) {
                                            return;
                                        }
                                        shownPmIds.add(plid);
                                        Intent broad = new Intent();
                                        broad.setAction("NEW_PM");
                                        sendBroadcast(broad);

                                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(MessagePollService.this, "message_poll");
                                        builder.setSmallIcon(R.mipmap.toolbar_2);
                                        builder.setContentTitle(getString(R.string.notice_new));
                                        // Text is the last author, " : ", then the last message
                                        // with its HTML stripped.
                                        builder.setContentText(messageLoader.getLastAuthor() + " : " + Html.fromHtml(messageLoader.getLastMessage()).toString());
                                        builder.setAutoCancel(true);

                                        Intent broadIntent = new Intent(MessagePollService.this, MainActivity.class);
                                        broadIntent.putExtra("onStartFragment", "4");
                                        // Unlike the notice path, also passes page item 2 and the
                                        // plid for MainActivity to read.
                                        broadIntent.putExtra("onStartPageItem", 2);
                                        broadIntent.putExtra("onStartPlid", plid);
                                        PendingIntent broadPending = PendingIntent.getActivity(MessagePollService.this, 0, broadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        builder.setContentIntent(broadPending);
                                        builder.setLights(Color.WHITE, 1000, 300);
                                        Notification notification = builder.build();
                                        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                                | Notification.DEFAULT_LIGHTS;
                                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                                        NotificationManager notificationManager =
                                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Id 123456 differs from the notice id, so a message
                                        // notification and a notice notification can show
                                        // together.
                                        notificationManager.notify(123456 /*ID of notification*/, notification);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationManager notificationManager =
                                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Cancels only the message notification; the notice
                                        // notification stays.
                                        notificationManager.cancel(123456);
                                    }
                                });
                            }
                        });
                    }
                } } },
                5000, 5000);
        // The wake lock spans only the scheduling call, not the ticks that run later on the timer
        // thread.
        wakeLock.release();
        // The base Service chooses the restart mode used if the system kills the service.
        return super.onStartCommand(intent, flags, startId);
    }

}
