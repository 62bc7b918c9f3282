/*
 * Abstract holder of one static string value, read through getValue.
 */
package com.cmcc.sy.hap.nav;

import android.content.ContentResolver;

public abstract class NavConfig {

    public static String getValue() {
        return value;
    }

    public static void init(ContentResolver contentResolver) {

    }
    
    private static String value;
}
