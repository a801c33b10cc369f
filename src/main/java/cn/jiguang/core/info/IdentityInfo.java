/*
 * Builds a device label from Build constants; maker M and model X1 give "M/X1".
 */
package cn.jiguang.core.info;

import android.os.Build;

public final class IdentityInfo {
    private IdentityInfo() {
    }

    // The device's maker and model, as "maker/model".
    public static String getIdentity() {
        return Build.MANUFACTURER + "/" + Build.MODEL;
    }
}
