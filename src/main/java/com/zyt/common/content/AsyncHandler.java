package com.zyt.common.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Runs jobs one after another on a shared background thread.
 */
public final class AsyncHandler {

    private static Handler sHandler;

    private AsyncHandler() {
    }

    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("AsyncHandler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }
}
