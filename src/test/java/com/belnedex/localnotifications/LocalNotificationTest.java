/*
 * Drives LocalNotification through Robolectric's simulated clock. Each test schedules
 * notifications as JSON and advances the main looper so the auto-scheduled alarms fire. It then
 * checks the posted status-bar notifications and the messages logged for the game. By default the
 * process is marked cached, so the game counts as backgrounded. Some tests switch it to foreground
 * or clear the current activity instead.
 */
package com.belnedex.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private UnityPlayerActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void startGame() {
        // Alarms then run as main-looper tasks at their trigger time, so advance can fire them.
        ShadowAlarmManager.setAutoSchedule(true);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cached importance makes the game count as not in the foreground, so by default
        // notifications are posted.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Replaces the process list with one entry for this pid, the process whose importance the
     * foreground check reads.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(Collections.singletonList(process));
    }

    private void schedule(int id, double seconds, String title, String text) throws Exception {
        // Only these four fields are set; every other key of the notification data stays absent.
        JSONObject json = new JSONObject().put("notification-identifier", id).put("fire-after-seconds", seconds)
            .put("content-title", title).put("content-text", text);
        LocalNotification.scheduleLocalNotification(activity, json.toString());
    }

    private static void advance(double seconds) {
        // Example: 20.5 seconds idles 20500 ms; any fraction below a millisecond is dropped by the
        // cast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long)(seconds * 1000)));
    }

    /** "id title: text" for each posted notification, by id. */
    private List<String> posted() {
        List<String> posted = new ArrayList<String>();
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            posted.add(notification.getId() + " " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
                + ": " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        // Sorting makes the order independent of how the manager lists them; the ids here are
        // single digits, so text order equals id order.
        Collections.sort(posted);
        return posted;
    }

    /** The notification data of each message that reached the game. */
    private static List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        // The log keeps every message since the test began, so each call returns all of them,
        // oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            assertTrue(item.msg.startsWith("LocalNotifications.DidReceiveLocalNotification "));
            // The JSON starts after the first space, the one that follows the method name.
            messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
        }
        return messages;
    }

    @Test
    public void firesEachAtItsOwnTimeAndTellsTheGame() throws Exception {
        schedule(1, 10, "First", "one");
        schedule(2, 20.5, "Second", "two");

        // At 10 s only the first is due, and exactly one message has reached the game.
        advance(10);
        assertEquals(Collections.singletonList("1 First: one"), posted());
        assertEquals(1, messages().size());

        advance(10);
        assertEquals(1, posted().size());
        // The half second matters: the second alarm waits until 20.5 s, not 20.
        advance(0.5);
        assertEquals(List.of("1 First: one", "2 Second: two"), posted());
        assertEquals("two", messages().get(1).getString("content-text"));
        // fire-date was never scheduled, yet it is in the data that reaches the game.
        assertTrue(messages().get(1).has("fire-date"));
    }

    @Test
    public void tappingEachOpensTheGameWithItsOwnData() throws Exception {
        schedule(1, 1, "First", "one");
        schedule(2, 2, "Second", "two");
        advance(2);

        assertEquals(2, notificationManager.getActiveNotifications().length);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            // The tap intent is the one that the notification's pending intent saved.
            Intent tap = shadowOf(notification.getNotification().contentIntent).getSavedIntent();
            // A tap opens UnityPlayerActivity, and the notification id equals the identifier in
            // its data, so each notification keeps its own extras.
            assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(notification.getId(), new JSONObject(tap.getStringExtra("notification-data")).getInt("notification-identifier"));
        }
    }

    @Test
    public void cancelledByIdNeverFires() throws Exception {
        schedule(1, 10, "First", "one");
        schedule(2, 10, "Second", "two");
        // The identifier is passed to cancel as a string.
        LocalNotification.cancelNotification(activity, "1");

        advance(30);
        assertEquals(Collections.singletonList("2 Second: two"), posted());
    }

    @Test
    public void cancelAllLeavesNoneToFire() throws Exception {
        schedule(1, 10, "First", "one");
        schedule(2, 20, "Second", "two");
        LocalNotification.cancelAllNotifications(activity);

        advance(30);
        assertEquals(0, posted().size());
        assertEquals(0, messages().size());
        // Cancel all also removes the alarms themselves from AlarmManager, not only their
        // notifications.
        assertEquals(0, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void clearAllRemovesThePostedOnes() throws Exception {
        schedule(1, 1, "First", "one");
        schedule(2, 1, "Second", "two");
        advance(1);
        assertEquals(2, posted().size());

        // Clearing removes notifications that are already posted, while cancel acts on pending
        // alarms.
        LocalNotification.clearAllNotifications(activity);
        assertEquals(0, posted().size());
    }

    @Test
    public void titleFallsBackToAppNameAndNoTextPostsNothing() throws Exception {
        schedule(1, 1, "", "empty title");
        LocalNotification.scheduleLocalNotification(activity,
            "{\"notification-identifier\": 2, \"fire-after-seconds\": 1, \"content-text\": \"no title\"}");
        LocalNotification.scheduleLocalNotification(activity,
            "{\"notification-identifier\": 3, \"fire-after-seconds\": 1, \"content-title\": \"no text\"}");

        advance(1);
        // An empty or missing title falls back to the application label, Local Notifications in
        // this test app; the entry without text posts nothing.
        assertEquals(List.of("1 Local Notifications: empty title", "2 Local Notifications: no title"), posted());
        // All three still reach the game, including the one without text.
        assertEquals(3, messages().size());
    }

    @Test
    public void userInfoStringReachesTheGameParsed() throws Exception {
        // user-info is sent as a string holding JSON and arrives at the game as a nested object.
        LocalNotification.scheduleLocalNotification(activity, "{\"notification-identifier\": 1, \"fire-after-seconds\": 1,"
            + " \"content-text\": \"one\", \"user-info\": \"{\\\"level\\\": 3}\"}");

        advance(1);
        assertEquals(3, messages().get(0).getJSONObject("user-info").getInt("level"));
    }

    @Test
    public void onlyAGameInTheBackgroundOrNotRunningGetsANotification() throws Exception {
        // In the foreground the game gets the message, but no notification is posted.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        schedule(1, 1, "First", "one");
        advance(1);
        assertEquals(0, posted().size());
        assertEquals(1, messages().size());

        // With no current activity the notification is posted but no further message is sent, so
        // the count stays at 1.
        UnityPlayer.currentActivity = null;
        schedule(2, 1, "Second", "two");
        advance(1);
        assertEquals(Collections.singletonList("2 Second: two"), posted());
        assertEquals(1, messages().size());
    }

    @Test
    public void reschedulingAnIdShowsTheNewContent() throws Exception {
        schedule(1, 10, "Old", "old");
        // Same id: the second schedule replaces the first alarm, so nothing fires at 10 s and the
        // new content shows at 20 s.
        schedule(1, 20, "New", "new");

        advance(10);
        assertEquals(0, posted().size());
        advance(10);
        assertEquals(Collections.singletonList("1 New: new"), posted());
    }

    @Test
    public void badJsonSchedulesNothing() {
        // Malformed JSON and a missing identifier are both absorbed without an exception, and
        // neither leaves an alarm.
        LocalNotification.scheduleLocalNotification(activity, "{not json");
        LocalNotification.scheduleLocalNotification(activity, "{\"content-text\": \"no id\"}");

        assertEquals(0, shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
