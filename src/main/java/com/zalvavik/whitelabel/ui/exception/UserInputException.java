/*
 * Marks input errors. Its five inherited handling fields come from C.exception.userinput rather
 * than from the ui settings UIException uses.
 */
package com.zalvavik.whitelabel.ui.exception;

import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;

/**
 * Input that the user has to correct; the detail tells what.
 */
public class UserInputException extends GTException {

    private static final long serialVersionUID = 1L;

    public UserInputException(String detail) {
        // The only constructor takes no cause, so this exception never wraps another throwable.
        super(detail);
        silent = C.exception.userinput.silent;
        sendErrorReport = C.exception.userinput.sendErrorReport;
        surface = C.exception.userinput.surface;
        debugMessage = C.exception.userinput.msg.debug;
        userFriendlyMessage = C.exception.userinput.msg.userfriendly;
    }
}
