/*
 * Hands out two lazily created single-thread executors whose threads carry fixed names, so tasks
 * on each run one at a time in submission order. Only the default executor can be recreated.
 * Recreating it shuts the old one down and starts a new thread for later submissions.
 */
package app.measurement2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskExecutors {

    private static ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return TaskExecutors.newThread(name, runnable);
            }
        };
    }

    private static Thread newThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }

    private static ExecutorService defaultExecutor;
    private static ExecutorService uploadExecutor;

    /**
     * With forceRecreate, shutdownNow interrupts the running task and discards the queued ones.
     * For example, three pending syncs are dropped, and only tasks submitted afterwards run on the
     * new thread.
     */
    public static synchronized ExecutorService getDefaultExecutor(boolean forceRecreate) {
        if (forceRecreate && defaultExecutor != null) {
            defaultExecutor.shutdownNow();
            defaultExecutor = null;
        }
        if (defaultExecutor == null) {
            defaultExecutor = Executors.newSingleThreadExecutor(newThreadFactory("TmbtrDefaultExecutor"));
        }
        return defaultExecutor;
    }

    public static ExecutorService getUploadExecutor() {
        if (uploadExecutor == null) {
            uploadExecutor = Executors.newSingleThreadExecutor(newThreadFactory("TmbtrUploadExecutor"));
        }

        return uploadExecutor;
    }
}
