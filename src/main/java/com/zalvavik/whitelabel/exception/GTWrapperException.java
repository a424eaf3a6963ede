/*
 * Takes the wrapper settings and texts from C.exception.wrapper when built, so resolve() and
 * getMessage() act on them.
 */
package com.zalvavik.whitelabel.exception;

import com.zalvavik.whitelabel.constant.C;

/**
 * Wraps any other exception so that it can be resolved like the app's own.
 */
public class GTWrapperException extends GTException {

    private static final long serialVersionUID = 1L;

    public GTWrapperException(Throwable cause) {
        this(cause == null ? null : cause.toString(), cause);
    }

    public GTWrapperException(String detail, Throwable cause) {
        super(detail, cause);
        // These are set after super, so they replace the base class defaults.
        silent = C.exception.wrapper.silent;
        sendErrorReport = C.exception.wrapper.sendErrorReport;
        surface = C.exception.wrapper.surface;
        debugMessage = C.exception.wrapper.msg.debug;
        userFriendlyMessage = C.exception.wrapper.msg.userfriendly;
    }
}
