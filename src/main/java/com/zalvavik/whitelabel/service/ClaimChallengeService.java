/*
 * Runs challenge claims as a started service. onStartCommand copies the claim's fields from the
 * intent, PrepareClaimThread caches a scaled JPEG copy of an attached photo or points at an
 * attached video where it lies, and submitClaimToServer then passes everything to API.doClaim,
 * whose reply arrives as a Message in ClaimChallengeServiceHandler. The handler deletes the cached
 * photo and parses the JSON reply. It then opens CompletionFeedbackActivity, opens TopicActivity
 * with failure extras, or posts an error notification. Only one claim runs at a time: the static
 * claimInProgress flag, guarded by STATIC_LOCK, gates entry, and a later request waits in a
 * background task and re-enters onStartCommand once the flag clears. A count of pending claims
 * sets the ongoing notification title and decides when the service stops itself.
 */
package com.zalvavik.whitelabel.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.Progress;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.progress.ClaimProgress;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.thread.AsyncTaskExecutor;
import com.zalvavik.whitelabel.thread.SerialExecutor;
import com.zalvavik.whitelabel.translation.JSONTranslator;
import com.zalvavik.whitelabel.ui.CompletionFeedbackActivity;
import com.zalvavik.whitelabel.ui.FacebookShareActivity;
import com.zalvavik.whitelabel.ui.SimpleToastActivity;
import com.zalvavik.whitelabel.ui.TopicActivity;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.FileUtil;
import com.zalvavik.whitelabel.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class ClaimChallengeService extends Service {

    /*
     * Data to be sent through the intent to start the service
     */
    public static final String BUNDLE_KEY_ITEM_POSITION = "item.position";
    /**
     * Keys the starting intent carries; string extras are null when absent, the booleans default
     * to false and the item position to -1.
     */
    public static final String BUNDLE_KEY_CHALLENGE_ID = "challengeId";
    public static final String BUNDLE_KEY_CHALLENGE_TITLE = "challengeTitle";
    public static final String BUNDLE_KEY_CHALLENGE_TYPE = "challengeType";
    public static final String BUNDLE_KEY_OPTION_ID = "claimOptionId";
    public static final String BUNDLE_KEY_OPTION_ID_LIST_JSON = "claimOptionIdListJson";
    public static final String BUNDLE_KEY_CLAIM_TEXT = "claimText";
    public static final String BUNDLE_KEY_ATTACHED_FILE_PATH = "claimFilePath";
    public static final String BUNDLE_KEY_ATTACHED_FILE_TYPE = "claimFileType";
    public static final String BUNDLE_KEY_MULTI_FIELD_ENTRIES = "claimMultifieldEntries";
    public static final String BUNDLE_KEY_POST_TWEET = "postTweet";
    public static final String BUNDLE_KEY_POST_FACEBOOK = "postFacebook";
    /**
     * Put on a queued request's own intent just before it re-enters onStartCommand, so the
     * re-entry does not count the same claim twice.
     */
    public static final String BUNDLE_KEY_POST_RETRY = "retry";
    /*
     * Intent extra key
     */
    public static String IS_KEY_CLAIM = "isKeyClaim";
    /**
     * Boolean and string extra keys placed on the activity intents that the reply handler starts.
     */
    public static String IS_PHOTO_CLAIM = "isPhotoClaim";
    public static String IS_PASSCODE_CLAIM = "isPasscodeClaim";
    /**
     * Fixed names: the scaled photo is always cached under STATIC_IMAGE_FILE_NAME, so each photo
     * claim overwrites the previous copy, and the two names are also sent as the upload file name.
     */
    public static String STATIC_IMAGE_FILE_NAME = "claimPhoto.jpg";
    public static String STATIC_VIDEO_FILE_NAME = "claimVideo.mp4";
    public static String CLAIM_RESPONSE = "claimResponse";
    public static String CLAIM_FAILED = "isClaimFailed";
    public static String ERROR_MSG = "errorMsg";
    public static Bundle responseData;
    /**
     * One ongoing notification slot shared by every claim; result and error notifications use
     * completeNotificationId instead, so they never replace it.
     */
    private static int CLAIM_NOTIFICATION_ID = 3121914;
    /**
     * Guards claimInProgress and secondClaimStarted, which are read on the main thread and polled
     * from the background thread of queued claims.
     */
    public static final Object STATIC_LOCK = new Object();
    private static Dialog aDialog;
    /**
     * Taken from the intent, -1 when the extra is missing.
     */
    private int position;
    private String challengeId;
    private String challengeTitle;
    private ChallengeType challengeType;
    private String optionId;
    private String optionIdListJson;
    private String claimText;
    /**
     * The file actually uploaded: set on the background thread by PrepareClaimThread and cleared
     * by the reply handler after every reply.
     */
    private File file;
    private String fileName;
    /**
     * Attachment path as given by the caller; null means the claim has no file.
     */
    private String localFilePath;
    private String localFileType;
    private String multifieldEntries;
    private boolean tweet;
    private boolean facebook;
    private boolean photoClaim;
    /**
     * These three are filled from a successful reply and forwarded in the ChallengeCompleteEvent.
     */
    private boolean unlockedChallenge = false;
    private String[] unlockedChallenges = null;
    private boolean challengeExpired;
    /**
     * Raised by one before each claim starts, so the first claim posts its result under 3001, the
     * next under 3002, and results do not overwrite each other.
     */
    private int completeNotificationId = 3000;
    //TODO-move this into a viewmodel or something where we have access to requests etc...
    private SerialExecutor claimExecutor;
    /**
     * Static, so the gate holds across service instances; set when a claim starts and cleared only
     * in the reply handler's finally block.
     */
    private static boolean claimInProgress;
    /**
     * True while a queued claim is waiting; it keeps the "queued" toast from repeating for claims
     * that arrive during that wait.
     */
    private static boolean secondClaimStarted;
    /**
     * Claims accepted but not yet answered, queued ones included: raised once per original intent
     * and lowered once per reply.
     */
    private int noClaimsInProgress = 0;
    /**
     * Handed to binding clients by onBind.
     */
    private final IBinder mBinder;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Recreated for each claim; its listeners write its progress and phase text into the ongoing
     * notification.
     */
    private ClaimProgress claimProgress;
    private boolean hasPhotoAttached;

    /**
     * Read on the main thread by onStartCommand and polled from a background thread by queued
     * claims, hence the lock.
     */
    public static boolean isClaimInProgress() {
        synchronized (STATIC_LOCK) {
            return claimInProgress;
        }
    }

    public static void setClaimInProgress(boolean claimInProgress) {
        synchronized (STATIC_LOCK) {
            ClaimChallengeService.claimInProgress = claimInProgress;
        }
    }

    public static boolean isSecondClaimStarted() {
        synchronized (STATIC_LOCK) {
            return secondClaimStarted;
        }
    }

    public static void setSecondClaimStarted(boolean secondClaimStarted) {
        synchronized (STATIC_LOCK) {
            ClaimChallengeService.secondClaimStarted = secondClaimStarted;
        }
    }

    /**
     * Each change refreshes the ongoing notification title, and a count of zero removes that
     * notification.
     */
    public void incrementNoClaimsInProgress() {
        ++this.noClaimsInProgress;
        notifyNoClaimsInProgressUpdated();
    }

    public void decrementNoClaimsInProgress() {
        --this.noClaimsInProgress;
        notifyNoClaimsInProgressUpdated();
    }

    public ClaimChallengeService() {
        super();
        mBinder = new LocalBinder();
    }

    /**
     * Takes one of two paths. If a claim is running, it queues this request behind the flag.
     * Otherwise it takes the flag, loads the claim's fields, starts file preparation and posts the
     * ongoing notification. The intent is dereferenced at once, so the caller must always pass
     * one.
     */
    public int onStartCommand(final Intent intentParam, int flags, int startId) {

        super.onStartCommand(intentParam, flags, startId);

        // Example: claim A is running and B arrives, so the count becomes 2; when B re-enters with
        // the retry extra the count stays 2 rather than 3.
        if (!intentParam.getBooleanExtra(BUNDLE_KEY_POST_RETRY, false)) {
            incrementNoClaimsInProgress();
        }

        // Queued path: the request waits on a background thread and reruns this whole method once
        // the running claim releases the flag.
        if (isClaimInProgress()) {
            new AsyncTaskExecutor<>(new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Only the first waiter shows the toast; later arrivals stay silent until a
                    // waiter has re-entered and cleared the flag.
                    if (!isSecondClaimStarted()) {
                        App.toastMsg("Your claim is queued as another claim is in progress.");
                    }
                    setSecondClaimStarted(true);
                }

                @Override
                protected Void doInBackground(Void[] params) {
                    // Polls every three seconds; an interrupt is only logged and the loop keeps
                    // waiting.
                    while (isClaimInProgress()) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // If another request takes the flag between the wait ending and this re-entry,
                    // this call simply queues again.
                    intentParam.putExtra(BUNDLE_KEY_POST_RETRY, true);
                    onStartCommand(intentParam, flags, startId);
                    // Cleared only after re-entry, so the next request that has to queue shows the
                    // toast again.
                    setSecondClaimStarted(false);
                }
            }, getClaimExecutor()).execute();
        } else {
            // The flag is taken before any asynchronous work, so a request arriving during
            // preparation or upload is queued rather than overwriting the fields below.
            setClaimInProgress(true);

            // Each claim replaces the previous claim's values in these fields; this happens only
            // while this call holds the flag.
            setPosition(intentParam.getIntExtra(BUNDLE_KEY_ITEM_POSITION, -1));
            setChallengeId(intentParam.getStringExtra(BUNDLE_KEY_CHALLENGE_ID));
            setChallengeTitle(intentParam.getStringExtra(BUNDLE_KEY_CHALLENGE_TITLE));
            setOptionId(intentParam.getStringExtra(BUNDLE_KEY_OPTION_ID));
            setOptionIdListJson(intentParam.getStringExtra(BUNDLE_KEY_OPTION_ID_LIST_JSON));
            setClaimText(intentParam.getStringExtra(BUNDLE_KEY_CLAIM_TEXT));
            setLocalFilePath(intentParam.getStringExtra(BUNDLE_KEY_ATTACHED_FILE_PATH));
            setLocalFileType(intentParam.getStringExtra(BUNDLE_KEY_ATTACHED_FILE_TYPE));
            setMultifieldEntries(intentParam.getStringExtra(BUNDLE_KEY_MULTI_FIELD_ENTRIES));
            setTweet(intentParam.getBooleanExtra(BUNDLE_KEY_POST_TWEET, false));
            setFacebook(intentParam.getBooleanExtra(BUNDLE_KEY_POST_FACEBOOK, false));
            setChallengeType((ChallengeType) intentParam.getSerializableExtra(BUNDLE_KEY_CHALLENGE_TYPE));
            // Gives this claim a fresh notification id for its result.
            incrCompleteNotificationId();

            // Analytics
            int eventId = (getChallengeType() == ChallengeType.QR) ?
                    R.string.analytics_key_event_challenge_completion_qr_start
                    : R.string.analytics_key_event_challenge_completion_start;
            // QR challenges report their own start event; the reply handler uses the matching
            // finish event.
            App.sendAnalyticsEventActionHit(eventId);

            // Preparation starts before claimProgress is assigned below, and its progress and
            // completion callbacks read claimProgress, so these steps should stay together in this
            // method.
            new AsyncTaskExecutor<>(new PrepareClaimThread())
                    .execute(localFilePath);

            // Both ClaimProgress flags are true only when no file is attached.
            hasPhotoAttached = localFilePath != null;
            claimProgress = new ClaimProgress(!hasPhotoAttached, !hasPhotoAttached);

        /*
         * Initialise notification
        */
            notificationBuilder = getNotificationBuilder();
            // The first text comes from the progress object's current phase; later phases replace
            // it through the listener below.
            notificationBuilder.setContentText(claimProgress.getCurrentPhaseDescription(getResources()));
            notificationBuilder.setTicker(this.getString(R.string.txt_claimchallenge_claiming_ellipsis));
            notificationManager = getNotificationManager();
            notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());

            // Progress is drawn on a 0 to 100 scale and the notification is re-posted under the
            // same shared id on every update.
            claimProgress.setProgressListener(new Progress.ProgressListener<Integer>() {
                @Override
                public void onProgressUpdate(Integer progress) {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());
                }
            });
            claimProgress.setPhaseChangeListener(new ClaimProgress.ClaimProgressPhase.PhaseChangeListener() {
                @Override
                public void onPhaseChange(ClaimProgress.ClaimProgressPhase phase) {
                    notificationBuilder.setContentText(ClaimChallengeService.this.getString(phase.getDescriptionResourceId()));
                    notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());
                }
            });
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Created on first use and kept for the life of this instance.
     */
    public SerialExecutor getClaimExecutor() {
        if (claimExecutor == null) {
            claimExecutor = new SerialExecutor();
        }
        return claimExecutor;
    }

    @Override
    public void onCreate() {
    }

    /**
     * One builder is reused for every claim and marked ongoing; its title and text are overwritten
     * per claim and per count change.
     */
    private Notification.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = newNotificationBuilder(true);
        }
        return notificationBuilder;
    }

    /**
     * From Android O on, the channel id is the app package; getNotificationManager creates that
     * channel before anything is posted.
     */
    private Notification.Builder newNotificationBuilder(boolean isOngoing) {
        Notification.Builder builder;
        String appPackage = App.getAppPackage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, appPackage);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.launcher);
        builder.setOngoing(isOngoing);
        return builder;
    }

    /**
     * From Android O on, creates the low-importance channel the first time and reuses it
     * afterwards.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String appPackage = App.getAppPackage();
                String appName = this.getString(R.string.myappname);
                if (notificationManager.getNotificationChannel(appPackage) == null) {
                    NotificationChannel nchan = new NotificationChannel(appPackage, appName, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(nchan);
                }
        }
        return notificationManager;
    }

    /**
     * Called on every count change: a positive count re-posts the ongoing notification with the
     * new title, zero cancels it.
     */
    private void notifyNoClaimsInProgressUpdated() {
        notificationManager = getNotificationManager();
        notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(getNotificationTitle());
        if (noClaimsInProgress > 0) {
            notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            notificationManager.cancel(CLAIM_NOTIFICATION_ID);
        }
    }

    /**
     * Example: with 2 pending claims, the title is the loading text followed by "(2 claims)".
     */
    private String getNotificationTitle() {
        if (noClaimsInProgress > 0) {
            return getString(R.string.txt_loading_claim) + "(" + noClaimsInProgress + " claims)";
        } else {
            return getString(R.string.txt_claimchallenge_claimed);
        }
    }

    /**
     * Prepares the upload file off the main thread and then submits the claim from onPostExecute.
     * With no attachment, doInBackground returns at once and the claim is still submitted, with
     * file left null.
     */
    private class PrepareClaimThread extends AsyncTask<String, Integer, Void> {

        /*
        TODO - use AsyncTask which is cancellable
         */
        @Override
        protected Void doInBackground(String... params) {
            /*
             * Resize the photo and save it to cache dir (for photo only)
             */
            if (challengeType != ChallengeType.VIDEO) {
                // Any type other than VIDEO, a null type included, takes the photo path.
                String photoPath = params[0];

                if (photoPath == null) {
                    return null;
                }

                FileOutputStream fos;

                fileName = STATIC_IMAGE_FILE_NAME;
                // An earlier cached copy under the fixed name is removed before the new one is
                // written.
                file = FileUtil.getCacheFile(fileName);
                if (file != null && file.exists()) {
                    file.delete();
                    file = FileUtil.getCacheFile(fileName + "(1)");
                    file.renameTo(FileUtil.getCacheFile(fileName));
                }

                // Can be null, for instance if the file cannot be decoded; the cache file is then
                // still created but left empty.
                Bitmap optimisedBitmap = DisplayUtil
                        .getActualScaledBitmapFromFile(photoPath);

                if (optimisedBitmap != null) {
                    // Logged size is rowBytes times height; for example, 4096 bytes per row over
                    // 3000 rows gives 12,288,000 bytes.
                    LogUtil.log(
                            "ClaimChallengeService - decode bitmap from file",
                            "result file size: "
                                    + optimisedBitmap.getRowBytes()
                                    * optimisedBitmap.getHeight()
                                    + " bytes");
                }

                // The preparation phase jumps straight to 100; there are no intermediate steps.
                publishProgress(100);
                fos = null;
                try {
                    fos = new FileOutputStream(file);
                    if (optimisedBitmap != null) {
                        // JPEG at quality 100, so the cached copy differs from the original only
                        // by the scaling.
                        optimisedBitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                100, fos);
                    }
                    publishProgress(100);
                } catch (IOException ex) {
                    App.resolveException(GTException.wrapException(ex, "failed in saving claim photo to cache"));
                } finally {
                    // Closes the stream and recycles the bitmap even when writing failed; the
                    // bitmap cannot be used after this.
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (optimisedBitmap != null)
                        optimisedBitmap.recycle();
                }

                /*
                 * Video doesn't need to be cached again
                 */
            } else {
                // A video is uploaded from where it lies, with no copy made. A gallery pick's path
                // comes with its spaces as %20, a recorded one as it is.
                String videoPath = params[0];
                if (videoPath == null) {
                    return null;
                }
                try {
                    file = new File(Uri.decode(videoPath));
                    publishProgress(100);
                } catch (Exception e) {
                    App.resolveException(GTException.wrapException(e, "failed to get video file"));
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first published value is passed on to the progress phase.
            int progress = values[0];
            claimProgress.setPhaseProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Submission runs only after the file is ready, so doClaim never sees a half-written
            // cache file.
            submitClaimToServer();
        }

    }

    /**
     * Null-guarded for the case where a reply arrives while claimProgress has not been set.
     */
    private void setClaimPhaseProgress(int progress) {
        if (claimProgress != null) {
            claimProgress.setPhaseProgress(progress);
        }
    }

    /**
     * Posts a dismissible result notification under this claim's own id; tapping it opens the
     * given intent.
     */
    private void createClaimCompleteNotification(
            Intent notificationIntent) {
        Notification.Builder notificationBuilder = newNotificationBuilder(false);
        notificationBuilder.setContentTitle(this.getString(R.string.txt_claimchallenge_claimed));
        notificationBuilder.setTicker(this.getString(R.string.txt_claimchallenge_claimed));
        notificationBuilder.setAutoCancel(true);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that compare equal would share one
        // PendingIntent and overwrite its extras; the unique action set on the feedback intent
        // keeps them apart.
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        notificationManager = getNotificationManager();
        notificationManager.notify(completeNotificationId, notificationBuilder.build());
    }

    private void createClaimErrorNotification(String errorMessage, String errorReason) {
        createClaimErrorNotification(errorMessage, errorReason, null);
    }

    /**
     * Tapping the error notification opens SimpleToastActivity, which is given the detailed reason
     * as a long toast. The short message is shown as the notification text, and the default
     * failure title is used when title is null.
     */
    private void createClaimErrorNotification(String errorMessage, String errorReason, String title) {

        Notification.Builder notifBuilder = newNotificationBuilder(false);
        // Set Content Title
        notifBuilder.setContentTitle(title == null ? getString(R.string.txt_failure_userinput_claimchallenge_failed_title) :
                title);
        notifBuilder.setTicker(errorMessage).setContentText(errorMessage);
        notifBuilder.setAutoCancel(true);
        // Set intent
        Intent notificationIntent = generateToastIntent(errorReason, Toast.LENGTH_LONG);

        // The notification id is the request code, so each claim's error notification keeps its
        // own PendingIntent; FLAG_CANCEL_CURRENT cancels only an earlier one under the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, completeNotificationId,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notifBuilder.setContentIntent(contentIntent);

        notificationManager = getNotificationManager();
        notificationManager.notify(completeNotificationId,  notifBuilder.build());
    }

    /**
     * Packs the text and a Toast duration under the extras "message" and "toastLength".
     */
    private Intent generateToastIntent(String msg, int duration) {
        Intent intent = new Intent(this, SimpleToastActivity.class);
        intent.putExtra("message", msg);
        intent.putExtra("toastLength", duration);
        return intent;
    }

    private void raiseChallengeInProgressEvent() {
    }

    /**
     * Unlocked challenge ids are attached only when the reply set the unlocked flag; the event is
     * posted on the app-local event bus.
     */
    private void raiseChallengeCompleteEvent() {
        ChallengeCompleteEvent.Builder eventBuilder = new ChallengeCompleteEvent.Builder(getChallengeId());
        if (unlockedChallenge)
            eventBuilder.unlockedChallengeIds(getUnlockedChallenges());
        eventBuilder.challengeExpired(challengeExpired);

        ChallengeCompleteEvent event = eventBuilder.build();
        LocalEventBus.getInstance(getApplicationContext()).raiseEvent(event);
    }

    private void raiseChallengeCancelledEvent() {
        //TODO - to be coupled with above and effectively 'detail within the event' that the challenge could not complete correctly
    }

    /**
     * Stops only after a 500 ms grace period and checks the count again then. Example: a claim
     * that arrives 200 ms after the last reply raises the count to 1, so the service stays alive.
     */
    private void prepareToStop() {
        if (noClaimsInProgress == 0) {
            // stop after half a second if no new claim has started meanwhile
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (noClaimsInProgress == 0) {
                        ClaimChallengeService.this.stopSelf();
                    }
                }
            }, C.claim.setting.service.maxIdleTime);
        }
    }

    /**
     * Receives API.doClaim's reply. It holds the service only weakly, so a pending message does
     * not keep a destroyed service in memory; if the service is gone, the reply is ignored.
     */
    private static class ClaimChallengeServiceHandler extends Handler {

        private final WeakReference<ClaimChallengeService> claimChallengeServiceWeakReference;

        ClaimChallengeServiceHandler(ClaimChallengeService claimChallengeService) {
            claimChallengeServiceWeakReference = new WeakReference<>(claimChallengeService);
        }

        @Override
        public void handleMessage(Message msg) {
            ClaimChallengeService claimChallengeService = claimChallengeServiceWeakReference.get();
            if (claimChallengeService == null) {
                return;
            }
            try {

                // Cleanup comes first and does not depend on the reply's outcome.
                File file = claimChallengeService.getFile();
                if (file != null && file.exists()) {
                    // Video file will not be deleted
                    if (claimChallengeService.getChallengeType() != ChallengeType.VIDEO) {
                        // optimised photo is being deleted
                        // original photo will not be deleted
                        file.delete();
                    }
                    // file reference is cleared
                    claimChallengeService.setFile(null);
                }

                // Completes the current phase before the result is examined.
                claimChallengeService.setClaimPhaseProgress(100);

                // Returning here still runs the finally block, so the claim is counted as finished
                // and the flag is released.
                if (msg == null || msg.getData() == null) {
                    return;
                }

                // TODO: error handling to accommodate API errors (like challenge expired)
                Exception eUpload = (Exception) msg.getData().getSerializable("error");
                if (eUpload != null) {
                    App.resolveException(GTException.wrapException(eUpload));
                    String message = String.valueOf(eUpload.getClass()) + ": " +
                            eUpload.getMessage();
                    // For GTException the message is read after switching to
                    // DebugExceptionBehavior, so the tap-through reason comes from that behavior.
                    if (eUpload instanceof GTException) {
                        GTException e = (GTException)eUpload;
                        e.switchBehavior(e.new DebugExceptionBehavior());
                        message = String.valueOf(e.getClass()) + ": " +
                                e.getMessage();
                    }
                    claimChallengeService.createClaimErrorNotification(claimChallengeService.getString(R.string.txt_failure_userinput_claimchallenge_failed),
                            message);
                    claimChallengeService.raiseChallengeCancelledEvent();
                    return;
                }

                // The raw JSON reply; it is passed unchanged to the feedback screen on success.
                String claimResponse = msg.getData().getString("result");
                // The share screen, when asked for, is started after the feedback screen.
                Intent shareIntent = null;

                try {
                    // If parsing yields a null map, neither branch runs and a non-null reply is
                    // still treated as a completed claim below.
                    JSONTranslator jsonTranslator = new JSONTranslator(
                            claimChallengeService.getResources().getStringArray(R.array.projection_claim_api));
                    MultiMap aMap = jsonTranslator.parseJSONString(claimResponse);
                    if (aMap != null) {
                        // The outcome comes from the code field inside the JSON body; only a value
                        // equal to 200 counts as success.
                        int respCode = aMap.getInt(C.api.keyName.code);
                        // Response code no.
                        if (respCode == HttpURLConnection.HTTP_OK) {
                            int eventId = (claimChallengeService.getChallengeType() == ChallengeType.QR) ?
                                    R.string.analytics_key_event_challenge_completion_qr_finish
                                    : R.string.analytics_key_event_challenge_completion_finish;
                            App.sendAnalyticsEventActionHit(eventId);

                            // Starting an activity from a service context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (claimChallengeService.facebook) {// if sharing is needed
                                Intent fbIntent = new Intent(claimChallengeService, FacebookShareActivity.class);
                                fbIntent.putExtra("claimId", aMap.getString("claimId"));
                                fbIntent.putExtra("imageLarge", aMap.getString("imageLarge"));
                                fbIntent.putExtra("message", claimChallengeService.claimText);
                                fbIntent.putExtra("challengeTitle", claimChallengeService.challengeTitle);
                                fbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent = fbIntent;
                            }
                            // The list is read only when the flag is true; a null list resets the
                            // flag in setUnlockedChallenges.
                            claimChallengeService.setUnlockedChallenge(aMap.getBoolean("unlockedChallenge"));
                            if (claimChallengeService.isUnlockedChallenge()) {
                                claimChallengeService.setUnlockedChallenges(aMap.getList("unlockedChallenges"));
                            }
                            claimChallengeService.setChallengeExpired(aMap.getBoolean("expired"));
                        } else {
                            // The timestamp action makes each failure intent distinct from earlier
                            // ones.
                            Intent failureIntent = new Intent(claimChallengeService, TopicActivity.class);
                            failureIntent.setAction("identifier" + System.currentTimeMillis());
                            failureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            failureIntent.putExtra(CLAIM_FAILED, true);
                            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_completion_failed);
                            String errorCode = aMap.getString(C.api.keyName.error);

                            //Next two lines to fix the output or error codes from ______-M to ______ (removes the -M or -NJ or whatever contains -)
                            if (errorCode.contains("-"))
                                errorCode = errorCode.split("-")[0];

                            failureIntent.putExtra(ERROR_MSG, errorCode);
                            // Only KEY and CODE challenges get a type flag; other types send just
                            // the error code.
                            if (claimChallengeService.challengeType == ChallengeType.KEY) {
                                failureIntent.putExtra(IS_KEY_CLAIM, true);
                            } else if (claimChallengeService.challengeType == ChallengeType.CODE) {
                                failureIntent.putExtra(IS_PASSCODE_CLAIM, true);
                            }

                            // The trimmed code, not the raw one, is checked for a forced logout.
                            AppSession.logoutErrorCheck(errorCode, false);
                            claimChallengeService.raiseChallengeCancelledEvent();
                            claimChallengeService.startActivity(failureIntent);
                            // Returning skips the success block; the finally block still releases
                            // the claim.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported as a connection failure, with the
                    // exception class and message as the tap-through reason.
                    claimChallengeService.createClaimErrorNotification(claimChallengeService.getString(R.string.txt_failure_connection),
                            String.valueOf(e.getClass()) + ": " +
                                    e.getMessage());
                    claimChallengeService.raiseChallengeCancelledEvent();
                    e.printStackTrace();
                    return;
                }

                // If no errors happen, claim is completed
                if (claimResponse != null) {
                    Intent feedbackIntent = new Intent(claimChallengeService, CompletionFeedbackActivity.class);
                    // Set for any non-empty attachment path, videos included.
                    if (!TextUtils.isEmpty(claimChallengeService.getLocalFilePath()))
                        feedbackIntent.putExtra(IS_PHOTO_CLAIM, true);
                    feedbackIntent.putExtra(CLAIM_RESPONSE, claimResponse);
                    feedbackIntent.setAction("identifier" + System.currentTimeMillis());
                    // CLEAR_TASK clears the task the feedback screen starts in before that screen
                    // is shown, so the share screen is started only after it, on top of it.
                    feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The notification comes first, then the event, then the screen, so listeners
                    // see the completion before the new activity opens.
                    claimChallengeService.createClaimCompleteNotification(feedbackIntent);
                    claimChallengeService.raiseChallengeCompleteEvent();
                    claimChallengeService.startActivity(feedbackIntent);
                    if (shareIntent != null) {
                        claimChallengeService.startActivity(shareIntent);
                    }
                }
            } finally {
                // Runs for every reply that reaches a live service: it lowers the count, releases
                // the flag so a waiting claim exits its loop within one three-second poll, and
                // then may stop the service.
                claimChallengeService.decrementNoClaimsInProgress();
                setClaimInProgress(false);
                claimChallengeService.prepareToStop();
            }

        }
    }

    private void submitClaimToServer() {
        // A new handler per claim; API replies to it, and the handler resolves this claim's
        // outcome.
        API api = new API(new ClaimChallengeServiceHandler(this));

        String claimFileName;
        // Chosen by the type index rather than the enum, and sent as the upload file name whether
        // or not a file is attached.
        if (challengeType.getTypeIndex() == C.challengeType.video) {
            claimFileName = STATIC_VIDEO_FILE_NAME;
        } else {
            claimFileName = STATIC_IMAGE_FILE_NAME;
        }
        // claimProgress is handed to the upload so that upload progress also reaches the ongoing
        // notification.
        api.doClaim(challengeId, claimText, optionId,
                optionIdListJson, file, claimFileName, localFileType,
                multifieldEntries, tweet, facebook, claimProgress);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     *
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only clients in this package can reach the service instance through
         * the binder.
         */
        ClaimChallengeService getService() {
            // Return this instance so clients can call public methods
            return ClaimChallengeService.this;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getChallengeTitle() {
        return challengeTitle;
    }

    public void setChallengeTitle(String challengeTitle) {
        this.challengeTitle = challengeTitle;
    }

    public ChallengeType getChallengeType() {
        return challengeType;
    }

    public void setChallengeType(ChallengeType challengeType) {
        this.challengeType = challengeType;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getOptionIdListJson() {
        return optionIdListJson;
    }

    public void setOptionIdListJson(String optionIdListJson) {
        this.optionIdListJson = optionIdListJson;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Also sets hasPhotoAttached, so the flag always follows the latest path.
     */
    public void setLocalFilePath(String localFilePath) {
        this.hasPhotoAttached = localFilePath != null;
        this.localFilePath = localFilePath;
    }

    public String getLocalFileType() {
        return localFileType;
    }

    public void setLocalFileType(String localFileType) {
        this.localFileType = localFileType;
    }

    public String getMultifieldEntries() {
        return multifieldEntries;
    }

    public void setMultifieldEntries(String multifieldEntries) {
        this.multifieldEntries = multifieldEntries;
    }

    public String getClaimText() {
        return claimText;
    }

    public void setClaimText(String claimText) {
        this.claimText = claimText;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isTweet() {
        return tweet;
    }

    public void setTweet(boolean tweet) {
        this.tweet = tweet;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isPhotoClaim() {
        return photoClaim;
    }

    public void setPhotoClaim(boolean photoClaim) {
        this.photoClaim = photoClaim;
    }

    public boolean isUnlockedChallenge() {
        return unlockedChallenge;
    }

    public void setUnlockedChallenge(boolean unlockedChallenge) {
        this.unlockedChallenge = unlockedChallenge;
    }

    public String[] getUnlockedChallenges() {
        return unlockedChallenges;
    }

    /**
     * Turns the reply's list of maps into their "id" strings; for example, maps with ids "a" and
     * "b" give {"a", "b"}. A null list clears both the ids and the unlocked flag.
     */
    public void setUnlockedChallenges(List<MultiMap> multimaps) {
        if (multimaps == null) {
            unlockedChallenges = null;
            unlockedChallenge = false;
            return;
        }
        int size = multimaps.size();
        this.unlockedChallenges = new String[size];
        int i = 0;
        // Bounded by both the recorded size and the iterator, so a list that yields fewer items
        // leaves the trailing slots null.
        for (Iterator<MultiMap> iterator = multimaps.iterator(); i < size && iterator.hasNext(); i++) {
            MultiMap multiMap = iterator.next();
            this.unlockedChallenges[i] = multiMap.getString("id");
        }
    }

    public void setChallengeExpired(boolean challengeExpired) {
        this.challengeExpired = challengeExpired;
    }

    public boolean isChallengeExpired() {
        return challengeExpired;
    }

    public int getCompleteNotificationId() {
        return completeNotificationId;
    }

    /**
     * Called once per claim, at its start in onStartCommand.
     */
    public void incrCompleteNotificationId() {
        this.completeNotificationId++;
    }

    private void setCompleteNotificationId(int completeNotificationId) {
        this.completeNotificationId = completeNotificationId;
    }
}
