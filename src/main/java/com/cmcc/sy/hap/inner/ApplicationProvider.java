package com.cmcc.sy.hap.inner;

import android.content.Context;

/**
 * Hands out the application's context, taken from the process's ActivityThread.
 */
public class ApplicationProvider {

    public static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
