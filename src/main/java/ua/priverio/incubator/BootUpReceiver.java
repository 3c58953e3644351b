/*
 * Launches MainActivity when this broadcast arrives, but only if the "s_autostart" flag in the
 * app's private preferences is true; the flag defaults to false, so nothing starts until it has
 * been stored.
 */
package ua.priverio.incubator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences("ua.priverio.incubator", Context.MODE_PRIVATE);
        boolean s_autostart = sharedPref.getBoolean("s_autostart", false);
        if(s_autostart) {
            Intent goMainActivity = new Intent(context, MainActivity.class);
            // A receiver's context has no activity task, so startActivity from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            goMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goMainActivity);
        }
    }
}
