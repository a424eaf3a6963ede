/*
 * Starting the service fires one request for an alert, and the reply arrives on a handler that
 * opens an image popup or a web popup, may broadcast a checkpoint-resume action, and then stops
 * the service. onStartCommand raises a static flag before polling, so the flag already reads true
 * while the request is in flight. The handler holds the service only weakly; if the service is
 * still reachable when the reply comes, the handler stops it once the reply has been handled.
 */
package com.zalvavik.whitelabel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.MediaPreviewActivity;
import com.zalvavik.whitelabel.ui.PopupImageViewActivity;
import com.zalvavik.whitelabel.ui.PopupWebviewActivity;
import com.zalvavik.whitelabel.util.LogUtil;

import java.lang.ref.WeakReference;

public class PopupService extends Service {
    /**
     * Static, so it is shared by every instance; within this class it only becomes true, in
     * onStartCommand, and clearing it is left to callers of setServiceBinded.
     */
    private static boolean SERVICE_BINDED = false;
    private final IBinder mBinder = new LocalBinder();


    public PopupService() {
        // Default Constructor
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private and returns the running outer instance, so only same-package clients
         * bound in this process can reach it.
         */
        PopupService getService() {
            // Return this instance of PopupService so clients can call public methods
            return PopupService.this;
        }
    }


    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        PopupService.setServiceBinded(true);
        pollServerForAlerts();
        // START_NOT_STICKY means a killed service is not recreated, so a pending poll is simply
        // dropped rather than retried.
        return START_NOT_STICKY;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // The checkpoint broadcasts sent by the handler go through this override, so they are sent
        // from the application context rather than the service's own context.
        this.getApplicationContext().sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Send request to the server to check for new alerts.
     */
    private void pollServerForAlerts() {
        // The reply is delivered to this handler, which reads a serialized MultiMap stored under
        // "result" in the message data.
        API api = new API(new PopupServiceHandler(this), getResources().getStringArray(R.array.projection_alerts_api));
        api.getAlerts();
    }

    /**
     * A static nested class holding only a WeakReference lets a reply that is still pending avoid
     * keeping the finished service alive.
     */
    private static class PopupServiceHandler extends Handler {
        // Divert messages to the correct activity.
        private static String STANDARD = "standard";
        private static String WEB = "web-embed";
        private final WeakReference<PopupService> alertServiceWeakReference;

        PopupServiceHandler(PopupService ss) {
            alertServiceWeakReference = new WeakReference<PopupService>(ss);
        }

        /**
         * Handle server's reply.
         *
         * @param message Message received
         */
        @Override
        public void handleMessage(Message message) {
            String linkUrl;
            String imageUrl;
            String topTitle;
            String alertType;
            int nextTopicId;
            int nextChallengeId;
            PopupService alertService = alertServiceWeakReference.get();
            // This early return sits outside the try, so stopSelf is not called on this path.
            if (alertService == null) {
                //for whatever reason our weak reference has lost track of our service
                return;
            }
            try {
                // Returning here still runs the finally block, so an alert that arrives while a
                // popup is showing is dropped and the service stops.
                if (App.isPopupVisible()) {
                    return;
                }

                MultiMap resultMap = (MultiMap) message.getData().getSerializable("result");
                // A missing result map shows nothing and broadcasts nothing, but the service is
                // still stopped.
                if (resultMap != null) {
                    if (resultMap.getInt(C.api.keyName.code) == C.api.resultCode.success) {
                        topTitle = resultMap.getString(C.connection.url.property.title);
                        imageUrl = resultMap.getString(C.connection.url.property.image);
                        linkUrl = resultMap.getString(C.connection.url.property.url);
                        alertType = resultMap.getString(C.connection.url.property.alertType);
                        nextChallengeId = resultMap.getInt(C.connection.url.property.checkpointChallengeId);
                        nextTopicId = resultMap.getInt(C.connection.url.property.checkpointTopicId);
                        // A missing alert type is handled as standard; any type other than
                        // "standard" or "web-embed" falls through both branches and shows nothing.
                        if (alertType == null || alertType.equals(STANDARD)) {
                            Bundle bundle = new MediaPreviewActivity.ParameterBundleBuilder(imageUrl)
                                    .linkUrl(linkUrl)
                                    .mediaType(MediaPreviewActivity.MediaPreviewType.IMAGE)
                                    .title(topTitle)
                                    .build();
                            Intent alertActionsIntent = new Intent(alertService, PopupImageViewActivity.class);
                            alertActionsIntent.putExtras(bundle);
                            alertActionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            alertService.startActivity(alertActionsIntent);

                            // The broadcast fires when either id is positive, e.g. topic 0 and
                            // challenge 5 sends both extras with nextTopicId 0; it is sent right
                            // after the popup activity is started.
                            if(nextTopicId > 0 || nextChallengeId > 0) {
                                Intent i = new Intent();
                                i.setAction("com.zalvavik.RESUME_CHECKPOINT");
                                i.putExtra("nextChallengeId", nextChallengeId);
                                i.putExtra("nextTopicId", nextTopicId);
                                alertService.sendBroadcast(i);
                            }

                        } else if (alertType.equals(WEB)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", topTitle);
                            bundle.putString("url", linkUrl);
                            bundle.putBoolean("showActionBar", true);

                            LogUtil.log("Web-Alert", linkUrl);
                            Intent alertActionsIntent = new Intent(alertService, PopupWebviewActivity.class);
                            alertActionsIntent.putExtras(bundle);
                            alertActionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            alertService.startActivity(alertActionsIntent);

                            if(nextTopicId > 0 || nextChallengeId > 0) {
                                Intent i = new Intent();
                                i.setAction("com.zalvavik.RESUME_CHECKPOINT");
                                i.putExtra("nextChallengeId", nextChallengeId);
                                i.putExtra("nextTopicId", nextTopicId);
                                alertService.sendBroadcast(i);
                            }
                        }
                    } else {
                        //resume checkpoint if code is not 200
                        nextChallengeId = resultMap.getInt(C.connection.url.property.checkpointChallengeId);
                        nextTopicId = resultMap.getInt(C.connection.url.property.checkpointTopicId);

                        // Even on a non-success code the checkpoint broadcast is sent when either
                        // id is positive, before the error string is passed to logoutErrorCheck
                        // with false.
                        if(nextTopicId > 0 || nextChallengeId > 0) {
                            Intent i = new Intent();
                            i.setAction("com.zalvavik.RESUME_CHECKPOINT");
                            i.putExtra("nextChallengeId", nextChallengeId);
                            i.putExtra("nextTopicId", nextTopicId);
                            alertService.sendBroadcast(i);
                        }


                        //TODO: why is this code doing a logoutErrorCheck and what part of the response alerts us to whether or not this is occurring?
                        AppSession.logoutErrorCheck(resultMap.getString(C.api.keyName.error), false);
                    }
                }
            } finally {
                // Runs after the reply is handled, including the visible-popup return and any
                // exception, so each request this service makes ends the service once its reply is
                // handled.
                alertService.stopSelf();
            }

        }
    }


    /**
     * Reads the shared static flag, so it does not check whether this service is currently
     * running.
     */
    public static boolean isServiceBinded() {
        return SERVICE_BINDED;
    }

    public static void setServiceBinded(boolean binded){
        SERVICE_BINDED = binded;
    }
}
