/*
 * Broadcast receiver that hands the data URI of each received intent to Scanner.checkUri.
 */
package com.linecorp.moments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.moments.process.Scanner;

public class NewContentsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("NewContentsReceiver", "onReceive");

        // An intent without data gives a null URI, which is passed through unchanged.
        Scanner.checkUri(context, intent.getData());
    }
}
