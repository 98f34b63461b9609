/*
 * Schedules, cancels and clears local notifications through AlarmManager. Each scheduled id
 * becomes a broadcast to AlarmReceiver that carries the notification's JSON data, and the id is
 * also recorded in private shared preferences. Scheduling first cancels any alarm under the same
 * id. cancelAllNotifications walks the recorded ids, cancels each one and then drops the record,
 * while clearAllNotifications removes notifications that are already shown.
 */
package com.belnedex.localnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

public class LocalNotification
{
    // The scheduled ids, kept so that cancelAllNotifications can cancel each one.
    private static final String PREFERENCES = "com.belnedex.localnotifications";
    private static final String SCHEDULED_IDS = "scheduled-ids";

    public static void scheduleLocalNotification( Context context, String jsonString )
    {
        try
        {
            LocalNotificationInfo info = new LocalNotificationInfo( jsonString );
            // Rescheduling an id replaces its earlier alarm rather than adding a second one.
            cancelNotification( context, String.valueOf( info.id ) );

            Intent notificationIntent = new Intent( context.getApplicationContext(), AlarmReceiver.class );
            notificationIntent.setData( Uri.parse( "custom://" + info.id ) );
            // Request code 0 is shared by every alarm, so the id in both data and action is what
            // makes the PendingIntents differ, since extras play no part in matching.
            // cancelNotification must build the same action and data to find it.
            notificationIntent.setAction( String.valueOf( info.id ) );
            Log.v( "Local Notification", "Scheduling a new alarm: " + info.id );
            Bundle bundle = new Bundle();
            bundle.putString( AlarmReceiver.EVENT_TYPE, AlarmReceiver.ALARM_EVENT_FOR_NOTIFICATION );
            bundle.putString( AlarmReceiver.DATA, info.getNotificationData().toString() );
            notificationIntent.putExtras( bundle );

            AlarmManager am = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, which
            // cancelling the alarm leaves in place, so a rescheduled id fires with its new data.
            PendingIntent pendingIntent = PendingIntent.getBroadcast( context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            // For example, fireAfterSeconds 90 gives a fire time 90000 ms after now, in wall-clock
            // time that wakes the device.
            long fireTime = System.currentTimeMillis() + ( long )( info.fireAfterSeconds * 1000 );
            // setExact exists from KitKat on, where set may deliver late; earlier versions use
            // set.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            {
                am.set( AlarmManager.RTC_WAKEUP, fireTime, pendingIntent );
            }
            else
            {
                am.setExact( AlarmManager.RTC_WAKEUP, fireTime, pendingIntent );
            }

            SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
            // The set returned by getStringSet is copied, because the stored instance must not be
            // modified.
            Set<String> ids = new HashSet<String>( preferences.getStringSet( SCHEDULED_IDS, new HashSet<String>() ) );
            ids.add( String.valueOf( info.id ) );
            preferences.edit().putStringSet( SCHEDULED_IDS, ids ).apply();
        }
        catch( JSONException e )
        {
            // A JSON parse failure only prints the trace, so no alarm is set and no id is
            // recorded.
            e.printStackTrace();
        }
    }

    public static void cancelNotification( Context context, String id )
    {
        Log.v( "Local Notification", "Trying to cancel alarm: " + id );

        Intent notificationIntent = new Intent( context, AlarmReceiver.class );
        notificationIntent.setData( Uri.parse( "custom://" + id ) );
        notificationIntent.setAction( id );
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so an
        // unknown id cancels nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE );
        AlarmManager am = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
        if( pendingIntent != null )
        {
            Log.v( "Local Notification", "Canceling alarm: " + id );
            am.cancel( pendingIntent );
        }
    }

    public static void cancelAllNotifications( Context context )
    {
        Log.v( "Local Notification", "Trying to cancel all alarms" );

        SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
        for( String id : preferences.getStringSet( SCHEDULED_IDS, new HashSet<String>() ) )
        {
            cancelNotification( context, id );
        }
        // The recorded ids are removed after the loop, including ids that had no live
        // PendingIntent.
        preferences.edit().remove( SCHEDULED_IDS ).apply();
    }

    public static void clearAllNotifications( Context context )
    {
        NotificationManagerCompat.from( context ).cancelAll();
    }
}
