/*
 * Null and the zero-length string both count as empty; whitespace counts as content.
 */
package com.belnedex.localnotifications;

public class StringUtility
{
    public static boolean isNullOrEmpty( String value )
    {
        return value == null || value.isEmpty();
    }
}
