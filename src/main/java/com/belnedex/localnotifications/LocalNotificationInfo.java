package com.belnedex.localnotifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification as the game schedules it: its data, under the field names of
 * NotificationDefines.getKeysInfo, with "fire-after-seconds" beside them.
 */
public class LocalNotificationInfo
{
    public final int id;
    /**
     * Fractions are allowed, for example 20.5.
     */
    public final double fireAfterSeconds;
    private final JSONObject notificationData;

    /**
     * Throws JSONException on text that is not JSON, or when either required field is missing or
     * not numeric.
     */
    public LocalNotificationInfo( String json ) throws JSONException
    {
        notificationData = new JSONObject( json );
        id = notificationData.getInt( "notification-identifier" );
        fireAfterSeconds = notificationData.getDouble( "fire-after-seconds" );
    }

    public JSONObject getNotificationData()
    {
        return notificationData;
    }
}
