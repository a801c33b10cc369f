/*
 * Runnable queued by endSession that calls SessionTracker.saveSession on the executor thread,
 * writing the manually named page's visit into the cache.
 */
package cn.jiguang.session;

import android.content.Context;

final class SaveSessionTask implements Runnable {
    final SessionTracker tracker;
    final Context context;

    SaveSessionTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.saveSession(this.tracker, this.context);
    }
}
