/*
 * Runnable queued by onStop that calls SessionTracker.saveSession on the tracker's single executor
 * thread, writing the records and session cache.
 */
package cn.jiguang.session;

import android.content.Context;

final class FlushSessionTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    FlushSessionTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.saveSession(this.tracker, this.context);
    }
}
