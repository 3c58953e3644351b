/*
 * At process start, opens the private "ua.priverio.incubator" preferences, the same file
 * BootUpReceiver reads, and shares them and a single editor through static fields.
 */
package ua.priverio.incubator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MyApplication extends Application {

    private static String TAG = "APP";
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;


    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() ********************");
        super.onCreate();

        preferences = getSharedPreferences("ua.priverio.incubator", Context.MODE_PRIVATE);
        editor = MyApplication.preferences.edit();
    }


}
