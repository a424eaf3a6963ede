/*
 * Queues runnables and hands them one at a time to AsyncTask's shared thread pool, so they never
 * overlap and start in the order they were given. Each queued wrapper runs its task and then, in a
 * finally block, starts the next one, so the chain continues even when a task throws.
 */
package com.zalvavik.whitelabel.thread;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another, in the order given, on the shared background pool.
 */
public class SerialExecutor implements Executor {

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // The chain is only started here when nothing is running; otherwise the running wrapper
        // picks this task up once it finishes, and active falls back to null when the queue is
        // drained.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
