package com.zalvavik.whitelabel.exception;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.util.LogUtil;

import java.io.Serializable;

/**
 * Base of the app's exceptions. Each kind carries its settings (C.exception.*): silent = no
 * message to the user, surface = show it, sendErrorReport = report it, and whether the detail is
 * shown. resolve() carries them out. The behaviour decides which text getMessage() gives.
 */
public class GTException extends Exception {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "GTException";

    protected boolean silent;
    protected boolean sendErrorReport;
    protected boolean surface = true;
    protected boolean detailShown = true;
    protected String debugMessage = "";
    protected String userFriendlyMessage = "";
    private final String detail;
    private ExceptionBehavior behavior = new DefaultExceptionBehavior();

    public GTException(String detail) {
        this(detail, null);
    }

    public GTException(Throwable cause) {
        this(cause == null ? null : cause.toString(), cause);
    }

    public GTException(String detail, Throwable cause) {
        super(detail, cause);
        this.detail = detail;
    }

    public static GTException wrapException(Exception exception) {
        if (exception instanceof GTException) {
            return (GTException) exception;
        }
        return new GTWrapperException(exception);
    }

    public static GTException wrapException(Exception exception, String detail) {
        return new GTWrapperException(detail, exception);
    }

    public GTException silence() {
        silent = true;
        return this;
    }

    public GTException makeNoise() {
        silent = false;
        return this;
    }

    public GTException submerge() {
        surface = false;
        return this;
    }

    public GTException hideDetail() {
        detailShown = false;
        return this;
    }

    public GTException showDetail() {
        detailShown = true;
        return this;
    }

    public GTException belayReport() {
        sendErrorReport = false;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public void switchBehavior(ExceptionBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public String getMessage() {
        return behavior == null ? super.getMessage() : behavior.getMessage();
    }

    /**
     * Logs the exception, reports it when set to, and shows the user its message unless it is
     * silent or submerged.
     */
    public void resolve() {
        LogUtil.log(TAG, debugMessage + (detail != null ? ": " + detail : "") + "\n" + LogUtil.getStackTrace(this));
        if (sendErrorReport) {
            LogUtil.log(TAG, "error report: " + getClass().getName() + ": " + detail);
        }
        if (!silent && surface) {
            final String text = getMessage();
            if (text != null && !text.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        App.toastMsg(text, Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }

    public abstract class ExceptionBehavior implements Serializable {
        public abstract String getMessage();
    }

    /**
     * The user-friendly text, followed by the detail when it is shown.
     */
    public class DefaultExceptionBehavior extends ExceptionBehavior {
        @Override
        public String getMessage() {
            if (detailShown && detail != null && !detail.isEmpty()) {
                return userFriendlyMessage.isEmpty() ? detail : userFriendlyMessage + " (" + detail + ")";
            }
            return userFriendlyMessage;
        }
    }

    /**
     * The debug text with the detail and the cause, for logs and error notifications.
     */
    public class DebugExceptionBehavior extends ExceptionBehavior {
        @Override
        public String getMessage() {
            return debugMessage + (detail != null ? ": " + detail : "")
                    + (getCause() != null ? " [" + getCause() + "]" : "");
        }
    }
}
