package com.zalvavik.whitelabel.api.exception;

import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;

/**
 * An error that the server reports, or a request that cannot be made.
 */
public class APIException extends GTException {

    private static final long serialVersionUID = 1L;

    public APIException(String detail) {
        super(detail);
        silent = C.exception.api.silent;
        sendErrorReport = C.exception.api.sendErrorReport;
        surface = C.exception.api.surface;
        detailShown = !C.exception.api.noDetail;
        debugMessage = C.exception.api.msg.debug;
        userFriendlyMessage = C.exception.api.msg.userfriendly;
    }
}
