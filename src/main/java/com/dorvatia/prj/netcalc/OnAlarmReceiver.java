/*
 * A broadcast receiver whose onReceive ignores its context and intent, so a delivered broadcast
 * has no effect.
 */
package com.dorvatia.prj.netcalc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {
    private static String TAG = "NetCalc";

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
}
