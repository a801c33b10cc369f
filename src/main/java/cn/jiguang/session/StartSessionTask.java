/*
 * Runnable queued by beginSession that runs SessionTracker.startSession on the executor thread to
 * decide whether a new session begins.
 */
package cn.jiguang.session;

import android.content.Context;

final class StartSessionTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    StartSessionTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.startSession(this.tracker, this.context);
    }
}
