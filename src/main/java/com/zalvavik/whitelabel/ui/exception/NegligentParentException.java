package com.zalvavik.whitelabel.ui.exception;

/**
 * Thrown by a screen's host that does not handle what its child hands it.
 */
public class NegligentParentException extends UIException {

    private static final long serialVersionUID = 1L;

    public NegligentParentException() {
        super("The parent does not handle this");
    }
}
