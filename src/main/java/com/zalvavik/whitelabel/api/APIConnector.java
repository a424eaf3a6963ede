/*
 * Builds API URLs from enum path pieces, starts an HttpTasker for each request, and turns each
 * reply into a Message for the handler. performAction and both handleWithData forms build a URL
 * and call httpRequest. httpRequest reports the String reply or exception to deliver. deliver
 * packs the reply into a Bundle using the projection chosen at construction. A Progress set
 * through with() belongs only to the next httpRequest call. The static httpRequest skips the
 * handler and instead posts the listener callback to the main thread.
 */
package com.zalvavik.whitelabel.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvavik.whitelabel.component.callback.Progress;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.translation.JSONTranslator;
import com.zalvavik.whitelabel.web.HttpTasker;
import com.zalvavik.whitelabel.web.model.HttpOutputMap;

import java.util.Map;

/**
 * Sends API requests to the server and hands each reply to the handler as a Message whose data
 * holds C.connection.result.resultKey (a MultiMap read through the projection, or the raw JSON
 * text when there is none) or C.connection.result.errorKey (the Exception).
 * <p>
 * URLs: an action is POST apibase + action + extension; a list is GET apibase + [scope object
 * + "/" + [scope id + "/"]] + object + extension; an item is GET apibase + object + "/" + id +
 * extension. Parameters of a GET go in the query string as given.
 */
public class APIConnector {

    /**
     * Each constant names a server action; performAction appends its path to apibase and the
     * extension.
     */
    public enum ActionType {
        API_LOGIN, OAUTH_FACEBOOK, OAUTH_GOOGLE, LOGIN, LOGOUT, UPDATE_USER, VALIDATE_SESSION, RATE, JOIN, UNJOIN,
        JOIN_TEAM, UNJOIN_TEAM, RESET_TOPIC, DELETE_COMMENT, DELETE_COMMENT_THREAD, EXIT_APP, FOLLOW, COMMENT,
        COMMENT_THREAD, ACCEPT, BOOKMARK, CLAIM, DELETE_CLAIM, PURCHASE, REDEEM, SETTINGS;

        /**
         * The claim carries a file, so it goes as multipart/form-data.
         */
        public boolean isMultipart() {
            // Only CLAIM answers true; performAction(Map) passes this flag into the HttpOutputMap
            // it builds.
            return this == CLAIM;
        }

        public String getUrlString() {
            // SETTINGS has no case of its own and reaches the default branch, as would any
            // constant added without a case.
            switch (this) {
                case API_LOGIN: return C.connection.url.action.apiLogin;
                case OAUTH_FACEBOOK: return C.connection.url.oauth.facebookLogin;
                case OAUTH_GOOGLE: return C.connection.url.oauth.googleLogin;
                case LOGIN: return C.connection.url.action.login;
                case LOGOUT: return C.connection.url.action.logout;
                case UPDATE_USER: return C.connection.url.action.updateUser;
                case VALIDATE_SESSION: return C.connection.url.action.validateSession;
                case RATE: return C.connection.url.action.rate;
                case JOIN: return C.connection.url.action.join;
                case UNJOIN: return C.connection.url.action.unjoinProject;
                case JOIN_TEAM: return C.connection.url.action.joinTeam;
                case UNJOIN_TEAM: return C.connection.url.action.unjoinTeam;
                case RESET_TOPIC: return C.connection.url.action.resetTopic;
                case DELETE_COMMENT: return C.connection.url.action.deleteComment;
                case DELETE_COMMENT_THREAD: return C.connection.url.action.deleteCommentThread;
                case EXIT_APP: return C.connection.url.action.exitApp;
                case FOLLOW: return C.connection.url.action.follow;
                case COMMENT: return C.connection.url.action.comment;
                case COMMENT_THREAD: return C.connection.url.action.comment_thread;
                case ACCEPT: return C.connection.url.action.accept;
                case BOOKMARK: return C.connection.url.action.bookmark;
                case CLAIM: return C.connection.url.action.claim;
                case DELETE_CLAIM: return C.connection.url.action.deleteClaim;
                case PURCHASE: return C.connection.url.action.purchaseItem;
                case REDEEM: return C.connection.url.action.redeemItem;
                default: return C.connection.url.action.settings;
            }
        }
    }

    /**
     * The scope is the optional leading path segment of the list form of handleWithData.
     */
    public enum ListScope {
        MASTER, BUNDLE, GAME, CHALLENGE, CLAIM, USER, TEAM, COMMENTS, INBOX, NOTIFICATION;

