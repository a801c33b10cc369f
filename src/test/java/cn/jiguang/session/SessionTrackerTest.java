/*
 * Robolectric tests that drive the shared SessionTracker through ExampleActivity's lifecycle and
 * through direct calls, then check its fields, the session cache in ReportStore and the length of
 * the pending upload queue. Work the tracker queues on its executor is awaited before each check,
 * and time is moved by shifting startTime or endTime instead of sleeping. Because the tracker is a
 * singleton, each test starts from the state resetTracker sets.
 */
package cn.jiguang.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cn.jiguang.core.config.CoreConfig;
import cn.jiguang.core.data.ReportStore;
import cn.jiguang.stats.storage.StatsPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    // Every entry of the tracker's string table is blank: the cache's name and the preference keys are "".
    private static final String BLANK = "";

    private final SessionTracker tracker = SessionTracker.getInstance();
    private Application app;

    @Before
    public void resetTracker() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A nonzero uid makes CoreConfig.isReady true; one test sets it back to zero.
        CoreConfig.setUid(42L);
        tracker.records = new ArrayList<>();
        tracker.cachedJson = null;
        tracker.sessionKey = null;
        tracker.firstRun = true;
        tracker.pendingLoad = true;
        tracker.needReport = false;
        // The timing tests step just past this 30-second threshold: 31 000 ms back in one, a 30
        // 001 ms gap in another.
        tracker.timeoutSeconds = 30L;
        SessionTracker.resumedFlag = false;
        SessionTracker.pausedFlag = false;
        // running is private, so it is reset through reflection like the executor is read.
        privateField("running").setBoolean(tracker, false);
    }

    private Field privateField(String name) throws Exception {
        // getDeclaredField finds only fields declared on SessionTracker itself, and setAccessible
        // lets the test reach private ones.
        Field field = SessionTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Waits for the tasks queued on the tracker's executor.
    private void awaitTasks() throws Exception {
        ((ExecutorService) privateField("executor").get(tracker)).submit(() -> { }).get();
    }

    private int queuedReports() throws Exception {
        // Reads the same file name and key that ReportStore.report writes; an absent queue counts
        // as 0.
        return new JSONArray(app.getSharedPreferences("cn.jiguang.report", Context.MODE_PRIVATE)
                .getString("pending", "[]")).length();
    }

    private ActivityController<ExampleActivity> resumeActivity() throws Exception {
        // setup takes the activity through create, start and resume, so ExampleActivity calls
        // onResume on the tracker; the queued work is then awaited.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        awaitTasks();
        return controller;
    }

    private void assertOnlyRecord(String pageName, long seconds) {
        assertEquals(1, tracker.records.size());
        assertEquals(pageName, tracker.records.get(0).pageName);
        assertEquals(seconds, tracker.records.get(0).duration);
    }

    @Test
    public void activityPageIsTimedAndCached() throws Exception {
        ActivityController<ExampleActivity> controller = resumeActivity();
        // Moving startTime 2000 ms back makes the visit last two seconds by the time of the pause,
        // which the record's duration of 2 checks.
        tracker.startTime -= 2000L;
        controller.pause();
        awaitTasks();

        assertOnlyRecord(ExampleActivity.class.getName(), 2L);
        assertNotNull(ReportStore.loadJson(app, BLANK));
    }

    @Test
    public void firstResumeAndResumeAfterTimeoutStartNewSessions() throws Exception {
        ActivityController<ExampleActivity> controller = resumeActivity();
        // A first resume is a new session: needReport is set and exactly one report is queued.
        assertTrue(tracker.needReport);
        assertEquals(1, queuedReports());
        String firstSession = tracker.sessionKey;
        controller.pause();
        awaitTasks();
        assertNotNull(ReportStore.loadJson(app, BLANK));

        // Moving endTime 31 000 ms back makes the gap to the next resume exceed the 30-second
        // timeout.
        tracker.endTime -= 31_000L;
        controller.resume();
        awaitTasks();

        assertTrue(tracker.needReport);
        // Two more entries are queued, the cache is removed, the records are emptied, and a new
        // key replaces the first and is also stored in StatsPreferences.
        assertEquals("a launch record, then the cached session", 3, queuedReports());
        assertNull(ReportStore.loadJson(app, BLANK));
        assertTrue(tracker.records.isEmpty());
        assertNotEquals(firstSession, tracker.sessionKey);
        assertEquals(tracker.sessionKey, StatsPreferences.getInstance().getString(app, BLANK, null));
    }

    @Test
    public void resumeWithinTimeoutContinuesSession() throws Exception {
        ActivityController<ExampleActivity> controller = resumeActivity();
        controller.pause();
        awaitTasks();

        // A placeholder key shows whether the resume replaces it with the stored value.
        tracker.sessionKey = "stale";
        controller.resume();
        awaitTasks();
        // The stored id shares its key with the stored end time: startSession reads it to its end.
        assertEquals(StatsPreferences.getInstance().getString(app, BLANK, null), tracker.sessionKey);
        controller.pause();
        awaitTasks();

        // Resuming within the timeout queues nothing new and keeps both page visits in records.
        assertFalse(tracker.needReport);
        assertEquals(1, queuedReports());
        assertEquals(2, tracker.records.size());
    }

    @Test
    public void customPageIsTimedOnlyBetweenMatchingCalls() throws Exception {
        tracker.beginSession(app, "help");
        // The second begin, for cart, does not replace help: ending help after moving startTime
        // 5000 ms back still records help with 5 seconds.
        tracker.beginSession(app, "cart");
        awaitTasks();
        tracker.startTime -= 5000L;
        tracker.endSession(app, "help");
        awaitTasks();
        assertOnlyRecord("help", 5L);

        // An end with nothing running, and an end whose name differs from the begun page, add no
        // record, so the list still holds only help.
        tracker.endSession(app, "help");
        tracker.beginSession(app, "cart");
        awaitTasks();
        tracker.endSession(app, "help");
        awaitTasks();
        assertOnlyRecord("help", 5L);
    }

    @Test
    public void stopRecordsRunningPage() throws Exception {
        resumeActivity();
        tracker.startTime -= 3000L;
        // onStop with the application context still records the running activity page, 3 seconds
        // here, and caches it.
        tracker.onStop(app);
        awaitTasks();

        assertOnlyRecord(ExampleActivity.class.getName(), 3L);
        assertNotNull(ReportStore.loadJson(app, BLANK));
    }

    @Test
    public void nullOrApplicationContextIsRefused() throws Exception {
        // Null and the Application context are both rejected: neither flag is set, nothing is
        // recorded and nothing is queued.
        tracker.onResume(null);
        tracker.onPause(null);
        tracker.onResume(app);
        tracker.onPause(app);
        awaitTasks();

        assertFalse(SessionTracker.resumedFlag);
        assertFalse(SessionTracker.pausedFlag);
        assertTrue(tracker.records.isEmpty());
        assertEquals(0, queuedReports());
    }

    @Test
    public void nothingIsReportedUntilCoreIsReady() throws Exception {
        // With uid 0 a full resume queues no report.
        CoreConfig.setUid(0L);
        resumeActivity();

        assertEquals(0, queuedReports());
    }

    @Test
    public void newSessionStartsOnlyAfterMoreThanTimeout() {
        // A gap of exactly 30 000 ms between endTime and startTime keeps the session, and 30 001
        // ms starts a new one. With firstRun set, the end time comes from the long stored under
        // the blank key, and the same 30 000 ms gap again keeps the session.
        tracker.firstRun = false;
        tracker.endTime = 100_000L;
        tracker.startTime = 130_000L;
        SessionTracker.startSession(tracker, app);
        assertFalse(tracker.needReport);

        tracker.startTime = 130_001L;
        SessionTracker.startSession(tracker, app);
        assertTrue(tracker.needReport);

        tracker.firstRun = true;
        StatsPreferences.getInstance().putLong(app, BLANK, 100_000L);
        tracker.startTime = 130_000L;
        SessionTracker.startSession(tracker, app);
        assertFalse(tracker.needReport);
    }

    @Test
    public void storedValueOfAnotherTypeReadsAsNone() {
        // A first run whose stored end time is overwritten by a session id: no end time, a new session.
        StatsPreferences.getInstance().putString(app, BLANK, "id");
        // startSession is static and takes the tracker as an argument, so it runs here without any
        // lifecycle event.
        SessionTracker.startSession(tracker, app);
        assertTrue(tracker.needReport);
    }
}
