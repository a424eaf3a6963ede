package com.zalvavik.whitelabel.component.callback;

/**
 * Progress of a long task such as an upload, in percent, passed on to a listener.
 */
public class Progress {

    public interface ProgressListener<T> {
        void onProgressUpdate(T progress);
    }

    private ProgressListener<Integer> progressListener;
    private int progress;

    public void setProgressListener(ProgressListener<Integer> progressListener) {
        this.progressListener = progressListener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressListener != null) {
            progressListener.onProgressUpdate(progress);
        }
    }
}
