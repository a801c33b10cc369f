/*
 * Keeps JSON text in two SharedPreferences files: the named caches in one, and the pending report
 * queue and a cache size in the other. Every public method is synchronized on the class, so the
 * read, append and write in report cannot interleave with another call. Writes go through apply,
 * which updates memory at once and disk later. Stored JSON that no longer parses is logged and
 * treated as absent or empty.
 */
package cn.jiguang.core.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Named JSON caches, and the queue of reports waiting for upload, in the app's SharedPreferences.
public final class ReportStore {
    private static final String TAG = "ReportStore";
    private static final String CACHE_FILE = "cn.jiguang.report.cache";
    private static final String QUEUE_FILE = "cn.jiguang.report";
    private static final String PENDING_KEY = "pending";
    private static final String CACHE_SIZE_KEY = "cache_size";

    private ReportStore() {
    }

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static synchronized JSONObject loadJson(Context context, String name) {
        // A missing name gives null, so callers get null both when there is no cache and when it
        // is corrupt.
        String text = prefs(context, CACHE_FILE).getString(name, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable cache " + name + ": " + e.getMessage());
            return null;
        }
    }

    // A null json removes the cache.
    public static synchronized void saveJson(Context context, String name, JSONObject json) {
        SharedPreferences.Editor editor = prefs(context, CACHE_FILE).edit();
        if (json == null) {
            editor.remove(name);
        } else {
            editor.putString(name, json.toString());
        }
        editor.apply();
    }

    public static synchronized void updateCacheSize(Context context, int bytes) {
        prefs(context, QUEUE_FILE).edit().putInt(CACHE_SIZE_KEY, bytes).apply();
    }

    // Appends the reports to the pending ones that wait for upload.
    public static synchronized void report(Context context, JSONArray reports) {
        SharedPreferences prefs = prefs(context, QUEUE_FILE);
        JSONArray pending;
        try {
            // A missing queue defaults to "[]", an empty array; a corrupt one is replaced by an
            // empty array, which drops what it held.
            pending = new JSONArray(prefs.getString(PENDING_KEY, "[]"));
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable queue dropped: " + e.getMessage());
            pending = new JSONArray();
        }
        // Elements are appended in order after the existing ones, so calls with [a] and then [b]
        // leave the queue ending in a, b.
        for (int index = 0; index < reports.length(); index++) {
            pending.put(reports.opt(index));
        }
        prefs.edit().putString(PENDING_KEY, pending.toString()).apply();
        Logger.info(TAG, "queued " + reports);
    }
}
