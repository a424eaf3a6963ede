/*
 * Marks screens that fail to show. It copies five handling settings from C.exception.ui into
 * fields it inherits: silence, error reporting, surfacing and both messages.
 */
package com.zalvavik.whitelabel.ui.exception;

import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;

/**
 * A screen that cannot be shown as it should.
 */
public class UIException extends GTException {

    private static final long serialVersionUID = 1L;

    public UIException(String detail) {
        // A null cause only means that no underlying throwable is attached.
        this(detail, null);
    }

    public UIException(String detail, Throwable cause) {
        super(detail, cause);
        // These assignments run after the superclass constructor returns, so they replace any
        // values it set.
        silent = C.exception.ui.silent;
        sendErrorReport = C.exception.ui.sendErrorReport;
        surface = C.exception.ui.surface;
        debugMessage = C.exception.ui.msg.debug;
        userFriendlyMessage = C.exception.ui.msg.userfriendly;
    }
}
