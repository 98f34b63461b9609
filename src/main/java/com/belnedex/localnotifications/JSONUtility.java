/*
 * Copies a JSON object's key names into an array, in the order its key iterator yields them; an
 * empty object gives an empty array.
 */
package com.belnedex.localnotifications;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JSONUtility
{
    public static String[] getKeys( JSONObject object )
    {
        List<String> keys = new ArrayList<String>();
        for( Iterator<String> it = object.keys(); it.hasNext(); )
        {
            keys.add( it.next() );
        }
        return keys.toArray( new String[0] );
    }
}
