/*
 * Posts runnables through a handler on the main looper, so they run in order on the main thread.
 */
package com.galvedex.print.poll;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
