/*
 * Runnable queued by onPause that calls SessionTracker.saveSession on the tracker's executor
 * thread, so the closed page is written to the cache.
 */
package cn.jiguang.session;

import android.content.Context;

final class PauseSessionTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    PauseSessionTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.saveSession(this.tracker, this.context);
    }
}
