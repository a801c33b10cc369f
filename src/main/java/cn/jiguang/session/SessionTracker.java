/*
 * Measures how long each page is visible and groups page visits into sessions that are stored and
 * reported. Lifecycle calls (onResume/onPause/onStop, or beginSession/endSession with explicit
 * names) update timing fields on the caller's thread, add a UsageRecord when a page closes, and
 * queue a task on one executor thread. Those tasks run startSession, which uses a 30-second gap to
 * decide whether a new session begins and reports the cached previous one, or saveSession, which
 * writes the accumulated records and session length into the cached JSON. Both workers share
 * cachedJson and records under lock, and a start must be matched by an end before another start is
 * accepted.
 */
package cn.jiguang.session;

import android.app.Application;
import android.content.Context;

import cn.jiguang.core.config.CoreConfig;
import cn.jiguang.core.data.ReportStore;
import cn.jiguang.core.info.IdentityInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.stats.storage.StatsPreferences;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTracker {
    /**
     * Filled once by the static initializer; every log message, preference key and JSON key in
     * this class is an index into it.
     */
    static final String[] strings;
    /**
     * Set by each onResume that passes checkContext, even when a page is already running; this
     * class never clears it.
     */
    public static boolean resumedFlag = false;
    public static boolean pausedFlag = false;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SessionTracker instance = null;
    /**
     * One worker thread, so start and save tasks run in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String currentPage = null;
    /**
     * Identifies the current session: buildRecordJson creates it for a new session, startSession
     * reloads it from preferences for a continuing one, and saveSession writes it into the cache.
     */
    String sessionKey = null;
    /**
     * Closed page visits in order; they accumulate across saves and are cleared only when
     * startSession reports a cached previous session, so each save rewrites the whole list.
     */
    ArrayList<UsageRecord> records = new ArrayList<>();
    /**
     * Compared after multiplying by 1000, so 30 means a 30,000 ms gap.
     */
    long timeoutSeconds = 30L;
    long startTime = 0L;
    long endTime = 0L;
    /**
     * Result of the last startSession; saveSession merges stored pages only when it is false,
     * meaning the session continues.
     */
    boolean needReport = false;
    /**
     * Lets the first startSession measure the gap from the persisted end time, because endTime is
     * still 0 then.
     */
    boolean firstRun = true;
    /**
     * Limits the merge of stored pages into records to the first save made by this tracker.
     */
    boolean pendingLoad = true;
    /**
     * A start sets it and an end clears it; a second start or an end without a start only logs.
     */
    private boolean running = false;
    private boolean enabled = true;
    /**
     * Start of the last page closed by onPause; saveSession uses it when no session start is
     * stored.
     */
    long lastStartTime = 0L;
    private WeakReference<JSONObject> cachedRef = null;
    JSONObject cachedJson = null;
    /**
     * Guards cachedJson and records inside startSession and saveSession.
     */
    Object lock = new Object();

    private SessionTracker() {
    }

    public static SessionTracker getInstance() {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker();
                }
            }
        }

        return instance;
    }

    /**
     * Opens a page by explicit name; the same name must be passed to endSession for the visit to
     * be recorded.
     */
    public final void beginSession(Context context, String pageName) {
        if (this.running) {
            Logger.info(strings[0], strings[29]);
        } else {
            this.running = true;
            this.currentPage = pageName;
            this.startTime = System.currentTimeMillis();

            try {
                // A rejected submission is swallowed, leaving running set with no session check
                // done.
                this.executor.execute(new StartSessionTask(this, context));
            } catch (Exception e) {
            }

        }
    }

    /**
     * Closes the page opened by beginSession; running is cleared even when the names differ, so a
     * mismatched end drops the open visit.
     */
    public final void endSession(Context context, String pageName) {
        if (!this.running) {
            Logger.info(strings[0], strings[4]);
        } else {
            this.running = false;
            if (this.currentPage != null && this.currentPage.equals(pageName)) {
                this.endTime = System.currentTimeMillis();
                // Whole seconds by integer division: a 2,500 ms visit is stored as 2.
                long duration = (this.endTime - this.startTime) / 1000L;
                this.records.add(new UsageRecord(this.currentPage, duration));

                try {
                    this.executor.execute(new SaveSessionTask(this, context));
                } catch (Exception e) {
                }

            } else {
                Logger.info(strings[0], strings[3]);
            }
        }
    }

    /**
     * Class-name counterpart of beginSession; null or Application contexts and a disabled tracker
     * are refused before any flag is set.
     */
    public final void onResume(Context context) {
        if (this.checkContext(context, strings[1])) {
            resumedFlag = true;

            if (this.running) {
                Logger.info(strings[0], strings[2]);
                return;
            }

            this.running = true;
            this.startTime = System.currentTimeMillis();
            this.currentPage = context.getClass().getName();

            try {
                this.executor.execute(new ResumeSessionTask(this, context));
            } catch (Exception e) {
            }

        }
    }

    public final void onPause(Context context) {
        if (this.checkContext(context, strings[22])) {
            pausedFlag = true;

            if (!this.running) {
                Logger.info(strings[0], strings[23]);
                return;
            }

            this.running = false;
            // Only a pause from the class that resumed records the visit; running was already
            // cleared above, so a mismatched pause drops it.
            if (this.currentPage != null && this.currentPage.equals(context.getClass().getName())) {
                this.endTime = System.currentTimeMillis();
                long duration = (this.endTime - this.startTime) / 1000L;
                this.records.add(new UsageRecord(this.currentPage, duration));
                this.lastStartTime = this.startTime;

                try {
                    this.executor.execute(new PauseSessionTask(this, context));
                } catch (Exception e) {
                }

            } else {
                Logger.error(strings[0], strings[24]);
            }
        }
    }

    /**
     * Closes whatever page is open without the name match or context checks of onPause, then
     * queues a save; exceptions are swallowed.
     */
    public final void onStop(Context context) {
        try {
            if (this.currentPage != null && this.running) {
                this.endTime = System.currentTimeMillis();
                long duration = (this.endTime - this.startTime) / 1000L;
                this.records.add(new UsageRecord(this.currentPage, duration));
                this.running = false;

                try {
                    this.executor.execute(new FlushSessionTask(this, context));
                } catch (Exception e) {
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only for a non-null, non-Application context while enabled; the caller name
     * appears only in the Application log.
     */
    private boolean checkContext(Context context, String caller) {
        if (!this.enabled) {
            Logger.error(strings[0], strings[18]);
            return false;
        } else if (context == null) {
            Logger.error(strings[0], strings[17]);
            return false;
        } else if (context instanceof Application) {
            Logger.info(strings[0], strings[19] + caller);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes two parts of the IdentityInfo value under two keys; a JSONException goes to the
     * caller.
     */
    private static void putIdentity(JSONObject json) throws JSONException {
        String identity = IdentityInfo.getIdentity();
        String first = identity.split("")[0];
        String second = identity.split("")[1];
        json.put(strings[20], first);
        json.put(strings[21], second);
    }

    /**
     * Builds the key and header JSON for a new session. The start time and key are persisted
     * first, so they are stored even when the method returns null because the core config is not
     * ready or the JSON fails.
     */
    private JSONObject buildRecordJson(Context context, long time) {
        StatsPreferences.getInstance().putLong(context, strings[15], this.startTime);
        StringBuilder builder = new StringBuilder();
        String deviceId = DeviceUtils.getPrimaryDeviceId(context);
        if (!StringUtils.isEmpty(deviceId)) {
            builder.append(deviceId);
        }

        deviceId = DeviceUtils.getSecondaryDeviceId(context);
        if (!StringUtils.isEmpty(deviceId)) {
            builder.append(deviceId);
        }

        // The key hashes the present device ids followed by the time, e.g. ids "ab" and "cd" with
        // time 5000 hash "abcd5000"; a missing id is left out.
        builder.append(time);
        this.sessionKey = DeviceUtils.hash(builder.toString());
        StatsPreferences.getInstance().putString(context, strings[13], this.sessionKey);
        JSONObject json = new JSONObject();

        try {
            if (!CoreConfig.isReady()) {
                Logger.warn(strings[0], strings[16]);
                return null;
            }

            putIdentity(json);
            json.put(strings[7], CoreConfig.getUid());
            json.put(strings[13], this.sessionKey);
            json.put(strings[10], strings[14]);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Loads the stored cache on first use and keeps it; while the store returns null, each call
     * loads again.
     */
    final JSONObject getCachedJson(Context context) {
        if (this.cachedJson == null) {
            this.cachedJson = ReportStore.loadJson(context, strings[5]);
        }

        return this.cachedJson;
    }

    // Decides whether a new session begins; if so, reports it together with the cached previous session.
    static void startSession(SessionTracker tracker, Context context) {
        if (!CoreConfig.isReady()) {
            Logger.warn(strings[0], strings[12]);
            return;
        }

        boolean newSession = true;
        // The first run compares against the end time persisted by saveSession; if none is stored
        // (-1) the session is new. Example: stored end 100,000 and start 120,000 give 20,000 ms,
        // within 30,000, so it continues.
        if (tracker.firstRun) {
            tracker.firstRun = false;
            Logger.debug(strings[0], strings[8]);
            long lastEnd = StatsPreferences.getInstance().getLong(context, strings[6], -1L);
            long gap = tracker.startTime - lastEnd;
            if (lastEnd != -1L && gap <= tracker.timeoutSeconds * 1000L) {
                newSession = false;
            }
        } else if (tracker.startTime - tracker.endTime <= tracker.timeoutSeconds * 1000L) {
            newSession = false;
        }

        tracker.needReport = newSession;
        if (tracker.needReport) {
            Logger.debug(strings[0], strings[11]);
            JSONArray reports = new JSONArray();
            JSONObject json = tracker.buildRecordJson(context, tracker.startTime);
            if (json != null) {
                reports.put(json);
            }

            JSONObject cached;
            synchronized (tracker.lock) {
                cached = tracker.getCachedJson(context);
                // A non-empty cache holds the previous session: it is tagged for reporting,
                // removed from storage and memory, and records is reset so its pages do not carry
                // into the new session.
                if (cached != null && cached.length() > 0) {
                    try {
                        cached.put(strings[10], strings[9]);
                        cached.put(strings[7], CoreConfig.getUid());
                    } catch (Exception e) {
                    }

                    ReportStore.saveJson(context, strings[5], null);
                    tracker.cachedJson = null;
                    tracker.records = new ArrayList<>();
                }
            }

            // Added outside the lock; the local still points to the object although the field was
            // cleared.
            if (cached != null && cached.length() > 0) {
                reports.put(cached);
            }

            // Sends the new session header and the previous session in one batch; an empty array
            // is still passed when both are missing.
            ReportStore.report(context, reports);
            return;
        }

        // Continuing session: reuse the key persisted for it so new records are saved under the
        // same session.
        tracker.sessionKey = StatsPreferences.getInstance().getString(context, strings[13], null);
    }

    // Merges the stored page records with the new ones and writes the session cache.
    static void saveSession(SessionTracker tracker, Context context) {
        if (context != null) {
            synchronized (tracker.lock) {
                // Written under the key startSession reads on its first run, so a restart within
                // 30 seconds of this end continues the session.
                StatsPreferences.getInstance().putLong(context, strings[6], tracker.endTime);
                StatsPreferences.getInstance().putLong(context, strings[28], tracker.endTime);
                if (tracker.pendingLoad) {
                    tracker.pendingLoad = false;
                    JSONArray stored;
                    // For a continuing session the pages already in the stored cache go before the
                    // in-memory records, so the rewrite below does not drop them.
                    if (!tracker.needReport && tracker.getCachedJson(context) != null && (stored = tracker.getCachedJson(context).optJSONArray(strings[26])) != null) {
                        ArrayList<UsageRecord> merged = new ArrayList<>();

                        for (int index = 0; index < stored.length(); ++index) {
                            try {
                                JSONObject entry = stored.optJSONObject(index);
                                if (entry != null) {
                                    // Stored entries have the one-key shape written below; only
                                    // the first key is read and a bad entry is logged and skipped.
                                    Iterator<String> keys = entry.keys();
                                    if (keys.hasNext()) {
                                        String pageName = keys.next();
                                        long duration = entry.getLong(pageName);
                                        merged.add(new UsageRecord(pageName, duration));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.verbose(strings[0], e.getMessage());
                            }
                        }

                        merged.addAll(tracker.records);
                        tracker.records = new ArrayList<>();
                        tracker.records.addAll(merged);
                    }
                }

                JSONObject json;
                if ((json = tracker.getCachedJson(context)) == null) {
                    json = new JSONObject();
                }

                JSONArray entries = new JSONArray();

                for (int index = 0; index < tracker.records.size(); ++index) {
                    UsageRecord record = tracker.records.get(index);
                    JSONObject entry = new JSONObject();

                    try {
                        // A record for page Main lasting 12 s becomes {"Main":12}.
                        entry.put(record.pageName, record.duration);
                        entries.put(entry);
                    } catch (JSONException e) {
                    }
                }

                // An empty list leaves any array already in the cache in place.
                if (entries.length() > 0) {
                    try {
                        json.put(strings[26], entries);
                    } catch (JSONException e) {
                    }
                }

                // Nothing is written while the JSON is empty, that is with no records and no
                // stored cache.
                if (json.length() > 0) {
                    try {
                        // From a stored start: start 1,000,000 and end 1,095,000 give 95 s.
                        // Without one, the last paused page's start is used and stored, and 10 s
                        // remains when that gap is not positive.
                        long sessionStart = StatsPreferences.getInstance().getLong(context, strings[15], 0L);
                        long sessionSeconds = 10L;
                        if (sessionStart == 0L) {
                            long elapsed = tracker.endTime - tracker.lastStartTime;
                            if (elapsed > 0L) {
                                sessionSeconds = elapsed / 1000L;
                            }
                            StatsPreferences.getInstance().putLong(context, strings[15], tracker.lastStartTime);
                        } else {
                            sessionSeconds = (tracker.endTime - sessionStart) / 1000L;
                        }

                        json.put(strings[25], sessionSeconds);
                        json.put(strings[7], CoreConfig.getUid());
                        json.put(strings[13], tracker.sessionKey);
                        putIdentity(json);
                    } catch (Exception e) {
                    }

                    // Becomes the cache that the next new session reports.
                    tracker.cachedJson = json;
                    if (tracker.cachedJson != null) {
                        try {
                            // Size in bytes in the charset named by the table; any failure leaves
                            // the size unreported.
                            ReportStore.updateCacheSize(context, tracker.cachedJson.toString().getBytes(strings[27]).length);
                        } catch (UnsupportedEncodingException e) {
                        } catch (Exception e) {
                            Logger.verbose(strings[0], e.getMessage());
                        }
                    }

                    ReportStore.saveJson(context, strings[5], json);
                }
            }
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys picked by position modulo 5, so
        // index 5 uses index 0's key; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, before any method can index strings.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }
}
