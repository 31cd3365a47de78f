/*
 * Host stand-in (no platform counterpart) for the platform's background work: tasks run on real
 * threads of one executor, and the host may wait until all of them (and those they start) are done.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Background {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "background");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    private Background() {
    }

    public static synchronized Future<?> run(Runnable task) {
        Future<?> future = EXECUTOR.submit(task);
        PENDING.add(future);
        return future;
    }

    /** Waits until every task is done; a task's failure is thrown here. */
    public static void await() {
        while (true) {
            Future<?> next;
            synchronized (Background.class) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            try {
                next.get(2, TimeUnit.MINUTES);
            } catch (ExecutionException e) {
                throw new IllegalStateException("A background task failed", e.getCause());
            } catch (InterruptedException | TimeoutException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
