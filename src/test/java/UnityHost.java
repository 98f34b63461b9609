/*
 * Runs up to two scenarios, each chosen by a system property. The first sends one HTTP request
 * through UnityHttpClient and then through HttpRequest, and prints both results. The second
 * schedules a batch of local notifications and may cancel some. It then runs them through
 * simulated time with the game closed, in the background or left as is. Last, it reports the
 * posted notifications and the messages sent to the game. When both scenarios are set, run does
 * the HTTP part first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.amazon.ags2p.http.UnityHttpClient;
import com.amazon.ags2p.http.UnityHttpResponse;
import com.belnedex.http.HttpRequest;
import com.belnedex.http.HttpResponse;
import com.belnedex.localnotifications.LocalNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part (what Unity does through JNI) under Robolectric, with its input
 * given as -D properties (see README.md). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnityHost {
    @Test
    public void run() throws Exception {
        if (System.getProperty("url") != null) {
            http(System.getProperty("url"));
        }
        if (System.getProperty("notifications") != null) {
            notifications(new JSONArray(System.getProperty("notifications")));
        }
    }

    private static void http(String url) throws Exception {
        String method = System.getProperty("method", "GET");
        // With no body property the request body is null rather than an empty array; a given body
        // is sent as its UTF-8 bytes.
        byte[] body = System.getProperty("body") == null ? null : System.getProperty("body").getBytes("UTF-8");
        // One value serves both timeout arguments of UnityHttpClient and the single timeout of
        // HttpRequest.
        int timeout = Integer.parseInt(System.getProperty("timeout", "10000"));
        String publicKey = System.getProperty("publicKey");
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // Each header.Name property becomes a request header Name with the property's value.
        // Property names come from a set, so the header order is not fixed.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("header.")) {
                keys.add(name.substring("header.".length()));
                values.add(System.getProperty(name));
            }
        }
        String[] headerKeys = keys.toArray(new String[0]);
        String[] headerValues = values.toArray(new String[0]);

        // The same request goes through UnityHttpClient first, comma-delimited with a backslash
        // escape. Its answer is printed before HttpRequest runs, so the two clients can be
        // compared.
        UnityHttpResponse unity = new UnityHttpClient(",", "\\\\").makeRequest(url, method, headerKeys, headerValues, body, timeout, timeout);
        // makeRequest returns at once and the response fields fill in later, so the host polls
        // every 10 ms.
        while (!unity.isFinished) {
            Thread.sleep(10);
        }
        System.out.println("UnityHttpClient: status " + unity.statusCode + " " + unity.statusMessage);
        // The loop checks the header key array for null before indexing into it.
        for (int i = 0; unity.responseHeaderKeys != null && i < unity.responseHeaderKeys.length; i++) {
            System.out.println("  header " + unity.responseHeaderKeys[i] + ": " + unity.responseHeaderValues[i]);
        }
        System.out.println("  body: " + new String(unity.responseBody, "UTF-8"));
        System.out.println("  error: " + unity.errorMessage);

        // Pinning is on exactly when a publicKey property is given, and that key is the pin.
        HttpResponse response = new HttpRequest(url, method, headerKeys, headerValues, body, timeout, publicKey != null, publicKey).getResponse();
        while (!response.isFinished()) {
            Thread.sleep(10);
        }
        System.out.println("HttpRequest" + (publicKey != null ? " (pinned)" : "") + ": status " + response.getCode() + " " + response.getMessage());
        System.out.println("  body: " + new String(response.getData(), "UTF-8"));
        System.out.println("  error: " + response.getError() + " " + response.getDetails());
    }

    private static void notifications(JSONArray notifications) throws Exception {
        // With auto-schedule, each alarm set through AlarmManager posts its broadcast to the main
        // looper at its trigger time, so idling the looper below fires it.
        ShadowAlarmManager.setAutoSchedule(true);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Latest fire time across the batch, in seconds; an entry without fire-after-seconds
        // counts as 0.
        double latest = 0;
        for (int i = 0; i < notifications.length(); i++) {
            // Each entry is passed as JSON text, the form that scheduleLocalNotification takes.
            LocalNotification.scheduleLocalNotification(activity, notifications.get(i).toString());
            latest = Math.max(latest, notifications.getJSONObject(i).optDouble("fire-after-seconds", 0));
        }
        // Cancel takes the notification identifier as a string, for example cancel=1.
        if (System.getProperty("cancel") != null) {
            LocalNotification.cancelNotification(activity, System.getProperty("cancel"));
        }
        if (Boolean.getBoolean("cancelAll")) {
            LocalNotification.cancelAllNotifications(activity);
        }

        // 'closed' clears the current activity, and 'background' marks the process as cached so it
        // is not foreground. Any other value leaves Robolectric's process state unchanged.
        String game = System.getProperty("game", "background");
        if (game.equals("closed")) {
            UnityPlayer.currentActivity = null;
        } else if (game.equals("background")) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.pid = Process.myPid();
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        }
        // Example: notifications at 10 and 20.5 seconds make latest 20.5, so the looper idles
        // 21500 ms, one second past the last alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long)(latest * 1000) + 1000));
        // Clearing runs after the alarms have fired, so it acts on notifications already posted.
        if (Boolean.getBoolean("clearAll")) {
            LocalNotification.clearAllNotifications(activity);
        }

        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints the big title and big text extras of each posted notification, the same fields
        // the notification tests read.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            System.out.println("Posted " + posted.getId() + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
                + " / " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        // Each message for the game is logged under this tag, so the log lists what the game was
        // sent.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("To the game: " + message.msg);
        }
    }
}
