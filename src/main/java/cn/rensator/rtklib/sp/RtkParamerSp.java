/*
 * Stores strings in the private preferences file rtk_paramer. getString gives "" for a missing
 * key. putString writes with apply, which returns without waiting for the write to finish.
 */
package cn.rensator.rtklib.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The config cache, over the app's SharedPreferences; one per process.
 */
public class RtkParamerSp {

    private static RtkParamerSp instance;
    private final SharedPreferences sp;

    private RtkParamerSp(Context context) {
        // The application context keeps the singleton from holding an activity.
        sp = context.getApplicationContext().getSharedPreferences("rtk_paramer", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so concurrent first calls build one instance; the context passed on later calls
     * is ignored.
     */
    public static synchronized RtkParamerSp getInstance(Context context) {
        if (instance == null) {
            instance = new RtkParamerSp(context);
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
