package com.belnedex.localnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONException;

public class LocalNotification
{
    public static void scheduleLocalNotification( Context context, String jsonString )
    {
        try
        {
            LocalNotificationInfo info = new LocalNotificationInfo( jsonString );
            // Cancelling first means rescheduling the same id replaces its earlier alarm.
            cancelNotification( context, String.valueOf( info.id ) );

            Intent notificationIntent = new Intent( context.getApplicationContext(), AlarmReceiver.class );
            // The id is put in both the data URI and the action so intents for different ids do
            // not match as equal PendingIntents.
            notificationIntent.setData( Uri.parse( "custom://" + String.valueOf( info.id ) ) );
            notificationIntent.setAction( String.valueOf( info.id ) );
            Log.v( "Local Notification", "Scheduling a new alarm: " + String.valueOf( info.id ) );
            Bundle bun = new Bundle();
            bun.putString( AlarmReceiver.EVENT_TYPE, AlarmReceiver.ALARM_EVENT_FOR_NOTIFICATION );
            bun.putString( AlarmReceiver.DATA, info.getNotificationData().toString() );
            notificationIntent.putExtras( bun );

            AlarmManager am = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
            // Flags 0 reuses an existing matching PendingIntent without replacing its extras; the
            // earlier cancel keeps this from reusing stale data.
            PendingIntent pendingintent = PendingIntent.getBroadcast( context.getApplicationContext(), 0, notificationIntent, 0 );
            // For example 90.5 seconds becomes 90500 ms; a negative value gives a time already
            // passed.
            long fireTime = System.currentTimeMillis() + ( long )( info.fireAfterSeconds * 1000 );
            // From API 19, set may be delayed by batching, so setExact keeps the requested time.
            if( Build.VERSION.SDK_INT < 19 )
            {
                am.set( AlarmManager.RTC_WAKEUP, fireTime, pendingintent );
            }
            else
            {
                am.setExact( AlarmManager.RTC_WAKEUP, fireTime, pendingintent );
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }

    public static void cancelNotification( Context context, String id )
    {
        Log.v( "Local Notification", "Trying to cancel alarm: " + id );

        Intent notificationIntent = new Intent( context, AlarmReceiver.class );
        notificationIntent.setData( Uri.parse( "custom://" + id ) );
        notificationIntent.setAction( id );
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an unknown id
        // does nothing.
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

        Intent notificationIntent = new Intent( context, AlarmReceiver.class );
        AlarmManager am = ( AlarmManager )context.getSystemService( Context.ALARM_SERVICE );
        while( true )
        {
            // This looks up a service PendingIntent with no id data, so it does not match the
            // broadcast intents scheduled above.
            PendingIntent pendingIntent = PendingIntent.getService( context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE );
            if( pendingIntent != null )
            {
                Log.v( "Local Notification", "Canceling alarm in a bunch" );
                am.cancel( pendingIntent );
            }
            else
            {
                break;
            }
        }
    }

    public static void clearAllNotifications( Context context )
    {
        NotificationManagerCompat.from( context ).cancelAll();
    }
}
