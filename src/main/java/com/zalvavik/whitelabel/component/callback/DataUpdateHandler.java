/*
 * PauseHandler that reads an APIConnector-style reply Bundle and routes it to a GTDataUpdatable.
 * An exception under errorKey goes to handleException. Otherwise the MultiMap under resultKey is
 * checked for its code: success goes to displayData, and any other code goes to handleAPIError
 * with the reply's error text. With ignoreError set, both error routes are dropped and only
 * successes reach the target.
 */
package com.zalvavik.whitelabel.component.callback;

import android.os.Bundle;
import android.os.Message;

import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;

/**
 * Hands a reply to its target: a result with the success code to displayData, another code to
 * handleAPIError, and an exception to handleException (unless errors are ignored).
 */
public class DataUpdateHandler extends PauseHandler {

    private final GTDataUpdatable target;
    private boolean ignoreError;

    public DataUpdateHandler(GTDataUpdatable target) {
        this.target = target;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    @Override
    protected boolean storeMessage(Message message) {
        // Every message that arrives while paused is kept and replayed on onResume.
        return true;
    }

    @Override
    protected void processMessage(Message message) {
        Bundle data = message.getData();
        if (data == null || target == null) {
            return;
        }
        // The error key is checked first, so a reply carrying both keys counts as an error.
        Exception error = (Exception) data.getSerializable(C.connection.result.errorKey);
        if (error != null) {
            if (!ignoreError) {
                target.handleException(error);
            }
            return;
        }
        MultiMap result = (MultiMap) data.getSerializable(C.connection.result.resultKey);
        // A message with neither key does nothing.
        if (result == null) {
            return;
        }
        // A missing or unreadable code reads as 0 through MultiMap.getInt.
        int code = result.getInt(C.api.keyName.code);
        if (code == C.api.resultCode.success) {
            target.displayData(result);
        } else if (!ignoreError) {
            target.handleAPIError(code, result.getString(C.api.keyName.error));
        }
    }
}
