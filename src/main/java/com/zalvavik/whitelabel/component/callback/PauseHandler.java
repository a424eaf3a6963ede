package com.zalvavik.whitelabel.component.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that keeps the messages that arrive while it is paused, and hands them on when it
 * resumes. It starts unpaused. After onDestroy it drops every message.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> queue = new ArrayList<>();
    private boolean paused;
    private boolean destroyed;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(Message msg) {
        if (destroyed) {
            return;
        }
        if (paused) {
            if (storeMessage(msg)) {
                Message copy = new Message();
                copy.copyFrom(msg);
                queue.add(copy);
            }
        } else {
            processMessage(msg);
        }
    }

    public void onResume() {
        paused = false;
        while (!queue.isEmpty() && !paused && !destroyed) {
            processMessage(queue.remove(0));
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        destroyed = true;
        queue.clear();
        removeCallbacksAndMessages(null);
    }

    /**
     * Tells whether a message that arrives while paused is kept for onResume.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);
}
