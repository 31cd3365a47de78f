/*
 * Stand-in for the platform's thread pool.
 */
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {

    Future<?> submit(Runnable task);
}
