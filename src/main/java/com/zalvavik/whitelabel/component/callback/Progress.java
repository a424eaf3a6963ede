package com.zalvavik.whitelabel.component.callback;

/**
 * Progress of a long task such as an upload, in percent, passed on to a listener.
 */
public class Progress {

    public interface ProgressListener<T> {
        void onProgressUpdate(T progress);
    }

    private ProgressListener<Integer> progressListener;

    public void setProgressListener(ProgressListener<Integer> progressListener) {
        this.progressListener = progressListener;
    }

    public void setProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgressUpdate(progress);
        }
    }
}
