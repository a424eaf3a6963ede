package com.zalvavik.whitelabel.thread;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Starts an AsyncTask on the given executor, or on the shared pool, so that tasks run in
 * parallel rather than on AsyncTask's single default thread.
 */
public class AsyncTaskExecutor<Params> {

    private final AsyncTask<Params, ?, ?> task;
    private final Executor executor;

    public AsyncTaskExecutor(AsyncTask<Params, ?, ?> task) {
        this(task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public AsyncTaskExecutor(AsyncTask<Params, ?, ?> task, Executor executor) {
        this.task = task;
        this.executor = executor == null ? AsyncTask.THREAD_POOL_EXECUTOR : executor;
    }

    @SafeVarargs
    public final AsyncTask<Params, ?, ?> execute(Params... params) {
        return task.executeOnExecutor(executor, params);
    }
}
