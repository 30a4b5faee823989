/*
 * Logs the action and package name of each broadcast it receives; the name is the data URI's
 * scheme-specific part, so "package:com.example.app" logs as com.example.app.
 */
package com.ixlerel.Library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageInstallBroadcast extends BroadcastReceiver {
     
    @Override
    public void onReceive(Context context, Intent intent) {
         
        String action = intent.getAction();
        String strPackageName = intent.getData().getSchemeSpecificPart();
         
        Log.d("PackageInstallBroadcast", action);
        Log.d("PackageInstallBroadcast", strPackageName);
    }
}
