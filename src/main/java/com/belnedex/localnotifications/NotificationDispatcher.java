/*
 * Turns a fired notification's JSON data into a status-bar notification, a message for the Unity
 * side, or both. dispatch looks up the real JSON field names from NotificationDefines and builds a
 * formatted copy of the data with a fire date and a parsed user-info object. It posts a system
 * notification when the Unity activity is absent or not in the foreground, and sends the formatted
 * copy to Unity whenever an activity exists. Tapping the notification opens the launcher activity
 * with the same formatted data as an extra.
 */
package com.belnedex.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDispatcher
{
    Context context;

    public NotificationDispatcher( Context ctx )
    {
        context = ctx;
    }

    public void dispatch( JSONObject data )
    {
        // keys maps logical names such as "content-title" to the field names used in data; a
        // missing entry makes getString throw, which skips the notification.
        JSONObject keys = NotificationDefines.getKeysInfo( context );
        NotificationManager notificationManager = ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );
        String appName = ApplicationUtility.getApplicationName( context );

        JSONObject formattedData = getFormattedNotification( data, keys );
        String dataString = formattedData.toString();

        boolean isAppRunning = ( UnityPlayer.currentActivity != null );
        boolean isAppForeground = NotificationHandler.isApplicationForeground();

        // There are three cases: no activity gives a notification only, a background activity
        // gives both a notification and the message, and a foreground activity gives the message
        // only.
        if( !isAppRunning || !isAppForeground )
        {
            try
            {
                // A missing identifier falls back to 0, so such notifications share one slot and
                // replace each other.
                int identifier = data.optInt( keys.getString( "notification-identifier" ), 0 );
                Intent contentIntent = new Intent( context, ApplicationUtility.GetLauncherActivity( context ) );
                contentIntent.putExtra( "notification-data", dataString );
                // The identifier as request code keeps one PendingIntent per notification, and
                // FLAG_UPDATE_CURRENT replaces its extras, so tapping opens the launcher with this
                // notification's data.
                PendingIntent pContentIntent = PendingIntent.getActivity( context.getApplicationContext(), identifier, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                // With a null fallback, a missing field yields null; these display fields come
                // from the raw data, not the formatted copy.
                String contentTitle = data.optString( keys.getString( "content-title" ), null );
                String contentText = data.optString( keys.getString( "content-text" ), null );
                String tickerText = data.optString( keys.getString( "ticker-text" ), null );
                String tag = data.optString( keys.getString( "notification-tag" ), null );

                NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
                builder.setDefaults( Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );

                if( NotificationDefines.needsCustomIconDrawing( context ) )
                {
                    // From Lollipop on, the small icon is drawn as a white silhouette, hence the
                    // separate white drawable.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                    {
                        builder.setSmallIcon( R.drawable.app_icon_custom_white );
                    }
                    else
                    {
                        builder.setSmallIcon( R.drawable.app_icon_custom_coloured );
                    }
                }
                else
                {
                    builder.setSmallIcon( context.getApplicationInfo().icon );
                }
                builder.setWhen( System.currentTimeMillis() );
                builder.setAutoCancel( true );
                builder.setContentIntent( pContentIntent );

                // Without content text nothing is posted, though Unity may still get the message
                // below.
                if( contentText != null )
                {
                    builder.setTicker( tickerText );
                    // Content title
                    if( !NotificationHandler.notificationNeedsBigStyle() )
                    {
                        builder.setContentTitle( !StringUtility.isNullOrEmpty( contentTitle ) ? contentTitle : appName );
                        builder.setContentText( contentText );
                        builder.setGroup( tag );
                    }
                    else
                    {
                        // The big-text branch sets no group, so tag is used only in the plain
                        // style.
                        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                        bigStyle.setBigContentTitle( !StringUtility.isNullOrEmpty( contentTitle ) ? contentTitle : appName );
                        bigStyle.bigText( contentText );
                        builder.setStyle( bigStyle );
                    }

                    Notification notification = builder.build();
                    // Any notification already shown under this identifier is removed before the
                    // new one is posted.
                    notificationManager.cancel( identifier );
                    Log.v( "Local Notification", "Displaying a notification : " + identifier );
                    notificationManager.notify( identifier, notification );
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }

        if( isAppRunning )
        {
            NativePluginHelper.sendMessage( "DidReceiveLocalNotification", dataString );
        }
    }

    JSONObject getFormattedNotification( JSONObject data, JSONObject keys )
    {
        try
        {
            // Fire Date
            data = new JSONObject( data, JSONUtility.getKeys( data ) );
            // The copy made just above leaves the caller's object unchanged; the fire date
            // recorded is the time of dispatch, in milliseconds.
            data.put( keys.getString( "fire-date" ), System.currentTimeMillis() );

            if( data.has( keys.getString( "user-info" ) ) )
            {
                try
                {
                    String userInfoString = data.getString( keys.getString( "user-info" ) );
                    // A user-info value stored as a JSON string becomes a nested object; for
                    // example, the string {"a":1} becomes the object {"a":1}. If it does not
                    // parse, the string stays as it was, because the remove comes after the parse.
                    JSONObject userInfo = new JSONObject( userInfoString );
                    data.remove( keys.getString( "user-info" ) );
                    data.put( keys.getString( "user-info" ), userInfo );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            // A missing key name gives an empty object, so Unity and the launcher then receive {}.
            data = new JSONObject();
        }

        return data;
    }
}
