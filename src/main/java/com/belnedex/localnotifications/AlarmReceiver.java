/*
 * Turns an alarm broadcast into a notification dispatch. An intent tagged with the notification
 * event type has its data extra parsed as JSON and passed to a new NotificationDispatcher for the
 * given context. Any other broadcast is ignored.
 */
package com.belnedex.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarms that LocalNotification schedules and dispatches their notification data.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    public static final String EVENT_TYPE = "event-type";
    public static final String DATA = "data";
    public static final String ALARM_EVENT_FOR_NOTIFICATION = "alarm-event-for-notification";

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Comparing from the constant's side sends an intent with no event-type extra down the
        // ignore path.
        if( ALARM_EVENT_FOR_NOTIFICATION.equals( intent.getStringExtra( EVENT_TYPE ) ) )
        {
            try
            {
                new NotificationDispatcher( context ).dispatch( new JSONObject( intent.getStringExtra( DATA ) ) );
            }
            catch( JSONException e )
            {
                // Unparseable data is printed and dropped, so that alarm posts nothing.
                e.printStackTrace();
            }
        }
    }
}
