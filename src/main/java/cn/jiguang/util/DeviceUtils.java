/*
 * Reads two device identifiers from platform settings and Build, and turns text into a
 * fixed-length MD5 hex string.
 */
package cn.jiguang.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Identifiers of the device that need no runtime permission.
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getPrimaryDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings("deprecation")
    public static String getSecondaryDeviceId(Context context) {
        // When the serial is Build.UNKNOWN, callers get null instead of that placeholder.
        return Build.UNKNOWN.equals(Build.SERIAL) ? null : Build.SERIAL;
    }

    // MD5 of the text, in lower-case hex.
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // "%02x" pads each byte to two digits and prints negative bytes unsigned, so 0x0a
            // gives "0a", -1 gives "ff", and the 16-byte digest always gives 32 characters.
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
