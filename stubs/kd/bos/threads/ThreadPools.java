/*
 * Stand-in for the platform's thread pools: every pool runs its tasks as the host's background
 * tasks (kd.bos.host.Background), on real threads.
 */
package kd.bos.threads;

import kd.bos.host.Background;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        Background.run(task);
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return Background::run;
    }
}
