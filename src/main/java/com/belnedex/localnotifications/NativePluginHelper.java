package com.belnedex.localnotifications;

import com.unity3d.player.UnityPlayer;

public class NativePluginHelper
{
    /**
     * The game object that receives the plug-in's messages.
     */
    private static final String GAME_OBJECT = "LocalNotifications";

    /**
     * Unity calls the method of this name on that game object, with message as its only argument.
     */
    public static void sendMessage( String method, String message )
    {
        UnityPlayer.UnitySendMessage( GAME_OBJECT, method, message );
    }
}
