/*
 * One shared instance reads and writes longs and strings in a single private SharedPreferences
 * file, and takes the Context on every call instead of holding it. Writes use apply, so a read
 * right after a put already sees the new value.
 */
package cn.jiguang.stats.storage;

import android.content.Context;
import android.content.SharedPreferences;

// The statistics' own SharedPreferences file. A read of a key that holds another type gives the default.
public final class StatsPreferences {
    private static final String FILE_NAME = "cn.jiguang.stats";
    private static final StatsPreferences instance = new StatsPreferences();

    private StatsPreferences() {
    }

    public static StatsPreferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        this.prefs(context).edit().putLong(key, value).apply();
    }

    public long getLong(Context context, String key, long defaultValue) {
        // getLong throws ClassCastException when the key holds a string, as after putString on the
        // same key; that case returns defaultValue, so the key reads as absent.
        try {
            return this.prefs(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void putString(Context context, String key, String value) {
        this.prefs(context).edit().putString(key, value).apply();
    }

    public String getString(Context context, String key, String defaultValue) {
        try {
            return this.prefs(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
