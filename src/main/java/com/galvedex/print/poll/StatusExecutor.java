/*
 * Runs posted tasks one at a time, in order, on a single daemon thread named StatusExecutor, which
 * does not keep the JVM alive.
 */
package com.galvedex.print.poll;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StatusExecutor");
        thread.setDaemon(true);
        return thread;
    });

    public static void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
