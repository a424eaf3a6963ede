/*
 * Builds server requests and passes them to one APIConnector, which delivers replies through the
 * Handler given at construction. Write actions put their fields in a map and call performAction
 * with an ActionType. Reads call handleWithData with an ObjectType and, where needed, a ListScope
 * and id. When a scope or id is left out, most reads fill it from the app's master or bundle mode
 * in App or from the signed-in user in AppSession. Every request that calls appendExtraParameters
 * also carries the instance's useSession, currentPage and pageLimit values, so set these before
 * calling the request method.
 */
package com.zalvavik.whitelabel.api;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvavik.whitelabel.api.APIConnector.ActionType;
import com.zalvavik.whitelabel.api.APIConnector.ListScope;
import com.zalvavik.whitelabel.api.APIConnector.ObjectType;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.Progress;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTWrapperException;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.web.model.HttpOutputMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class API {

    /**
     * Public status constant that callers can compare reply codes against; 200 is the HTTP success
     * code, and nothing in this class reads it.
     */
    public static final int SUCCESS = 200;

    /**
     * Page number added to requests. Zero, the starting value, and any negative value leave the
     * page parameter out, so paging starts only once a caller sets or increments it.
     */
    private int currentPage = 0;
    /**
     * Page size, sent only when above 0. Like currentPage it stays set across calls on the same
     * instance, so a reused API keeps adding paging to every later request.
     */
    private int pageLimit = 0;

    /**
     * When true, every request that calls appendExtraParameters carries the current session key
     * from AppSession. The one-argument and projection-only constructors set it to true.
     */
    private boolean useSession;
    /**
     * The only path to the network, created once in the constructor and shared by every request
     * method, so the handler and projection apply to every reply from this instance.
     */
    private APIConnector connector;


    /**
     * Uses the session and no projection; through the chained constructors hasProjection ends up
     * false.
     */
    public API(Handler handler) {
        this(handler, null, true);
    }

    public API(Handler handler, boolean useSession) {
        this(handler, null, useSession);
    }

    public API(Handler handler, String[] projection) {
        // The reply is read through the projection exactly when one is supplied.
        this(handler, projection, true, projection != null);
    }

    public API(Handler handler, String[] projection, boolean useSession) {
        this(handler, projection, useSession, projection != null);
    }

    /**
     * Every other constructor ends here. Only this overload lets hasProjection differ from the
     * array, for example a non-null projection with hasProjection false.
     */
    public API(Handler handler, String[] projection, boolean useSession, boolean hasProjection) {
        this.useSession = useSession;
        this.connector = new APIConnector(handler, projection, hasProjection);
    }

    /**
     * The connector's handler must be a DataUpdateHandler or null, because it is cast without a
     * check. The flag is set on that handler object and the same object is stored back. A null
     * handler makes the call do nothing.
     */
    public void setIgnoreError(boolean ignoreError) {
        DataUpdateHandler handler = (DataUpdateHandler) connector.getHandler();
        if (handler != null) {
            handler.setIgnoreError(ignoreError);
            connector.setHandler(handler);
        }
    }

    public boolean isUseSession() {
        return useSession;
    }

    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Increments before returning, so from 0 the first call returns 1 and the next request sends
     * page=1.
     */
    public int incrementCurrentPage() {
        return ++currentPage;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    /**
     * Hands an error to the connector's reporting path without making a request, so callers can
     * send their own failures through the same handler as network errors.
     */
    public void cascadeError(Exception error) {
        connector.sendError(error);
    }

    /**
     * With multipart false the params map is ignored and a plain request goes to url. With true
     * the params travel in a multipart HttpOutputMap. Neither branch adds the session key or
     * paging.
     */
    public void loadFromUrl(String url, Map<String, String> params, boolean multipart) {
        if (multipart) {
            connector.httpRequest(url, new HttpOutputMap(true, params));
        } else {
            connector.httpRequest(url);
        }
    }


    public void doAPILogin(String email, String username) {
        this.doAPILogin(email, username, null);
    }

    /**
     * appendExtraParameters is not called, so no session key or paging is sent. The body holds
     * only the secret key, email, username and, when it is non-null, the Facebook id.
     */
    public void doAPILogin(String email, String username, String facebookID) {
        Map<String, String> params = new HashMap<>();

        params.put(C.connection.url.param.secretKey, C.api.setting.secretKey);
        params.put(C.connection.url.param.email, email);
        params.put(C.connection.url.param.username, username);

        if (facebookID != null) {
            params.put(C.connection.url.param.fbId, facebookID);
        }

        connector.performAction(ActionType.API_LOGIN, params);
    }

    /**
     * type must be non-null and is matched case-sensitively. Only "facebook" and "google" send a
     * request; any other value returns with no request and no callback. The secret key goes under
     * the apiKey parameter name here, not secretKey.
     */
    public void doOAuthLogin(String token, String type) {
        Map<String, String> params = new HashMap<>();

        params.put(C.connection.url.param.apiKey, C.api.setting.secretKey);
        params.put("request_token", token);
        params.put("type", "login");
        params.put("mobile", "true");


        if (type.equals("facebook")) {
            connector.performAction(ActionType.OAUTH_FACEBOOK, params);
        }

        if (type.equals("google")) {
            connector.performAction(ActionType.OAUTH_GOOGLE, params);
        }
    }


    /**
     * Like doAPILogin, this skips appendExtraParameters, so only the secret key, email and
     * password are sent.
     */
    public void doEmailLogin(String email, String password) {
        Map<String, String> params = new HashMap<>();

        params.put(C.connection.url.param.secretKey, C.api.setting.secretKey);
        params.put(C.connection.url.param.email, email);
        params.put(C.connection.url.param.password, password);

        connector.performAction(ActionType.LOGIN, params);
    }

    public void doLogout() {
        Map<String, String> params = new HashMap<>();

        // With no active session nothing is sent and no reply reaches the handler, so a caller
        // waiting for a logout reply gets none.
        if(AppSession.getActiveSession()==null) return;

        appendExtraParameters(params);

        connector.performAction(ActionType.LOGOUT, params);
    }

    /**
     * A null or empty map sends nothing and produces no callback.
     */
    public void doUpdateUser(Map<String, String> params) {
        if(params==null || params.isEmpty()) return;

        Map<String, String> extraParams = new HashMap<>();

        appendExtraParameters(extraParams);

        extraParams.put(C.connection.url.param.secretKey, C.api.setting.secretKey);

        // The caller's entries are added last, so they replace any key already set. For example, a
        // caller map with a page entry overrides the page taken from currentPage.
        extraParams.putAll(params);

        connector.performAction(ActionType.UPDATE_USER, extraParams);
    }

    public void doValidateSession() {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.secretKey, C.api.setting.secretKey);
        // The same fixed appType and appVersion literals are also sent by doExitApp, so keep the
        // two methods in step.
        params.put(C.connection.url.param.appType, "2");
        params.put(C.connection.url.param.appVersion, "1.02.2");

        connector.performAction(ActionType.VALIDATE_SESSION, params);
    }

    /**
     * Session and paging go in first, then the item id under typeId and its kind under a literal
     * "type" key.
     */
    public void doVote(String type, String typeID) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeID);
        params.put("type", type);

        connector.performAction(ActionType.RATE, params);
    }

    /**
     * The join, unjoin and team methods below share one shape: session and paging first, then the
     * item id under typeId. Only the ActionType differs, and it selects the endpoint.
     */
    public void doJoinGame(String itemId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, itemId);

        connector.performAction(ActionType.JOIN, params);
    }

    public void doUnJoinProject(String itemId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, itemId);

        connector.performAction(ActionType.UNJOIN, params);
    }


    public void doJoinTeam(String itemId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, itemId);

        connector.performAction(ActionType.JOIN_TEAM, params);
    }

    public void doUnJoinTeam(String itemId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, itemId);

        connector.performAction(ActionType.UNJOIN_TEAM, params);
    }

    public void doResetTopic(String typeId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.RESET_TOPIC, params);
    }


    /**
     * Both delete methods send the same type and typeId fields; only the ActionType decides which
     * endpoint receives them.
     */
    public void doDeleteComment(String typeId, String type) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.type, type);
        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.DELETE_COMMENT, params);
    }

    public void doDeleteCommentThread(String typeId, String type) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.type, type);
        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.DELETE_COMMENT_THREAD, params);
    }

    public void doExitApp() {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.appType, "2");
        params.put(C.connection.url.param.appVersion, "1.02.2");

        connector.performAction(ActionType.EXIT_APP, params);
    }

    /**
     * request goes out as typeId and follow as projectId, so argument order matters: swapping the
     * arguments swaps the two server fields.
     */
    public void doFollow(String request, String follow) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, request);
        params.put(C.connection.url.param.projectId, follow);

        connector.performAction(ActionType.FOLLOW, params);
    }

    /**
     * doComment and doCommentThread build the same typeId, type and content body; only the
     * ActionType routes it.
     */
    public void doComment(String type, String typeID, String comment) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeID);
        params.put("type", type);
        params.put("content", comment);

        connector.performAction(ActionType.COMMENT, params);
    }

    public void doCommentThread(String type, String typeID, String message) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeID);
        params.put("type", type);
        params.put("content", message);

        connector.performAction(ActionType.COMMENT_THREAD, params);
    }

    public void doAccept(String typeId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.ACCEPT, params);
    }

    /**
     * A true flag sends no flag parameter at all. Only false adds flag=false, so the two cases
     * differ by whether the key is present.
     */
    public void doBookmark(String typeId, boolean flag) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);

        if (!flag) {
            params.put(C.connection.url.param.flag, "false");
        }

        connector.performAction(ActionType.BOOKMARK, params);
    }


    /**
     * The HttpOutputMap takes its multipart mode from the CLAIM action type, so a file part can
     * travel with the text fields. The secret key goes in before the session and paging values.
     */
    public void doClaim(String typeId, String comment, String quizOptionId, String quizOptionIdList, File file, String fileName,
                        String type, String entries, boolean tweet, boolean facebookShare, Progress progress) {

        ActionType actionType = ActionType.CLAIM;
        HttpOutputMap params = new HttpOutputMap(actionType.isMultipart());

        params.putString(C.connection.url.param.secretKey, C.api.setting.secretKey);
        appendExtraParameters(params);

        // The id travels as challengeId here, not as typeId like the other actions.
        params.putString(C.connection.url.param.challengeId, typeId);

        // TextUtils.isEmpty skips both null and empty strings, so an empty comment or quiz option
        // sends no field.
        if (!TextUtils.isEmpty(comment)) {
            params.putString("comment", comment);
        }

        if (!TextUtils.isEmpty(quizOptionId)) {
            params.putString("quiz_option_id", quizOptionId);
        }

        if (!TextUtils.isEmpty(quizOptionIdList)) {
            params.putString("quiz_option_id_list", quizOptionIdList);
        }

        // fileName and type describe the file part. fileName is also sent as a separate text
        // field. With no file, neither is sent.
        if (file != null) {
            params.putFile("file", file, fileName, type);
            params.putString("file_name", fileName);
        }

        // Unlike the text fields above, entries is checked only for null, so an empty string is
        // still sent.
        if (entries != null) {
            params.putString("entries", entries);
        }

        // Coordinates are attached only when the app has a current location. Each is written with
        // String.valueOf, so a latitude of 51.5 is sent as "51.5".
        if (App.getCurrentLocation() != null) {
            Location currentLocation = App.getCurrentLocation();
            params.putString("latitude", String.valueOf(currentLocation.getLatitude()));
            params.putString("longitude", String.valueOf(currentLocation.getLongitude()));
        }

        // Both share flags are always sent, whether true or false, unlike the optional fields
        // above.
        params.putBoolean(C.connection.url.param.tweet, tweet);
        params.putBoolean(C.connection.url.param.fbWallpost, facebookShare);

        // with(progress) is called on the shared connector before performAction, so the progress
        // callback is set for this claim request.
        connector.with(progress).performAction(actionType, params);
    }

    public void doDeleteClaim(String typeId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.DELETE_CLAIM, params);
    }

    public void doPurchaseItem(String typeId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);
        connector.performAction(ActionType.PURCHASE, params);
    }

    public void doRedeemItem(String typeId) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.typeId, typeId);

        connector.performAction(ActionType.REDEEM, params);
    }


    /**
     * ---- END ACTIONS ----
     */


    public void getGameDataByGameCode(String gameCode) {
        // The game code itself is used as the BUNDLE-scope id; apart from it, only session and
        // paging are sent.
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.VALIDATOR, ListScope.BUNDLE, gameCode, params);
    }

    public void getAlerts() {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        // Alerts always use the app's current bundle id, whatever mode the app runs in.
        connector.handleWithData(ObjectType.ALERTS, ListScope.BUNDLE, String.valueOf(App.getBundleId()), params);
    }

    public void getAllBundlesList() {
        getAllBundlesList(null);
    }

    /**
     * A null or empty filter falls back to the latest filter constant, so the type parameter is
     * always present. The request has no scope and no id.
     */
    public void getAllBundlesList(String filter) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        if (TextUtils.isEmpty(filter)) {
            params.put(C.connection.url.param.type, C.connection.url.filter.latest);
        } else {
            params.put(C.connection.url.param.type, filter);
        }

        connector.handleWithData(ObjectType.MASTER, null, null, params);
    }

    public void getCategoriesList(ListScope scope, String scopeID) {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.CATEGORY, scope, scopeID, params);
    }

    /**
     * Keywords that are null or only whitespace are dropped. Others are URL-encoded, so "red car"
     * becomes "red+car". If the encoding is unsupported, the error goes to App.resolveException
     * and the request is still sent without keywords.
     */
    public void getBundleList(ListScope scope, String scopeID, String keywords) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.BUNDLE;

        // The master id is added only in master mode; otherwise scope and scopeID alone select the
        // bundles.
        if (App.isMaster()) {
            params.put(C.connection.url.param.masterId, String.valueOf(App.getMasterId()));
        }


        if (keywords != null && !keywords.trim().equals("")) {

            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * Fetches the MASTER object by id with no ListScope. type=all is added only together with
     * keywords, so a search without text sends neither field.
     */
    public void getProjectSearchList(String scopeID, String keywords) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.MASTER;

        if (App.isMaster()) {
            params.put(C.connection.url.param.masterId, String.valueOf(App.getMasterId()));
        }


        if (keywords != null && !keywords.trim().equals("")) {

            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
            params.put(C.connection.url.param.type, "all");
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scopeID, params);
    }

    public void getGameList() {
        getGameList(null, null, null);
    }

    public void getGameList(Map<String, String> params) {
        getGameList(null, null, params);
    }

    public void getGameList(ListScope scope, String scopeID) {
        getGameList(scope, scopeID, null);
    }

    /**
     * A missing scope or scopeID is filled from the app mode. For example, with scope null in
     * bundle mode and bundle id 7, the request goes out with BUNDLE scope and id "7". If the app
     * is in neither mode, both stay null.
     */
    public void getGameList(ListScope scope, String scopeID, Map<String, String> params) {
        Map<String, String> requestParams = new HashMap<>();
        ObjectType objectType = ObjectType.GAME;

        if (scope == null) {
            if (App.isMaster()) {
                scope = ListScope.MASTER;
            } else if (App.isBundle()) {
                scope = ListScope.BUNDLE;
            }
        }

        if (scopeID == null) {
            if (App.isMaster()) {
                scopeID = String.valueOf(App.getMasterId());
            } else if (App.isBundle()) {
                scopeID = String.valueOf(App.getBundleId());
            }
        }

        // The caller's params are copied into a new map, so the caller's map is not changed.
        // Session and paging are added afterwards and replace any caller entries with the same
        // keys.
        if (params != null) {
            requestParams.putAll(params);
        }

        appendExtraParameters(requestParams);

        // Reports the resolved scope and id through LogUtil before sending, so the values actually
        // used can be seen.
        LogUtil.logAndToast("API", "getGameList", "Scope: " + scope + "\nScope ID: " + scopeID);

        connector.handleWithData(objectType, scope, scopeID, requestParams);
    }

    public void getChallengeList() {
        getChallengeList(null, null);
    }

    public void getChallengeList(ListScope scope, String scopeID) {
        getChallengeList(scope, scopeID, null, null);
    }

    /**
     * The category filter is skipped for null and for "0", so "0" sends the same request as no
     * category.
     */
    public void getChallengeList(ListScope scope, String scopeID, String keywords, String categoryID) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.CHALLENGE;


        if (keywords != null && !keywords.trim().equals("")) {
            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
        }

        if (categoryID != null && !categoryID.equals("0")) {
            params.put(C.connection.url.filter.category, categoryID);
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * In bundle mode the bundle id is added as an extra filter on top of scope and scopeID; in
     * other modes only scope and scopeID are used.
     */
    public void getAcceptsList(ListScope scope, String scopeID) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.ACCEPTS;

        if (App.isBundle()) {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * The request is always made for the current user under USER scope. The scope argument only
     * picks which parameter carries scopeID: masterId for MASTER, bundleId for BUNDLE. Any other
     * scope sends neither.
     */
    public void getBoomarksListForCurrentUser(ListScope scope, String scopeID) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.BOOKMARKS;

        String param = null;

        if (scope == ListScope.MASTER) {
            param = C.connection.url.param.masterId;
        } else if (scope == ListScope.BUNDLE) {
            param = C.connection.url.param.bundleId;
        }

        if (param != null) {
            params.put(param, String.valueOf(scopeID));
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, ListScope.USER, AppSession.curUserId(), params);
    }


    public void getChallenge(String itemId) {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        // Single-item fetch: handleWithData is called without a ListScope and the item id stands
        // alone.
        connector.handleWithData(ObjectType.CHALLENGE, itemId, params);
    }

    /**
     * Uses the app's current bundle id, turned into text.
     */
    public void getBundleBonusChallenge() {
        getBundleBonusChallenge(String.valueOf(App.getBundleId()));
    }

    public void getBundleBonusChallenge(String bundleId) {

        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.BONUS_CHALLENGE, ListScope.BUNDLE, bundleId, params);
    }

    public void getClaimList() {
        getClaimList(null, null);
    }

    public void getClaimList(ListScope scope, String scopeID) {
        getClaimList(scope, scopeID, false);
    }

    /**
     * A USER scope is turned into a userId filter, and the list is then scoped to the app's
     * bundle. For example, USER with id "42" and bundle 7 goes out as BUNDLE scope "7" with
     * userId=42. Other scopes pass through unchanged.
     */
    public void getClaimList(ListScope scope, String scopeID, boolean showImagesOnly) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.CLAIM;

        if (scope == ListScope.USER) {
            params.put(C.connection.url.param.userId, scopeID);
            scope = ListScope.BUNDLE;
            scopeID = String.valueOf(App.getBundleId());
        }

        if (showImagesOnly) {
            params.put("filter", "image");
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * For USER scope the user id becomes a filter. When both sub-scope parts are given, the
     * sub-scope replaces the scope. Without them, bundle mode rescopes to the bundle and other
     * modes keep USER. For any other scope, a USER sub-scope only adds its id as userId, and any
     * other sub-scope is ignored.
     */
    public void getClaimListWithSubscope(ListScope scope, String scopeID, ListScope subScope,
                                         String subScopeID, boolean showImagesOnly) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.CLAIM;

        if (scope == ListScope.USER) {
            params.put(C.connection.url.param.userId, scopeID);
            if (subScope == null || subScopeID == null) {
                if (App.isBundle()) {
                    scope = ListScope.BUNDLE;
                    scopeID = String.valueOf(App.getBundleId());
                }
            } else {
                scope = subScope;
                scopeID = subScopeID;
            }
        } else if (subScope != null && subScopeID != null) {
            if (subScope == ListScope.USER) {
                params.put(C.connection.url.param.userId, subScopeID);
            }
        }

        if (showImagesOnly) {
            params.put("filter", "image");
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    public void getClaim(String itemId) {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.CLAIM, itemId, params);
    }


    public void getCommentList() {
        getCommentList(null, null);
    }

    public void getCommentList(ListScope scope, String scopeID) {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.COMMENT, scope, scopeID, params);
    }

    public void getCommentThreadList(String commentID, String type) {
        Map<String, String> params = new HashMap<>();

        params.put("type", type);
        appendExtraParameters(params);

        // The comment id is the COMMENTS-scope id, and type is put in before the extra parameters.
        connector.handleWithData(ObjectType.THREADS, ListScope.COMMENTS, commentID, params);
    }

    public void getRewardList() {
        getRewardList(null, null);
    }

    /**
     * A USER scope moves its id into userId and rescopes to the app's bundle, or to the master
     * when the app is in master mode. Any other scope still sends the signed-in user's id as
     * userId.
     */
    public void getRewardList(ListScope scope, String scopeID) {
        Map<String, String> params = new HashMap<>();
        ObjectType objectType = ObjectType.REWARD;

        if (scope == ListScope.USER) {
            params.put(C.connection.url.param.userId, scopeID);

            if (App.isBundle()) {
                scope = ListScope.BUNDLE;
                scopeID = String.valueOf(App.getBundleId());
            } else if (App.isMaster()) {
                scope = ListScope.MASTER;
                scopeID = String.valueOf(App.getMasterId());
            }
        } else {
            params.put(C.connection.url.param.userId, AppSession.curUserId());
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    public void getReward(String itemID) {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.REWARD, itemID, params);
    }


    /**
     * Unlike getBundleList, session and paging go in before keywords. The keys differ, so the
     * order does not change the result.
     */
    public void getStoreList(ListScope scope, String scopeID, String keywords) {
        ObjectType objectType = ObjectType.STORE;
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        if (keywords != null && !keywords.trim().equals("")) {
            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
        }

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * Store items are fetched through the same REWARD request as getReward.
     */
    public void getStoreItem(String itemId) {
        getReward((itemId));
    }

    public void getPurchasesList(ListScope scope, String scopeID) {
        Map<String, String> params = new HashMap<>();

        ObjectType objectType = ObjectType.PURCHASES;

        if (App.isBundle()) {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * Purchased items also reuse the REWARD fetch; the purchase id is passed as the item id.
     */
    public void getPurchasedItem(String purchasesId) {
        getReward(purchasesId);
    }

    public void getScoreList(Map<String, String> params) {
        getScoreList(null, null, null, params);
    }

    public void getScoreList(String typeID, Map<String, String> params) {
        getScoreList(null, null, typeID, params);
    }

    /**
     * A map passed in by the caller is written into directly, so its contents change after the
     * call. Only when params is null is a new map made, and only then is the current user's id
     * added. A non-null scoreType sets type, replacing any caller value.
     */
    public void getScoreList(ListScope scope, String scopeID, String scoreType, Map<String, String> params) {
        ObjectType objectType = ObjectType.SCORE;

        if (params == null) {
            params = new HashMap<>();
            params.put(C.connection.url.param.userId, AppSession.curUserId());
        }

        if (scoreType != null) {
            params.put(C.connection.url.param.type, scoreType);
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }


    public void getUser() {
        getUser(AppSession.curUserId());
    }

    /**
     * The bundle id is always sent, even when it is 0, as it can be for a master app.
     */
    public void getUser(String userId) {

        Map<String, String> params = new HashMap<>();

        params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.USER, userId, params);


    }


    public void getUserList(ListScope scope, String scopeID) {
        getUserList(scope, scopeID, null);
    }

    /**
     * Search terms use Uri.encode, which writes a space as %20, while the methods using URLEncoder
     * write +. Null or empty terms are dropped.
     */
    public void getUserList(ListScope scope, String scopeID, String searchTerm) {
        ObjectType objectType = ObjectType.USER;
        Map<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(searchTerm)) {
            params.put(C.connection.url.param.keywords, Uri.encode(searchTerm));
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, scope, scopeID, params);
    }

    /**
     * Fetches USER objects under TEAM scope with teamID as the id. Keywords follow the same
     * whitespace and encoding rules as the other keyword searches.
     */
    public void getTeam(String teamID, String keywords) {
        ObjectType objectType = ObjectType.USER;
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        if (keywords != null && !keywords.trim().equals("")) {
            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
        }

        connector.handleWithData(objectType, ListScope.TEAM, teamID, params);
    }

    public void getTeamList(ListScope scope, String scopeID, String keywords) {

        ObjectType objectType = ObjectType.TEAM;
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        if (keywords != null && !keywords.trim().equals("")) {
            try {
                params.put(C.connection.url.param.keywords, URLEncoder.encode(keywords, C.connection.setting.characterEncoding));
            } catch (UnsupportedEncodingException e) {
                App.resolveException(GTWrapperException.wrapException(e));
            }
        }

        connector.handleWithData(objectType, scope, scopeID, params);
    }



    public void getWidget() {
        getWidget(AppSession.curUserId());
    }

    /**
     * A master app with bundle id 0 sends masterId. In every other case, including a master app
     * with a bundle set, bundleId is sent and logged. The request is always USER-scoped to the
     * given id.
     */
    public void getWidget(String userId) {
        ObjectType objectType = ObjectType.WIDGET;

        Map<String, String> params = new HashMap<>();

        if (App.isMaster() && App.getBundleId() == 0) {
            params.put(C.connection.url.param.masterId, String.valueOf(App.getMasterId()));

        } else {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
            LogUtil.logAndToast("API", "getWidget", "Project ID: " + App.getBundleId());
        }

        appendExtraParameters(params);

        connector.handleWithData(objectType, ListScope.USER, userId, params);
    }

    /**
     * ---- BEGIN RELATIONSHIPS ----
     */
    public void getUserFollowerList() {
        // Defaults to followers rather than following, with no scope, id or keywords.
        getUserFollowerList(false, null, null, null);
    }

    /**
     * isFollowing alone picks FOLLOWING or FOLLOWER. The parameters are the same for both, and
     * bundleId is always added after session and paging.
     */
    public void getUserFollowerList(boolean isFollowing, ListScope scope, String scopeID, String keywords) {
        ObjectType objectType;
        Map<String, String> params = new HashMap<>();


        appendExtraParameters(params);

        params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));


        // Keywords are sent whenever non-null, even when empty.
        if (keywords != null) {
            params.put(C.connection.url.param.keywords, Uri.encode(keywords));
        }

        if (isFollowing) {
            objectType = ObjectType.FOLLOWING;
            connector.handleWithData(objectType, scope, scopeID, params);
        } else {
            objectType = ObjectType.FOLLOWER;
            connector.handleWithData(objectType, scope, scopeID, params);
        }
    }

    /**
     * Same rules as the follower list: bundleId is always sent, and any non-null keywords are sent
     * with Uri.encode, even when empty.
     */
    public void getUserFriendList(ListScope scope, String scopeID, String keywords) {
        Map<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));

        if (keywords != null) {
            params.put(C.connection.url.param.keywords, Uri.encode(keywords));
        }


        connector.handleWithData(ObjectType.FRIEND, scope, scopeID, params);


    }

    /**
     * Both count methods use the UNREAD object with a null id; they differ only in the INBOX or
     * NOTIFICATION scope.
     */
    public void getUserInboxCount() {
        Map<String, String> params = new HashMap<>();

        if (App.isBundle()) {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
        }

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.UNREAD, ListScope.INBOX, null, params);
    }

    public void getUserNotificationsCount() {
        Map<String, String> params = new HashMap<>();

        if (App.isBundle()) {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
        }

        appendExtraParameters(params);

        connector.handleWithData(ObjectType.UNREAD, ListScope.NOTIFICATION, null, params);
    }

    public void getUserNotifications() {
        Map<String, String> params = new HashMap<>();

        if (App.isBundle()) {
            params.put(C.connection.url.param.bundleId, String.valueOf(App.getBundleId()));
        }

        appendExtraParameters(params);

        // The notification list uses the NOTIFICATION object with a null id and no ListScope.
        connector.handleWithData(ObjectType.NOTIFICATION, null, params);
    }

    /**
     * ---- END RELATIONSHIPS ----
     */

    /**
     * ---- BEGIN CATEGORY ----
     */
    public void getCategoriesChallengeLatest() {
        HashMap<String, String> params = new HashMap<>();

        appendExtraParameters(params);

        // Always scoped to the app's current bundle id.
        connector.handleWithData(ObjectType.CATEGORIES_CHALLENGE_LATEST, ListScope.BUNDLE, String.valueOf(App.getBundleId()), params);
    }


    /**
     * ---- END CATEGORY ----
     */

    private void appendExtraParameters(Map<String, String> params) {
        // put replaces any earlier entry under the session, page or limit key. Callers that add
        // entries after this call override these values instead.
        if (useSession) {
            params.put(C.connection.url.param.sessionKey, AppSession.curSessionKey());
        }
        // Zero and negative values leave the key out. For example, currentPage 3 with pageLimit 0
        // adds page=3 and no limit.
        if (currentPage > 0) {
            params.put(C.connection.url.param.page, String.valueOf(currentPage));
        }

        if (pageLimit > 0) {
            params.put(C.connection.url.param.limit, String.valueOf(pageLimit));
        }
    }

    /**
     * This overload is chosen only when the static type is HttpOutputMap. Both overloads add the
     * session key when useSession is true.
     */
    private void appendExtraParameters(HttpOutputMap params) {
        // Mirrors the Map overload key for key; a change to one must be made to the other too, or
        // claim requests will carry different extras from every other request.
        if (useSession) {
            params.putString(C.connection.url.param.sessionKey, AppSession.curSessionKey());
        }

        if (currentPage > 0) {
            params.putString(C.connection.url.param.page, String.valueOf(currentPage));
        }

        if (pageLimit > 0) {
            params.putString(C.connection.url.param.limit, String.valueOf(pageLimit));
        }
    }


}
