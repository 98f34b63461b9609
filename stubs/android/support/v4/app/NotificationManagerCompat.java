package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Replacement for the Android Support Library's NotificationManagerCompat, whose version with
 * these members no registry here serves: only the called members, handing the work on to the
 * platform's NotificationManager.
 */
public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * No side-channel cancel, unlike the support class up to API 19.
     */
    public void cancelAll() {
        manager.cancelAll();
    }
}