        public String getUrlString() {
            switch (this) {
                case MASTER: return C.connection.url.object.masters;
                case BUNDLE: return C.connection.url.object.bundles;
                case GAME: return C.connection.url.object.games;
                case CHALLENGE: return C.connection.url.object.challenges;
                case CLAIM: return C.connection.url.object.claims;
                case USER: return C.connection.url.object.users;
                case TEAM: return C.connection.url.object.teams;
                case COMMENTS: return C.connection.url.object.comments;
                case INBOX: return C.connection.url.object.inbox;
                // The default branch serves NOTIFICATION.
                default: return C.connection.url.object.notifications;
            }
        }
    }

    /**
     * The object is the last path segment before the extension in both handleWithData forms.
     */
    public enum ObjectType {
        VALIDATOR, ALERTS, MASTER, BUNDLE, CATEGORY, GAME, CHALLENGE, ACCEPTS, BOOKMARKS, BONUS_CHALLENGE, CLAIM,
        COMMENT, THREADS, REWARD, STORE, PURCHASES, SCORE, USER, TEAM, WIDGET, FOLLOWING, FOLLOWER, FRIEND, UNREAD,
        NOTIFICATION, CATEGORIES_CHALLENGE_LATEST;

        public String getUrlString() {
            switch (this) {
                case VALIDATOR: return C.connection.url.object.validator;
                case ALERTS: return C.connection.url.object.alerts;
                case MASTER: return C.connection.url.object.masters;
                case BUNDLE: return C.connection.url.object.bundles;
                case CATEGORY: return C.connection.url.object.categories;
                case GAME: return C.connection.url.object.games;
                case CHALLENGE: return C.connection.url.object.challenges;
                case ACCEPTS: return C.connection.url.object.accepts;
                case BOOKMARKS: return C.connection.url.object.bookmarks;
                case BONUS_CHALLENGE: return C.connection.url.object.bonusChallenge;
                case CLAIM: return C.connection.url.object.claims;
                case COMMENT: return C.connection.url.object.comments;
                case THREADS: return C.connection.url.object.threads;
                case REWARD: return C.connection.url.object.rewards;
                case STORE: return C.connection.url.object.store;
                case PURCHASES: return C.connection.url.object.purchases;
                case SCORE: return C.connection.url.object.score;
                case USER: return C.connection.url.object.users;
                case TEAM: return C.connection.url.object.teams;
                case WIDGET: return C.connection.url.object.widget;
                case FOLLOWING: return C.connection.url.object.following;
                case FOLLOWER: return C.connection.url.object.followers;
                case FRIEND: return C.connection.url.object.friends;
                case UNREAD: return C.connection.url.object.unread;
                case NOTIFICATION: return C.connection.url.object.notifications;
                // The default branch serves CATEGORIES_CHALLENGE_LATEST.
                default: return C.connection.url.object.categoriesChallengeLatest;
            }
        }
    }

    /**
     * deliver reads this field when a reply arrives, so setHandler after a request redirects that
     * reply, and null drops it.
     */
    private Handler handler;
    /**
     * null means the handler gets raw text; a non-null array, even an empty one, means the reply
     * is parsed into a MultiMap.
     */
    private final String[] projection;
    /**
     * Taken and cleared by the next httpRequest call.
     */
    private Progress progress;

