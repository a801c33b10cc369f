/*
 * Runnable queued by onResume that runs SessionTracker.startSession on the executor thread,
 * deciding whether this resume opens a new session.
 */
package cn.jiguang.session;

import android.content.Context;

final class ResumeSessionTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    ResumeSessionTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.startSession(this.tracker, this.context);
    }
}
