/*
 * Parses the intent extras with a new PushBroadcastParser on every broadcast and, on success,
 * starts AppService with the PushEvent attached under the "pushevent" extra. Failures of any parse
 * kind end as a log line and never reach the service. The broadcast result code is set to
 * RESULT_OK either way.
 */
package com.obnezo.sdk.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obnezo.sdk.server.PushEvent;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Receives push broadcasts and forwards the parsed events to the AppService.
 */
public class PushBroadcastReceiver extends BroadcastReceiver
{

    private final String TAG = "idtm_PushBrdcstRcvr";

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // getExtras can return null; parsePushEvent handles that case before the parser is
        // created.
        PushEvent pushEvent = parsePushEvent(intent.getExtras());

        if (pushEvent != null)
        {
            Log.i(TAG, "PushEvent received: " + pushEvent.type + ", " + pushEvent.info);
            Intent sdkIntent = new Intent(context, AppService.class);
            // putExtra accepts a PushEvent only because PushEvent is Parcelable or Serializable;
            // the service finds it under this key.
            sdkIntent.putExtra("pushevent", pushEvent);
            context.startService(sdkIntent);
        }
        else
        {
            Log.i(TAG, "PushEvent received: unable to parse");
        }
        // Set whether or not parsing succeeded.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Turns a null Bundle, a ParseException and a JSONException into a logged warning and a null
     * result; other runtime exceptions still propagate to onReceive.
     */
    private PushEvent parsePushEvent(Bundle extras)
    {
        PushEvent pushEvent = null;
        if (extras == null)
        {
            Log.w(TAG, "Bundle is null in parsePushEvent");
        }
        else
        {
            PushBroadcastParser parser = new PushBroadcastParser();
            try
            {
                pushEvent = parser.parseValue(extras);
            }
            catch (ParseException e)
            {
                Log.w(TAG, e);
            }
            catch (JSONException e)
            {
                Log.w(TAG, e);
            }
        }
        return pushEvent;
    }

}
