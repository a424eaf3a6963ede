/*
 * Callback that receives a session state change together with an exception and the session type.
 */
package com.zalvavik.whitelabel.component.callback;

import com.zalvavik.whitelabel.session.AppSession;

public interface SessionStateListener {
    void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType type);
}
