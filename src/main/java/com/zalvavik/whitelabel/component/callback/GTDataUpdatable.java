package com.zalvavik.whitelabel.component.callback;

import com.zalvavik.whitelabel.component.model.MultiMap;

/**
 * A screen part that shows what a request brings back.
 */
public interface GTDataUpdatable {
    void displayData(MultiMap data);

    void handleException(Exception exception);

    void handleAPIError(int code, String message);
}
