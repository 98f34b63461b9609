package com.belnedex.localnotifications;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationDefines
{
    private static final String[] KEYS = { "content-title", "content-text", "ticker-text", "notification-tag",
        "notification-identifier", "fire-date", "user-info" };

    /**
     * For each key that the dispatcher reads, the field of the notification data that holds it;
     * the data names each field after its key.
     */
    public static JSONObject getKeysInfo( Context context )
    {
        // An identity mapping, for example "content-title" to "content-title", so the game's JSON
        // needs no renaming.
        Map<String, String> keys = new HashMap<String, String>();
        for( String key : KEYS )
        {
            keys.put( key, key );
        }
        return new JSONObject( keys );
    }

    /**
     * Without an icon of the application's own, the custom drawables stand in as the small icon.
     */
    public static boolean needsCustomIconDrawing( Context context )
    {
        // 0 means the manifest's application sets no icon resource.
        return context.getApplicationInfo().icon == 0;
    }
}