    /**
     * With hasProjection the reply is read through the projection (an empty one keeps only the
     * code, more and error); without it the handler gets the raw JSON text.
     */
    public APIConnector(Handler handler, String[] projection, boolean hasProjection) {
        this.handler = handler;
        // With hasProjection true, a null projection becomes an empty array. With hasProjection
        // false, the field is null whatever array is passed.
        this.projection = hasProjection ? (projection == null ? new String[0] : projection) : null;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The progress of the next request's upload goes to this.
     */
    public APIConnector with(Progress progress) {
        this.progress = progress;
        return this;
    }

    public void performAction(ActionType actionType, Map<String, String> params) {
        // Wraps the map with the action's multipart flag; CLAIM is the only action that gets true.
        performAction(actionType, new HttpOutputMap(actionType.isMultipart(), params));
    }

    public void performAction(ActionType actionType, HttpOutputMap params) {
        // null params become an empty HttpOutputMap, so an action never reaches httpRequest with
        // null, unlike the GET paths. Example for LOGIN: apibase + action.login + extension.
        httpRequest(C.connection.url.apibase + actionType.getUrlString() + C.connection.url.extension,
                params == null ? new HttpOutputMap() : params);
    }

    public void handleWithData(ObjectType objectType, ListScope scope, String scopeId, Map<String, String> params) {
        // Example: scope TEAM, scopeId "7", object USER gives apibase + teams + "/7/" + users +
        // extension.
        StringBuilder path = new StringBuilder(C.connection.url.apibase);
        if (scope != null) {
            path.append(scope.getUrlString()).append(C.connection.url.delimiter.urlString);
            // scopeId is ignored when scope is null.
            if (scopeId != null) {
                path.append(scopeId).append(C.connection.url.delimiter.urlString);
            }
        }
        path.append(objectType.getUrlString()).append(C.connection.url.extension);
        // The query string goes after the extension. An empty or all-null map adds nothing.
        httpRequest(path + query(params));
    }

    /**
     * A single item; a null id asks for the object's own list.
     */
    public void handleWithData(ObjectType objectType, String itemId, Map<String, String> params) {
        // Example: GAME with id "12" gives apibase + games + "/12" + extension.
        StringBuilder path = new StringBuilder(C.connection.url.apibase).append(objectType.getUrlString());
        if (itemId != null) {
            path.append(C.connection.url.delimiter.urlString).append(itemId);
        }
        path.append(C.connection.url.extension);
        httpRequest(path + query(params));
    }

    public void httpRequest(String url) {
        // null params are what mark this as a GET, as opposed to an action's body.
        httpRequest(url, null);
    }

    public void httpRequest(String url, HttpOutputMap params) {
        // Clearing the field before the request starts means a Progress set through with() covers
        // exactly one request.
        Progress uploadProgress = progress;
        progress = null;
        new HttpTasker<>(url, params, null, uploadProgress, new HttpTasker.HttpResponseListener<String>() {
            @Override
            public Class<String> getResponseType() {
                return String.class;
            }

            @Override
            public void onHttpResponse(String response, Exception exception) {
                // An exception and a reply both go to deliver, which gives the exception
                // precedence.
                deliver(response, exception);
            }
        }).execute();
    }

    /**
     * A request outside the API: the listener gets the reply on the main thread. With useSession
     * the session key goes along as a bearer token.
     */
    public static <T> void httpRequest(String url, HttpOutputMap params, boolean useSession,
                                       final HttpTasker.HttpResponseListener<T> listener, Progress progress) {
        // Built on the main looper, so the listener runs on the main thread whatever thread this
        // is called from or the reply arrives on.
        final Handler main = new Handler(Looper.getMainLooper());
        // The session key is read once, when the request is created, not when it is sent.
        new HttpTasker<>(url, params, useSession ? AppSession.curSessionKey() : null, progress,
                new HttpTasker.HttpResponseListener<T>() {
                    @Override
                    public Class<T> getResponseType() {
                        return listener.getResponseType();
                    }

                    @Override
                    public void onHttpResponse(final T response, final Exception exception) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onHttpResponse(response, exception);
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Sends an exception through the same Message path a failed request would use, so the handler
     * treats both alike.
     */
    public void sendError(Exception exception) {
        deliver(null, exception);
    }

    private void deliver(String response, Exception exception) {
        // The field is copied once, so the null check and sendMessage use the same handler even if
        // setHandler runs meanwhile.
        Handler target = handler;
        if (target == null) {
            return;
        }
        Bundle data = new Bundle();
        // An exception wins over any response text.
        if (exception != null) {
            data.putSerializable(C.connection.result.errorKey, exception);
        } else if (projection == null) {
            data.putString(C.connection.result.resultKey, response);
        } else {
            try {
                // A reply the JSONTranslator cannot read reaches the handler under errorKey
                // instead of resultKey.
                data.putSerializable(C.connection.result.resultKey, new JSONTranslator(projection).parseJSONString(response));
            } catch (Exception e) {
                data.putSerializable(C.connection.result.errorKey, e);
            }
        }
        // obtainMessage sets the target, so sendMessage hands the message to this handler's
        // handleMessage.
        Message message = target.obtainMessage();
        message.setData(data);
        target.sendMessage(message);
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values leave out the whole key=value pair.
                if (entry.getValue() == null) {
                    continue;
                }
                // The first pair is prefixed with startQuery and the rest with nextParameter, in
                // the map's iteration order. Keys and values are appended as they are. Example
                // {a=1, b=null, c=2} gives startQuery a=1 nextParameter c=2, with assignParamValue
                // between each key and its value.
                sb.append(sb.length() == 0 ? C.connection.url.delimiter.startQuery : C.connection.url.delimiter.nextParameter)
                        .append(entry.getKey()).append(C.connection.url.delimiter.assignParamValue).append(entry.getValue());
            }
        }
        // Returns "" for a null or empty map, leaving the URL unchanged.
        return sb.toString();
    }
}
