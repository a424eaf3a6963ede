/*
 * Acts on one completion. Sharing reads the challenge title and the claim id out of its MultiMap
 * and opens a chooser for a text share. Deleting sends the request through API with a private
 * Handler, which reads the reply on the main looper. The outcome is broadcast through
 * LocalEventBus, so screens learn of it by event rather than by a return value.
 */
package com.zalvavik.whitelabel.util.zalvavik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.URLHandlerActivity;
import com.zalvavik.whitelabel.ui.adapter.CompletionAdapter;
import com.zalvavik.whitelabel.util.ShareUtil;

/**
 * Actions on one completion (claim): share its web link, delete it.
 */
public class ClaimUtil {

    /**
     * Shares the completion's challenge title and the web link that opens the completion again.
     */
    public static void shareClaim(MultiMap claim, Activity activity) {
        MultiMap challenge = claim.getMap(CompletionAdapter.CHALLENGE);
        // Without a challenge map the title stays null, for the intent and for the chooser alike.
        String title = challenge != null ? challenge.getString(CompletionAdapter.CHALLENGE_TITLE) : null;
        Intent intent = ShareUtil.createShareIntent(title, URLHandlerActivity.WebLinkType.CLAIM_PROFILE,
                claim.getString(CompletionAdapter.ID));
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Asks the server to delete the claim; its answer is raised as a ClaimDeleteCompleteEvent.
     */
    public static void deleteClaim(String claimId, Context context) {
        // Only the application context is handed on, so the pending handler holds no reference to
        // an activity.
        new API(new DeleteClaimHandler(claimId, context.getApplicationContext()), new String[0])
                .doDeleteClaim(claimId);
    }

    private static class DeleteClaimHandler extends Handler {
        private final String claimId;
        private final Context context;

        DeleteClaimHandler(String claimId, Context context) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // API replies from.
            super(Looper.getMainLooper());
            this.claimId = claimId;
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The error and the result are read separately; after an exception is reported, the
            // result is still examined.
            Exception exception = (Exception) msg.getData().getSerializable("error");
            if (exception != null) {
                App.resolveException(GTException.wrapException(exception));
            }
            MultiMap result = (MultiMap) msg.getData().getSerializable("result");
            // True only for a result whose code equals the success code; with no result, for
            // example after an exception, it is false.
            boolean deleted = result != null && result.getInt(C.api.keyName.code) == C.api.resultCode.success;
            // A result with any other code is reported as an API error, and its error text goes to
            // the session's logout check.
            if (result != null && !deleted) {
                String error = result.getString(C.api.keyName.error);
                App.resolveAPIError(result.getInt(C.api.keyName.code), error);
                AppSession.logoutErrorCheck(error, true);
            }
            // Raised on every path, deleted or not, so listeners always hear how the request
            // ended.
            LocalEventBus.getInstance(context).raiseEvent(new ClaimDeleteCompleteEvent(claimId, deleted));
        }
    }
}
