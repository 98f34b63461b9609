package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host engine, which is not rebuilt here: only the members that
 * the plug-ins call. A message for the game is logged under the tag "UnitySendMessage" as
 * "gameObject.method message", so that a run shows what would reach the game.
 */
public class UnityPlayer {
    /** The game's activity; set when it is created, null while the game is not running. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
    }
}
