/*
 * Passes three Build identity strings, manufacturer, brand and product, through static getters
 * unchanged.
 */
package com.cmcc.sy.hap.inner;

import android.os.Build;

public class DeviceInfo {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }
}
