/*
 * Answers two questions for the notification code: whether this process now runs in the
 * foreground, and whether the platform has expanded-text notifications.
 */
package com.belnedex.localnotifications;

import android.app.ActivityManager;
import android.os.Build;

public class NotificationHandler
{
    public static boolean isApplicationForeground()
    {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills the info for the calling process; only its importance is read.
        ActivityManager.getMyMemoryState( processInfo );
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The expanded text style exists from API 16 on.
     */
    public static boolean notificationNeedsBigStyle()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
