package cn.rensator.rtklib.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {

    private static final ThreadPoolUtil instance = new ThreadPoolUtil();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolUtil getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs the task and waits for it up to timeout seconds: its result, or null when it fails or
     * runs past the time-out, in which case it is cancelled.
     */
    public <T> T executeTimeOut(long timeout, Callable<T> callable) {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            future.cancel(true);
            return null;
        }
    }
}
