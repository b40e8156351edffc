package com.obvotor.pad.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by GamePadService. The Home key sends command 0 to every pad, like the Home action;
 * a pad service starting in another app (the Stop broadcast) stops this one, so one pad service
 * runs.
 */
public class HomeKeyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            if ("homekey".equals(intent.getStringExtra("reason"))) {
                DeviceManager.getInstance(context).execCommand(0, null, null);
            }
        } else if ("com.obvotor.pad.server.PadService.Stop".equals(action)) {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            if (packageName != null && !packageName.equals(context.getPackageName())) {
                Log.d("HomeKeyReceiver", "pad service of " + packageName + " runs: stop");
                context.stopService(new Intent(context, GamePadService.class));
            }
        }
    }
}
