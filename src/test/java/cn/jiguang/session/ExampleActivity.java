/*
 * Forwards its own resume and pause to the shared SessionTracker after the superclass calls,
 * passing itself as the Context.
 */
package cn.jiguang.session;

import android.app.Activity;

// The README's example Activity.
public class ExampleActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        SessionTracker.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTracker.getInstance().onPause(this);
    }
}
