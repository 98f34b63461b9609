/*
 * Reads two facts about the running application from its package manager: the label users see, and
 * the class of the activity that its launch intent opens.
 */
package com.belnedex.localnotifications;

import android.content.Context;
import android.content.Intent;

public class ApplicationUtility
{
    public static String getApplicationName( Context context )
    {
        return context.getPackageManager().getApplicationLabel( context.getApplicationInfo() ).toString();
    }

    /**
     * The class of the activity that the manifest declares as the launcher.
     */
    public static Class<?> GetLauncherActivity( Context context )
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        try
        {
            // A class that the launch intent names but the class loader cannot find is rethrown
            // unchecked, so callers need no checked handler.
            return Class.forName( launchIntent.getComponent().getClassName() );
        }
        catch( ClassNotFoundException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
