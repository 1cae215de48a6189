package org.norrira.navigation;

import android.app.Activity;
import android.util.Log;

/**
 * Uncaught-exception handler a screen installs for itself: it logs the crash under the screen's
 * name and closes that screen.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "Crash in " + activity.getClass().getSimpleName() + " on " + thread.getName(), throwable);
        activity.finish();
    }
}
