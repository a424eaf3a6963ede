/*
 * Shows a project's topics as a horizontal carousel, with a home card at position 0, and also as a
 * vertical list in a dialog. onActivityCreated loads the response key names from the projection in
 * order. getData then asks the API for the game list using the current scope and category filters.
 * displayData builds the carousel adapter, sets the title and background, and attaches scroll
 * listeners. It also rebuilds the static topics table, which both the topic dialog and "topic"
 * home buttons read. The static scrollIndex and widgetUpdated fields decide when the home widget
 * (points, name, photo) is fetched again, and the small handler classes apply API replies for
 * inbox counts, notification counts and topic joins.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.GTWidgetUpdatable;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.callback.WidgetUpdateHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.gtbase.GTDataFragment;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.TopicRecyclerAdapter;
import com.zalvavik.whitelabel.ui.adapter.TopicVerticalAdapter;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.MenuUtil;
import com.zalvavik.whitelabel.util.ParseUtil;
import com.zalvavik.whitelabel.util.URLUtil;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a GTWidgetUpdatable, so a WidgetUpdateHandler can push points, name and photo into it.
 * Acts as an OptionMenuListener, so the category dialog can report which category was picked.
 */
public class TopicListFragment extends GTDataFragment
        implements GTWidgetUpdatable, OptionMenuDialogFragment.OptionMenuListener
{
    // response field keys, filled in order from the projection in onActivityCreated
    static String
            BUNDLE_DATA,
            BUNDLE_TITLE,
            BUNDLE_DESCRIPTION,
            BUNDLE_CONTACT_EMAIL,
            BUNDLE_ID,
            BUNDLE_IMAGE,
            BUNDLE_BACKGROUND,
            BUNDLE_PRIVATE,
            BUNDLE_TEAM_ENABLED,
            BUNDLE_SEARCH_ENABLED,
            BUNDLE_CHALLENGE_SEARCH_ENABLED,
            BUNDLE_GUEST_LOGIN_ENABLED,
            BUNDLE_SHARE_LINK,
            PROJECT_REFERRAL,
            CATEGORIES,
            CATEGORIES_NAME,
            CATEGORIES_ID,
            CATEGORIES_SELECTED,
            CATEGORY,
            CATEGORY_NAME,
            CATEGORY_DESCRIPTION,
            CATEGORY_ID,
            CATEGORY_IMAGE,
            TEAM,
            TEAM_ID,
            TEAM_IMAGE,
            TEAM_NAME,
            TEAM_DESC,
            LIST_BUTTON,
            BUTTON_ID,
            BUTTON_TEXT,
            BUTTON_DEFAULT,
            BUTTON_TYPE,
            BUTTON_REF,
            LIST_SHOWCASE,
            SHOWCASE_IMAGE,
            SHOWCASE_TITLE,
            SHOWCASE_DESC,
            SHOWCASE_ID,
            LIST_DATA,
            ID,
            TITLE,
            DESCRIPTION,
            EXPIRED_AT,
            CREATED_AT,
            ALLOW_RESET,
            BANNER,
            ICON,
            PRIVATE,
            UNLOCKABLE,
            EXPIRED,
            CHALLENGE_NO,
            CLAIM_NO,
            PLAYER_NO,
            JOINED,
            CHALLENGE_COMPLETED,
            WATERMARK_ENABLED;

    /**
     * One String[7] per topic, laid out as id, title, banner, status ("LOCKED", "EXPIRED" or ""),
     * allowReset, joined and private, with every flag stored as "true" or "false". onResume and
     * forceRefreshCards replace it with an empty list, and loadTopicVerticalList refills it.
     */
    public static List<String[]> topics = new ArrayList<>();
    /**
     * These values are read once, when the class is initialised, through App.getContext(), so the
     * app context must exist before this class is loaded. They decide which default home buttons
     * setDefaultButtons adds. Bookmarks needs both the options-menu flag and the resource flag.
     */
    public static final boolean
            SHOW_BTN_PLAYERS    = App.getContext().getResources().getBoolean(R.bool.setting_home_show_players),
            SHOW_BTN_ACTIVITY   = App.getContext().getResources().getBoolean(R.bool.setting_home_show_activity),
            SHOW_BTN_PHOTOS     = App.getContext().getResources().getBoolean(R.bool.setting_home_show_photos),
            SHOW_BTN_SCORE      = App.getContext().getResources().getBoolean(R.bool.setting_home_show_score),
            SHOW_BTN_REWARDS    = App.getContext().getResources().getBoolean(R.bool.setting_home_show_rewards),
            SHOW_BTN_BOOKMARKS  = C.optionsMenu.allowBookmarks
                && App.getContext().getResources().getBoolean(R.bool.setting_home_show_bookmarks);

    /**
     * When true, displayData picks home_bg as the fallback background and then binds nothing,
     * which leaves the layout's own image. When false, it binds gamelist_bg.
     */
    public static final boolean USE_HOME_BG = App.getContext().getResources().getBoolean(R.bool.setting_gamelist_use_home_bg);

    private static final String FILTERS = "gamelist.filters";
    /**
     * Holds the carousel position where the last scroll settled, and it is shared across
     * instances. Position 0 is the home card, and only there does the fragment refresh the widget
     * or accept profile-picture updates. Both onDestroy and a showcase switch reset it to 0.
     */
    private static int scrollIndex = 0;
    /**
     * measureScreenDimensions sets featureWidth, screenWidth and bufferOffset once.
     * updateJoinStatus adds numAdditionalCards to a topic position to find that topic's child in
     * the card deck.
     */
    protected int
            featureWidth,
            screenWidth,
            bufferOffset,
            numAdditionalCards;
    /**
     * Taken from PROJECT_REFERRAL in the bundle details, or null when absent. The refer-a-friend
     * option opens it as a URL.
     */
    protected String projectReferral;
    /**
     * widgetUpdated turns true once a widget fetch has started for the home card. onResume, a
     * handled menu option or a category change reset it, so that the next arrival at position 0
     * fetches again. isCustomBackgroundImage records whether the project supplied its own
     * background URL.
     */
    public static boolean
            widgetUpdated = false,
            isCustomBackgroundImage = false;
    /**
     * When cardsLoaded is true, getData skips the game-list request and displayData returns right
     * after super. addHomeViewToCardDeck and forceRefreshCards clear it.
     */
    protected boolean
            cardsLoaded,
            guestLoginEnabled,
            challengeSearchEnabled;

    /**
     * screenMeasured stops the dimensions from being recomputed. The two category-card flags cache
     * the result of isShowCategoryCard for the life of the instance.
     */
    protected boolean
            screenMeasured,
            showCategoryCardFlag,
            showCategoryCardFlagSet;
    protected Menu menu;
    protected TopicListActivity gameParent;
    /**
     * Read lazily from gameParent by getFilters, once (filtersRead). setCategoryId puts into
     * whatever map getFilters returned and does not make a copy.
     */
    private Map<String,String> filters;
    private boolean filtersRead;
    private String projectTitle = null;
    /**
     * delayWidgetUpdate is set when a widget fetch was wanted before any session key existed, and
     * onSessionStateChange runs that fetch later. scrollToFirstGame is set by a category change
     * and used up by the next displayData.
     */
    private boolean delayWidgetUpdate, scrollToFirstGame;

    /**
     * The latest handler of each kind is kept so that onDestroy can call its onDestroy.
     */
    private TopicJoin tjh = null;
    private InboxUpdateHandler iuh = null;
    private NotificationUpdateHandler nuh = null;
    private WidgetUpdateHandler wuh = null;

    /**
     * Passed to every TopicRecyclerAdapter that displayData creates.
     */
    public boolean customSwipe = false;

    /**
     * Returns null when there is no TopicListActivity host, and also for any scope other than
     * BUNDLE or USER.
     */
    @Override
    protected String getAnalyticsScreenName()
    {
        if (gameParent == null)
            return null;
        switch (gameParent.getScopeType())
        {
            case BUNDLE:
                return getString(R.string.analytics_key_view_list_topics);
            case USER:
                return getString(R.string.analytics_key_view_user_topics);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout id and options-menu flag are parameters of createListGameView, so other
        // callers can reuse it with a different layout.
        return createListGameView(R.layout.topic_list_fragment, true, inflater, container);
    }

    /**
     * Inflates the layout and hides the carousel. It gives the carousel a first adapter built from
     * the current data and from screenWidth and featureWidth, which are still 0 if nothing has
     * been measured yet. displayData later replaces that adapter and makes the carousel visible.
     */
    public View createListGameView(int fragmentLayoutId, boolean setOptionsMenu, LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(fragmentLayoutId, container, false);
        setHasOptionsMenu(setOptionsMenu);

        DiscreteScrollView horizontalView = v.findViewById(R.id.svHomeScreen);

        horizontalView.setVisibility(View.GONE);
        horizontalView.setAdapter(new TopicRecyclerAdapter(getContext(), data,
                getStringArray(R.array.projection_get_game_list), this, screenWidth, featureWidth, false, null));
        return v;
    }

    /**
     * Same as refreshDeck(true): clears the card deck and adds the home card back.
     */
    public void refreshDeck()
    {
        refreshDeck(true);
    }

    /**
     * Returns silently when there is no view, or when the layout has no ltGameCardDeck. With
     * showProfile false the deck is left empty.
     */
    public void refreshDeck(boolean showProfile)
    {
        View v = getView();
        if (v == null)
            return;
        ViewGroup cardDeck = ((ViewGroup) v.findViewById(R.id.ltGameCardDeck));
        if (cardDeck == null)
            return;
        cardDeck.removeAllViews();
        if (showProfile)
            addHomeViewToCardDeck(v, cardDeck);
    }

    /**
     * Measures only once per instance. Example: on a screen 1080 px wide, featureWidth =
     * (int)(1080 * .9) = 972 and bufferOffset = (1080 - 972) / 2 = 54. If the carousel is not
     * found, screenMeasured stays false, so a later call tries again.
     */
    protected void measureScreenDimensions(View v)
    {
        if (screenMeasured)
            return;

        if (v == null)
            v = getView();

        DiscreteScrollView carousel = v.findViewById(R.id.svHomeScreen);

        if (carousel == null)
            return;	// not ready to load measurements yet

        screenWidth = DisplayUtil.getScreenWidth(parent.getWindowManager().getDefaultDisplay());	// in pixels
        featureWidth = (int)((double)screenWidth * .9);
        bufferOffset = (screenWidth - featureWidth) / 2;	// to center the card when in focus

        screenMeasured = true;
    }

    /**
     * parent is read after super.onAttach. gameParent is set only when the host is a
     * TopicListActivity. Otherwise it stays null, getBundleId falls back to App's bundle id, and
     * getFilters returns null.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (parent instanceof TopicListActivity)
            gameParent = (TopicListActivity)parent;
    }

    /**
     * These overloads pass null for the missing arguments. The three-argument version fills them
     * in from getView(), the layout and the parent activity.
     */
    protected void addHomeViewToCardDeck(View v)
    {
        addHomeViewToCardDeck(v, null, null);
    }

    protected void addHomeViewToCardDeck(View v, ViewGroup cardDeck)
    {
        addHomeViewToCardDeck(v, cardDeck, null);
    }

    protected void addHomeViewToCardDeck(View v, LayoutInflater inflater)
    {
        addHomeViewToCardDeck(v, null, inflater);
    }

    /**
     * Resolves the view, deck and inflater, and returns if the view or deck is missing. Measuring
     * comes first because featureWidth is passed to inflateHomeView. Clearing cardsLoaded
     * afterwards makes the next getData request the list again.
     */
    protected void addHomeViewToCardDeck(View v, ViewGroup cardDeck, LayoutInflater vi)
    {
        if (v == null)
            v = getView();
        if (v == null)
            return;

        if (cardDeck == null)
            cardDeck = (ViewGroup)v.findViewById(R.id.ltGameCardDeck);
        if (cardDeck == null)
            return;

        if (vi == null)
            vi = LayoutInflater.from(parent);

        measureScreenDimensions(v);

        cardDeck.addView(inflateHomeView(featureWidth, vi));
        cardsLoaded = false;
    }


    protected View inflateHomeView(int featureWidth, LayoutInflater vi)
    {
        return inflateHomeView(R.layout.project_home, featureWidth, vi);
    }

    /**
     * Inflates with no parent ViewGroup, so the root's layout params from XML are not applied.
     * featureWidth is accepted but this implementation does not use it.
     */
    protected View inflateHomeView(int resId, int featureWidth, LayoutInflater vi)
    {
        View v = vi.inflate(resId, null);
        if (v == null)
            return null;
        return v;
    }

    /**
     * When the scope is BUNDLE, App's bundle id is set from the scope id. Any category filter
     * becomes App's category id. The popup service is bound here, unbound in onPause and bound
     * again in onResume. The response key names are filled in after all of that.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (gameParent != null)
        {
            if (gameParent.getScopeType() == APIConnector.ListScope.BUNDLE)
            {
                LogUtil.logAndToast("TopicListFragment", "onActivityCreated", "Project ID: " + gameParent.getScopeId());
                App.setBundleId(ParseUtil.parseIntUnsigned(gameParent.getScopeId()));
            }

            Map<String,String> filters = getFilters();
            if (filters != null)
            {
                if (filters.containsKey(TopicListActivity.FILTER_CATEGORY))
                    App.setCategoryId(ParseUtil.parseIntUnsigned(filters.get(TopicListActivity.FILTER_CATEGORY)));
            }

            parent.bindPopupService();
        }

        // Each getNext returns the next entry, so adding, removing or reordering a key here shifts
        // every key after it. This sequence and the projection array must always change together.
        BUNDLE_DATA = fields.getNext();
        BUNDLE_TITLE = fields.getNext();
        BUNDLE_DESCRIPTION = fields.getNext();
        BUNDLE_CONTACT_EMAIL = fields.getNext();
        BUNDLE_ID = fields.getNext();
        BUNDLE_IMAGE = fields.getNext();
        BUNDLE_BACKGROUND = fields.getNext();
        BUNDLE_PRIVATE = fields.getNext();
        BUNDLE_TEAM_ENABLED = fields.getNext();
        BUNDLE_SEARCH_ENABLED = fields.getNext();
        BUNDLE_CHALLENGE_SEARCH_ENABLED = fields.getNext();
        BUNDLE_GUEST_LOGIN_ENABLED = fields.getNext();
        BUNDLE_SHARE_LINK = fields.getNext();
        PROJECT_REFERRAL = fields.getNext();
        CATEGORIES = fields.getNext();
        CATEGORIES_NAME = fields.getNext();
        CATEGORIES_ID = fields.getNext();
        CATEGORIES_SELECTED = fields.getNext();
        CATEGORY = fields.getNext();
        CATEGORY_NAME = fields.getNext();
        CATEGORY_DESCRIPTION = fields.getNext();
        CATEGORY_ID = fields.getNext();
        CATEGORY_IMAGE = fields.getNext();
        TEAM = fields.getNext();
        TEAM_ID = fields.getNext();
        TEAM_IMAGE = fields.getNext();
        TEAM_NAME = fields.getNext();
        TEAM_DESC = fields.getNext();
        LIST_BUTTON = fields.getNext();
        BUTTON_ID = fields.getNext();
        BUTTON_TEXT = fields.getNext();
        BUTTON_DEFAULT = fields.getNext();
        BUTTON_TYPE = fields.getNext();
        BUTTON_REF = fields.getNext();
        LIST_SHOWCASE = fields.getNext();
        SHOWCASE_IMAGE = fields.getNext();
        SHOWCASE_TITLE = fields.getNext();
        SHOWCASE_DESC = fields.getNext();
        SHOWCASE_ID = fields.getNext();
        LIST_DATA = fields.getNext();
        ID = fields.getNext();
        TITLE = fields.getNext();
        DESCRIPTION = fields.getNext();
        EXPIRED_AT = fields.getNext();
        CREATED_AT = fields.getNext();
        ALLOW_RESET = fields.getNext();
        BANNER = fields.getNext();
        ICON = fields.getNext();
        PRIVATE = fields.getNext();
        UNLOCKABLE = fields.getNext();
        EXPIRED = fields.getNext();
        CHALLENGE_NO = fields.getNext();
        CLAIM_NO = fields.getNext();
        PLAYER_NO = fields.getNext();
        JOINED = fields.getNext();
        CHALLENGE_COMPLETED = fields.getNext();
        WATERMARK_ENABLED = fields.getNext();

        LogUtil.logAndToast("TopicListFragment", "onActivityCreated", "Project ID (from API): " + BUNDLE_ID);
    }

    @Override
    protected String[] getDataProjectionArray()
    {
        return getStringArray(R.array.projection_get_game_list);
    }

    /**
     * The page limit is set before super.getData so that it applies to the request. The game list
     * is requested only when super returns true and the cards are not loaded. With a host it is
     * scoped to the host's scope; without one only the filters are sent. The result of super is
     * returned in every case.
     */
    @Override
    protected boolean getData()
    {
        api.setPageLimit(getResources().getInteger(R.integer.setting_itemlimit_max));
        boolean result = super.getData();
        if (result && !cardsLoaded)
        {
            if (gameParent != null)
            {
                api.getGameList(gameParent.getScopeType(), gameParent.getScopeId(), getFilters());
                LogUtil.logAndToast("TopicListFragment", "getData", "Project ID: " + gameParent.getScopeId());
            }
            else
            {
                api.getGameList(getFilters());
            }
        }
        return result;
    }

    /**
     * Parses the scope id and copies it into App only when it is positive. For example, a scope id
     * of "0" leaves App's existing bundle id unchanged. Without a session key, nothing is
     * requested and the fetch is deferred until onSessionStateChange.
     */
    protected void fetchWidgetUpdate()
    {
        LogUtil.logAndToast("TopicListFragment", "fetchWidgetUpdate", "Project ID (Before): " + App.getBundleId());

        int gameId = Integer.valueOf(getBundleId());

        if(gameId > 0)
            App.setBundleId(gameId);

        LogUtil.logAndToast("TopicListFragment", "fetchWidgetUpdate", "Project ID (After): " + App.getBundleId());

        if (AppSession.curSessionKey() != null)
        {
            // The handler receives this fragment as its GTWidgetUpdatable target and is stored in
            // wuh so onDestroy can detach it.
            wuh = new WidgetUpdateHandler(this);
            new API(wuh, WidgetUpdateHandler.PROJECTION).getWidget();
            widgetUpdated = true;
        }
        else
        {
            delayWidgetUpdate = true;
        }
    }

    @Override
    public void setPoints(int points)
    {
        setPoints(points, null);
    }

    /**
     * Writes the points into the home-card TextView that the carousel adapter exposes. Each
     * missing link (view, carousel, adapter, TextView) ends the call, so points that arrive before
     * displayData has set an adapter are not shown.
     */
    private void setPoints(int points, TextView t)
    {
        LogUtil.logAndToast("TopicListFragment", "setPoints", "Project ID: " + getBundleId() + ", Points: " + points);
        View v = getView();
        if (v == null)
            return;
        DiscreteScrollView horizontalView = v.findViewById(R.id.svHomeScreen);
        if (horizontalView == null)
            return;
        TopicRecyclerAdapter adapter = ((TopicRecyclerAdapter) horizontalView.getAdapter());
        if (adapter == null)
            return;
        if (adapter.getHomeUserPoints() == null)
            return;
        adapter.getHomeUserPoints().setText(String.valueOf(points));
    }

    /**
     * Undoes the bindPopupService call made in onActivityCreated or onResume, and does so before
     * super.onPause runs.
     */
    @Override
    public void onPause()
    {
        parent.unbindPopupService();
        super.onPause();
    }

    @Override
    public void setName(String name)
    {
        setName(name, null);
    }

    /**
     * A null name changes nothing. Otherwise the name is stored in the active session even when
     * the view is gone. If t is null, the name goes to txtHomeUserName.
     */
    private void setName(String name, TextView t)
    {
        if (name == null)
            return;
        AppSession session = AppSession.getActiveSession();
        if (session != null)
            session.setUserName(name);
        View v = getView();
        if (v == null)
            return;
        ComponentUtil.setText((t == null) ? (TextView)v.findViewById(R.id.txtHomeUserName) : t, name);
    }

    /**
     * Applied only while the carousel sits on the home card (scrollIndex 0). Updates that arrive
     * on other positions are dropped, including the session copy.
     */
    @Override
    public void setProfilePicture(String profUrl)
    {
        if (scrollIndex == 0)
            setProfilePicture(profUrl, null);
    }

    /**
     * Saves the URL to the session, then loads it into the home photo. clipToOutline makes the
     * image follow the outline of the view's background.
     */
    private void setProfilePicture(String profUrl, ImageView i)
    {
        if (profUrl == null)
            return;
        AppSession session = AppSession.getActiveSession();
        if (session != null)
            session.setUserPhoto(profUrl);
        View v = getView();
        if (v == null)
            return;
        if (v.findViewById(R.id.imgHomeUserPhoto) != null)
            v.findViewById(R.id.imgHomeUserPhoto).setClipToOutline(true);
        if (i == null)
            i = (ImageView)getView().findViewById(R.id.imgHomeUserPhoto);
        if (i != null)
            DisplayUtil.bindUrlImage(i, profUrl, 0, getLifecycleActivity());
    }

    @Override
    public void displayData(MultiMap data)
    {
        displayData(data, null);
    }

    /**
     * super.displayData runs before the cardsLoaded check, so the base class always gets the new
     * data. The rest rebuilds the title, background, watermark, carousel adapter and listeners,
     * the topic table and the contact email, then applies any pending scroll to the first game.
     */
    public void displayData(MultiMap data, TopicRecyclerAdapter.CustomHomeButtons[] customHomeButtonsArray)
    {
        super.displayData(data);
        if (cardsLoaded)
        {
            return;
        }
        View v = getView();
        if (v == null)
            return;

        // The widths must be known before the adapter below is built with screenWidth and
        // featureWidth.
        measureScreenDimensions(v);

        boolean showCategoryCard = isShowCategoryCard();

        // Details come from the BUNDLE_DATA map. The title falls back to the generic topics string
        // when the title is missing, and the referral URL falls back to null.
        MultiMap details = data != null ? data.getMap(BUNDLE_DATA) : null;
        String projBG = details != null ? details.getString(BUNDLE_BACKGROUND) : null;

        projectTitle = (details != null && details.get(BUNDLE_TITLE) != null) ?
                details.getString(BUNDLE_TITLE) : getResources().getString(R.string.title_topics);
        projectReferral = (details != null && details.get(PROJECT_REFERRAL) != null) ? details.getString(PROJECT_REFERRAL) : null;

        // Only when the watermark resource setting is on, the flag is read from the top-level
        // response, not from the details map.
        if (getResources().getBoolean(R.bool.setting_content_watermark))
        {
            if (data != null && data.get(WATERMARK_ENABLED) != null)
                App.setWatermarkEnabled(data.getBoolean(WATERMARK_ENABLED));
        }

        if (gameParent != null)
            gameParent.setABTitle(projectTitle);

        TextView txtGameList = (TextView) v.findViewById(R.id.txtGameListTitle);
        if (txtGameList != null)
            txtGameList.setText(projectTitle);

        final int bg;
        if (USE_HOME_BG)
        {
            bg = R.drawable.home_bg;
        }
        else
        {
            bg = R.drawable.gamelist_bg;
        }

        ImageView backgroundImage = (ImageView) v.findViewById(R.id.imgBackground);

        // A non-empty background URL from the project wins. Otherwise only gamelist_bg is bound,
        // because the home_bg choice leaves the layout's image as it is.
        if (backgroundImage != null)
        {
            if (!TextUtils.isEmpty(projBG))
            {
                isCustomBackgroundImage = true;
                DisplayUtil.bindUrlImage(backgroundImage, projBG, 0, getLifecycleActivity());
            }
            else
            {
                isCustomBackgroundImage = false;
                if (bg != R.drawable.home_bg)
                    DisplayUtil.bindResourceImage(backgroundImage, bg, 0, getLifecycleActivity());
            }
        }

        DiscreteScrollView horizontalView = v.findViewById(R.id.svHomeScreen);
        ImageButton btnMoveToHome = v.findViewById(R.id.imgMoveToHome);

        TextView watermark = v.findViewById(R.id.watermark);
        // Formatted once with the current user id from App's active session, so a session must
        // exist here. The listener below reuses this text.
        final String watermarkTxt = String.format(getResources().getString(R.string.txt_watermark), App.getActiveSession().getUserId());

        if (horizontalView != null)
            horizontalView.removeAllViews();

        // A new adapter is built on every display, carrying the measured widths, the category-card
        // flag and any custom home buttons.
        TopicRecyclerAdapter adapter = new TopicRecyclerAdapter(parent, data, getStringArray(R.array.projection_get_game_list), this, screenWidth, featureWidth, showCategoryCard, customHomeButtonsArray);
        adapter.setCustomSwipe(customSwipe);
        horizontalView.addScrollStateChangeListener(new DiscreteScrollView.ScrollStateChangeListener<RecyclerView.ViewHolder>()
        {
            @Override
            public void onScrollStart(RecyclerView.ViewHolder currentItemHolder, int adapterPosition)
            {
            }

            @Override
            public void onScrollEnd(RecyclerView.ViewHolder currentItemHolder, int adapterPosition)
            {
                // Records where the carousel settled. Settling on the home card fetches the widget
                // only if one has not been fetched since the last reset.
                scrollIndex = adapterPosition;
                if (adapterPosition == 0 && !widgetUpdated)
                {
                    fetchWidgetUpdate();
                    widgetUpdated = true;
                }

                if (App.isWatermarkEnabled())
                {
                    if (watermark != null)
                    {
                        // Positions 0 and 1 hide the watermark and the back-to-home button, and
                        // any position from 2 shows them. For example, settling on 3 shows both,
                        // and settling on 1 hides both.
                        if (adapterPosition <= 1)
                        {
                            watermark.setVisibility(View.GONE);
                        }
                        else
                        {
                            watermark.setText(watermarkTxt);
                            watermark.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (adapterPosition <= 1)
                    btnMoveToHome.setVisibility(View.GONE);
                else
                    btnMoveToHome.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScroll(float scrollPosition, int currentPosition, int newPosition, RecyclerView.ViewHolder currentHolder, RecyclerView.ViewHolder newCurrent)
            {
                // Hides the back-to-home button as soon as a scroll heads toward position 0 or 1,
                // without waiting for the scroll to end.
                if (newPosition < 2)
                    btnMoveToHome.setVisibility(View.GONE);
            }
        });
        // Turns on sliding by fling, with 4000 as the fling threshold passed to the carousel.
        horizontalView.setSlideOnFling(true);
        horizontalView.setSlideOnFlingThreshold(4000);
        horizontalView.setAdapter(adapter);
        horizontalView.setVisibility(View.VISIBLE);
        // The new cards replace the icons and the user's points, so the counts and the widget are
        // asked again once they are laid out.
        horizontalView.post(new Runnable() {
            @Override
            public void run() {
                updateNotification();
                updateInbox();
                fetchWidgetUpdate();
            }
        });

        // Returns to the last settled position after the new adapter is in place, as long as the
        // adapter has at least one item.
        if (scrollIndex > 0)
            if (horizontalView.getAdapter() != null)
                if (horizontalView.getAdapter().getItemCount() > 0)
                    horizontalView.scrollToPosition(scrollIndex);

        loadTopicVerticalList(data);

        if (details != null)
            App.setContactEmail(details.getString(BUNDLE_CONTACT_EMAIL));

        // Asks the activity to rebuild its options menu, since the new data may change which
        // options apply.
        ActivityCompat.invalidateOptionsMenu(parent);
        customLogoToggle(v);

        ComponentUtil.setOnClickListener(btnMoveToHome, this);

        LogUtil.logAndToast("TopicListFragment", "displayData", "Project ID: " + getBundleId());

        // Runs last so that the new adapter is already in place when it scrolls.
        scrollToFirstGame();
    }

    /**
     * When the response has no LIST_DATA list, the method does nothing and the previous topics
     * stay. Otherwise a fresh list is started instead of clearing the old one in place. Locked
     * beats expired. For example, a private topic that is joined but expired gets isLocked true
     * and isPlayable false, so its status is "LOCKED". A public expired topic gets "EXPIRED", and
     * a joined live topic gets "".
     */
    protected void loadTopicVerticalList(MultiMap data)
    {
        List<MultiMap> topicList = data != null ? data.getList(LIST_DATA) : null;
        if (topicList != null)
        {
            if(topics.size() >= 1)
            {
                topics = new ArrayList<>();
            }

            for (int i = 0; i < topicList.size(); i++)
            {
                boolean joined = topicList.get(i).getBoolean(JOINED);
                boolean unlockable = topicList.get(i).getBoolean(UNLOCKABLE);
                boolean isPrivate = topicList.get(i).getBoolean(PRIVATE);
                boolean isExpired = topicList.get(i).getBoolean(EXPIRED);

                boolean isLocked = unlockable || isPrivate;
                boolean isPlayable = !isExpired && (joined || !isLocked);

                String[] arrayTopicList = new String[7];
                arrayTopicList[0] = topicList.get(i).getString(ID);
                arrayTopicList[1] = topicList.get(i).getString(TITLE);
                arrayTopicList[2] = topicList.get(i).getString(BANNER);
                arrayTopicList[3] = isLocked && !isPlayable ? "LOCKED" : isExpired ? "EXPIRED" : "";
                arrayTopicList[4] = topicList.get(i).getBoolean(ALLOW_RESET) ? "true" : "false";
                arrayTopicList[5] = joined ? "true" : "false";
                arrayTopicList[6] = isPrivate ? "true" : "false";
                topics.add(arrayTopicList);
            }
        }
    }

    /**
     * Options handled here reset widgetUpdated and return true. Unknown ids go to super and do not
     * reset it. Search relies on gameParent, so it needs a TopicListActivity host.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.option_home:
                parent.finish();
                break;
            case R.id.option_game_categories:
                showCategoriesDialog();
                break;
            case R.id.option_search_challenges:
                gameParent.onSearchRequested();
                break;
            // Opens projectReferral in the web view with the authorisation header. The URL is null
            // when the response had no referral field.
            case R.id.option_refer_player:
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.option_refer_friend));
                bundle.putString("url", projectReferral);
                bundle.putBoolean("useAuthorizationHeader", true);
                bundle.putBoolean("showActionBar", true);
                gotoActivity(PopupWebviewActivity.class, bundle);
                break;
            // Sets both logout flags before finishing, so that whatever watches the trigger sees
            // the logout.
            case R.id.option_logout:
                AppSession.logout = true;
                AppSession.logoutTrigger.setLogout(true);
                parent.finish();
                break;
            case R.id.option_select_topic:
                generateTopicList();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        widgetUpdated = false;
        return true;
    }

    /**
     * Does nothing when there is no data or no categories. A synthetic "all" entry with id 0 is
     * put first, and filterByCategoryId treats 0 as clearing the filter. Setting this fragment as
     * target with request code 1 routes the selection back to onOptionMenuItemSelected.
     */
    protected void showCategoriesDialog()
    {
        if (data == null)
            return;
        List<MultiMap> categories = data.getList(CATEGORIES);
        if (categories == null || categories.isEmpty())
            return;
        String allCategories = getString(R.string.txt_gamelist_categories_all);

        MultiMap all = new MultiMap();
        all.putString(CATEGORIES_NAME, allCategories);
        all.putInt(CATEGORIES_ID, 0);

        List<MultiMap> categoriesWithAll = new ArrayList<>();
        categoriesWithAll.add(all);
        categoriesWithAll.addAll(categories);

        StringBuilder title = new StringBuilder(getString(R.string.txt_gamelist_categories_selected));
        MultiMap currentCategory = data.getMap(CATEGORY);
        if (currentCategory == null)
            currentCategory = all;
        OptionMenuDialogFragment dialogFragment = OptionMenuDialogFragment.newInstance(
                MenuUtil.getMenuBuilderForMultiMapIdList(title.append(' ').append(currentCategory.getString(CATEGORY_NAME)).toString(), categoriesWithAll, CATEGORIES_ID, CATEGORIES_NAME), 0);
        dialogFragment.setTargetFragment(this, 1);
        parent.showDialog(dialogFragment);
    }

    /**
     * The selected item number is passed on as the category id string, so 0 (the "all" entry)
     * clears the filter.
     */
    @Override
    public void onOptionMenuItemSelected(int item, int position)
    {
        filterByCategoryId(String.valueOf(item));
    }

    /**
     * Routes clicks by view id. The home-button, CTA, photo, showcase and share cases all read
     * data that the adapter attached to the view as tags.
     */
    @Override
    public void onClick(View v)
    {
        String currentBundleId = getBundleId();

        switch (v.getId())
        {
            // The button's tag is an index into the server's button list, or into the default list
            // when the server sent none. The default list depends on whether teams are enabled and
            // on the SHOW_BTN flags.
            case R.id.btnHomeButtons:
            {
                List<MultiMap> buttons = data.getList(LIST_BUTTON);
                if (buttons == null)
                {
                    boolean hasTeams = data != null && data.getMap(BUNDLE_DATA) != null && data.getMap(BUNDLE_DATA).getBoolean(BUNDLE_TEAM_ENABLED);
                    buttons = setDefaultButtons(hasTeams);
                }
                MultiMap button = buttons.get((Integer) v.getTag());
                onClickHomeButton(button, currentBundleId, v);
                return;
            }

            case R.id.ltTopicListView:
                generateTopicList();
                break;

            // The CTA carries id, authorised, position and private flags as tags. A topic that is
            // not yet authorised is joined first, TopicJoin opens it once the join succeeds, and
            // the button text changes right away without waiting for the reply.
            case R.id.btnGameListCta:
                final int gameId = (Integer)v.getTag(R.id.key_id);
                if (gameId <= 0)
                    return;
                String gameIdString = String.valueOf(gameId);
                int authorised = (Integer)v.getTag(R.id.key_authorized);
                int position = (Integer)v.getTag(R.id.key_position);
                int gamePrivate = (Integer)v.getTag(R.id.key_private);
                if (authorised <= 0)
                {
                    App.sendAnalyticsEventActionHit(R.string.analytics_key_event_topic_join_start);

                    tjh = new TopicJoin(R.string.analytics_key_event_topic_join_finish, gamePrivate, gameIdString, v);
                    new API(tjh, new String[0]).doJoinGame(gameIdString);

                    updateJoinStatus(position);
                }
                else
                {
                    // Sharing stays on only if it was already on, the app is not in a private
                    // bundle, the bundle is not private and the topic is not private.
                    App.setSharingEnabled(App.isSharingEnabled() && !App.isInPrivateBundle() && !data.getBoolean(BUNDLE_PRIVATE) && gamePrivate == 0);
                    Bundle bundle = GTDetailActivity.generateParameterBundle(gameIdString);
                    bundle.putString(getString(R.string.key_id), v.getTag(R.string.key_id).toString());
                    gotoActivity(TopicActivity.class, bundle);
                }
                return;

            case R.id.imgHomeUserPhoto:
            case R.id.ltHomeUserDetails:
            {
                // A resource setting chooses between the user's activity list in this bundle and
                // the user profile pager.
                if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity))
                {
                    gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, AppSession.curUserId(), APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), false, true, true));
                }
                else
                {
                    gotoActivity(UserProfilePagerActivity.class, UserProfilePagerActivity.generateParameterBundle(AppSession.curUserId(), currentBundleId));
                }
                break;
            }

            // Opens the team profile only when the tag holds an Integer id.
            case R.id.imgHomeTeamPhoto:
                Object id = v.getTag(R.id.key_id);
                if (id instanceof Integer)
                {
                    gotoActivity(TeamProfileActivity.class, TeamProfileActivity.generateParameterBundle(String.valueOf(id)));
                }
                break;

            // Switches to a different project. Sharing and the private-bundle flag are reset,
            // App's bundle id becomes the showcase id, scrollIndex goes back to the home card, the
            // current list activity finishes, and a new list scoped to the showcase id starts.
            // Integer.parseInt throws on a tag that is not numeric.
            case R.id.btnShowcase:
                String idStr = v.getTag().toString();
                App.setSharingEnabled(false);
                App.setIsInPrivateBundle(false);
                App.setBundleId(Integer.parseInt(idStr));
                scrollIndex = 0;
                gameParent.finish();
                Bundle bundle = TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, idStr);
                gotoActivity(TopicListActivity.class,  bundle);
                break;

            // The share text is the view's tag, sent through the system chooser as plain text.
            case R.id.btnShare:
                ShareCompat.IntentBuilder.from(parent)
                        .setType("text/plain")
                        .setChooserTitle(App.getContext().getString(R.string.txt_sharing_generic))
                        .setText(v.getTag().toString())
                        .startChooser();
                break;

            case R.id.imgNotification:
                gotoActivity(NotificationListActivity.class);
                break;
            // The single-project parameters are added only when App has a positive bundle id. The
            // same URL is built in the "inbox" home-button case, so both places must change
            // together.
            case R.id.imgInbox:
                Bundle messagingBundle = new Bundle();
                messagingBundle.putString("title", "Messaging");
                HashMap<String, Object> params = new HashMap<>();

                if (App.getBundleId() > 0)
                {
                    params.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
                    params.put(getString(R.string.web_url_param_single_project), true);
                }

                params.put(getString(R.string.web_url_param_platform_announcement), false);
                params.put(getString(R.string.web_url_param_news_tab), true);
                params.put(getString(R.string.web_url_param_notifications_tab), false);
                params.put(getString(R.string.web_url_param_chat_tab), true);

                String inboxUrl = URLUtil.buildUrl(getString(R.string.web_url_https), getString(R.string.web_url_domain), getString(R.string.web_url_action_enquiry), params);
                messagingBundle.putBoolean("useAuthorizationHeader", true);
                messagingBundle.putString("url", inboxUrl);
                gotoActivity(PopupWebviewActivity.class, messagingBundle);
                break;

            // Jumps to the home card, hides this button, and fetches the widget if none has been
            // fetched since the last reset.
            case R.id.imgMoveToHome:
                scrollTo(0);
                scrollIndex = 0;
                v.setVisibility(View.GONE);
                if (!widgetUpdated)
                {
                    fetchWidgetUpdate();
                    widgetUpdated = true;
                }
                break;

            // Scrolls to position 2, the first position where the back-to-home button and the
            // watermark can show.
            case R.id.swipe:
                scrollTo(2);
                break;
        }
    }

    /**
     * Lists the static topics in a dialog. The click handler reads the topics field when the click
     * happens, so the index refers to whatever list is current at that moment. Rows marked
     * "LOCKED" or "EXPIRED" ignore clicks.
     */
    protected void generateTopicList()
    {
        View titleView = View.inflate(parent, R.layout.topic_vertical_list_title, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCustomTitle(titleView);

        TopicVerticalAdapter adapter = new TopicVerticalAdapter(getContext(), topics);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if(topics.size() > 0)
                {
                    if(topics.get(i)[3].isEmpty()) // only topics that are neither locked nor expired open
                    {
                        Bundle bundle = GTDetailActivity.generateParameterBundle(topics.get(i)[0]);
                        bundle.putString(getString(R.string.key_id), topics.get(i)[0]);
                        gotoActivity(TopicActivity.class, bundle);
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Builds a default button whose text and type are both btn_type. onClickHomeButton dispatches
     * on that type.
     */
    private MultiMap setButtonMap(String btn_type)
    {
        MultiMap button = new MultiMap();

        button.putString(BUTTON_TEXT, btn_type);
        button.putString(BUTTON_TYPE, btn_type);
        button.putBoolean(BUTTON_DEFAULT, true);

        return button;
    }

    /**
     * The order here becomes the index order that button tags refer to: teams first when enabled,
     * then each button whose SHOW_BTN flag is on.
     */
    private List<MultiMap> setDefaultButtons(boolean hasTeams)
    {
        List<MultiMap> defaultButtons = new ArrayList<>();

        if (hasTeams)
            defaultButtons.add(setButtonMap("teams"));

        if (SHOW_BTN_PLAYERS)
            defaultButtons.add(setButtonMap("players"));

        if (SHOW_BTN_ACTIVITY)
            defaultButtons.add(setButtonMap("activity"));

        if (SHOW_BTN_PHOTOS)
            defaultButtons.add(setButtonMap("photos"));

        if (SHOW_BTN_SCORE)
            defaultButtons.add(setButtonMap("leaderboard"));

        if (SHOW_BTN_REWARDS)
            defaultButtons.add(setButtonMap("rewards"));

        if (SHOW_BTN_BOOKMARKS)
            defaultButtons.add(setButtonMap("bookmarks"));

        return defaultButtons;
    }

    /**
     * Dispatches on the button type, and types that are not listed do nothing. The type must be
     * non-null, since switching on a null String throws NullPointerException. ref holds the target
     * id or URL, depending on the type.
     */
    private void onClickHomeButton(MultiMap button, String currentBundleId, View v)
    {
        String type = button.getString(BUTTON_TYPE);
        String ref = button.getString(BUTTON_REF);
        String title = button.getString(BUTTON_TEXT);

        switch (type)
        {
            case "challenge-profile":
                gotoActivity(ChallengeProfileActivity.class, GTDetailActivity.generateParameterBundle(ref));
                break;

            case "teams":
                gotoActivity(TeamListActivity.class, TeamListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId));
                break;

            case "players":
                gotoActivity(UserListActivity.class, UserListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId));
                break;

            case "activity":
                gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId));
                break;

            case "photos":
                gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId, true));
                break;

            // The team id is 0 when teams are disabled or the response has no team map. The
            // hasTeams flag and the groups setting are passed along with it.
            case "leaderboard":
            {
                boolean hasTeams = data != null && data.getMap(BUNDLE_DATA) != null && data.getMap(BUNDLE_DATA).getBoolean(BUNDLE_TEAM_ENABLED);
                MultiMap team = hasTeams ? data.getMap(TEAM) : null;
                int teamId = team != null ? team.getInt(TEAM_ID) : 0;
                gotoActivity(LeaderboardActivity.class, LeaderboardActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId, String.valueOf(teamId), hasTeams, getResources().getBoolean(R.bool.setting_leaderboard_show_groups)));
                break;
            }

            case "rewards":
                gotoActivity(RewardStoreActivity.class, RewardStoreActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, currentBundleId));
                break;

            case "bookmarks":
                gotoActivity(ChallengeListActivity.class, ChallengeListActivity.generateParameterBundleForBookmarks(APIConnector.ListScope.BUNDLE, currentBundleId));
                break;

            case "notifications":
                gotoActivity(NotificationListActivity.class);
                break;

            case "inbox":
                Bundle messagingBundle = new Bundle();
                messagingBundle.putString("title", "Messaging");
                HashMap<String, Object> params = new HashMap<>();

                if (App.getBundleId() > 0)
                {
                    params.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
                    params.put(getString(R.string.web_url_param_single_project), true);
                }

                params.put(getString(R.string.web_url_param_platform_announcement), false);
                params.put(getString(R.string.web_url_param_news_tab), true);
                params.put(getString(R.string.web_url_param_notifications_tab), false);
                params.put(getString(R.string.web_url_param_chat_tab), true);

                String url = URLUtil.buildUrl(getString(R.string.web_url_https), getString(R.string.web_url_domain), getString(R.string.web_url_action_enquiry), params);
                messagingBundle.putString("url", url);
                messagingBundle.putBoolean("useAuthorizationHeader", true);
                gotoActivity(PopupWebviewActivity.class, messagingBundle);
                break;

            case "qr":
                gotoActivity(QrScannerActivity.class, QrScannerActivity.generateParameterBundle(-1), true, 452);
                break;

            case "topic-category":
                filterByCategoryId(ref);
                break;

            // Looks up ref by topic id in the static table and acts on the first match only.
            // Nothing happens when there is no match, for example after onResume has emptied the
            // table and before displayData refills it.
            case "topic":
                for (int i = 0; i < topics.size(); i++)
                {
                    if(topics.get(i)[0].equals(ref))
                    {
                        // Fields 5 and 6 of the row are the joined and private flags stored as
                        // strings. A topic that is not joined is joined first, and TopicJoin then
                        // opens it.
                        String status = topics.get(i)[5];
                        String gamePrivate = topics.get(i)[6];
                        if(status.equals("false"))
                        {
                            // not joined yet: join the topic first
                            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_topic_join_start);
                            new API(new TopicJoin(R.string.analytics_key_event_topic_join_finish, gamePrivate.equals("true") ? 1 : 0, ref, v), new String[0]).doJoinGame(ref);
                            updateJoinStatus(i);
                        }
                        else
                        {
                            App.setSharingEnabled(App.isSharingEnabled() && !App.isInPrivateBundle() && !data.getBoolean(BUNDLE_PRIVATE) && gamePrivate.equals("false"));
                            Bundle topicBundle = GTDetailActivity.generateParameterBundle(ref);
                            topicBundle.putString(getString(R.string.key_id), topics.get(i)[0]);
                            gotoActivity(TopicActivity.class, topicBundle);
                        }
                        break;
                    }
                }

                break;

            // These three types open ref in the web view with the button text as title and no
            // authorisation header.
            case "web-url":
            case "web-image":
            case "web-video":
                Bundle webUrlBundle = new Bundle();
                webUrlBundle.putString("title", title);
                webUrlBundle.putString("url", ref);
                webUrlBundle.putBoolean("showActionBar", true);
                gotoActivity(PopupWebviewActivity.class, webUrlBundle);
                break;

            // Needs an active session. Without one it only shows a toast. With one it opens ref
            // with the authorisation header.
            case "web-url-session":
                Bundle loginWebviewBundle = new Bundle();
                loginWebviewBundle.putString("title", title);
                loginWebviewBundle.putBoolean("showActionBar", true);
                if (AppSession.getActiveSession() == null)
                {
                    App.toastMsg("Session has expired, Please log in again.");
                }
                else
                {
                    loginWebviewBundle.putString("url", ref);
                    loginWebviewBundle.putBoolean("useAuthorizationHeader", true);
                    gotoActivity(PopupWebviewActivity.class, loginWebviewBundle);
                }
                break;
        }
    }

    /**
     * Resets widgetUpdated and empties topics before super.onResume, so anything super triggers
     * starts from a clean state. The widget is fetched only when the last settled position was the
     * home card.
     */
    @Override
    public void onResume()
    {
        widgetUpdated = false;
        topics = new ArrayList<>();

        super.onResume();

        // binds again what onPause unbound (the first resume finds it bound by onActivityCreated)
        if (gameParent != null)
            parent.bindPopupService();

        if (scrollIndex == 0)
        {
            fetchWidgetUpdate();
            widgetUpdated = true;
        }
    }

    /**
     * Clearing cardsLoaded lets getData request the game list again. Inbox and notification counts
     * are refreshed at the same time.
     */
    public void forceRefreshCards()
    {
        cardsLoaded = false;
        topics = new ArrayList<>();
        getData();

        LogUtil.logAndToast("TopicListFragment", "forceRefreshCards", "Project ID: " + getBundleId());
        updateNotification();
        updateInbox();
    }

    /**
     * Shifts the position by numAdditionalCards to find the matching deck child, and never touches
     * the last child. For example, with numAdditionalCards 1 and position 2, child 3 is updated
     * only when the deck has at least 5 children.
     */
    private void updateJoinStatus(int position)
    {
        // update button display (status)
        View v = getView();
        if (v == null)
            return;

        ViewGroup cardDeck = ((ViewGroup) v.findViewById(R.id.ltGameCardDeck));
        if (cardDeck == null)
            return;

        position += numAdditionalCards;
        if (position < cardDeck.getChildCount() - 1)
        {
            View playingGameCard = cardDeck.getChildAt(position);
            if (playingGameCard != null)
            {
                Button btnCta = (Button) playingGameCard.findViewById(R.id.btnGameListCta);
                if (btnCta != null)
                    btnCta.setText(R.string.txt_topic_btn_continue);
            }
        }
    }

    /**
     * Computed once per instance from the host's filters, not from the cached filters field. It is
     * true only when categories are used as silos and a category filter was given.
     */
    private boolean isShowCategoryCard()
    {
        if (!showCategoryCardFlagSet)
        {
            Map<String,String> filters = gameParent != null ? gameParent.getFilters() : null;
            showCategoryCardFlag = App.isUsingCategoriesAsSilos() && filters != null && filters.containsKey(TopicListActivity.FILTER_CATEGORY);
            showCategoryCardFlagSet = true;
        }
        return showCategoryCardFlag;
    }

    /**
     * Prefers the host's scope id and otherwise uses App's bundle id as a string.
     */
    protected String getBundleId()
    {
        return gameParent != null ? gameParent.getScopeId() : String.valueOf(App.getBundleId());
    }

    /**
     * The deferred widget fetch runs at most once per deferral. The flag is cleared first, so if
     * there is still no session key, fetchWidgetUpdate sets it again.
     */
    @Override
    public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType type)
    {
        super.onSessionStateChange(state, exception, type);
        if (delayWidgetUpdate)
        {
            delayWidgetUpdate = false;
            LogUtil.logAndToast("TopicListFragment", "onSessionStateChange", "Project ID: " + getBundleId());
            fetchWidgetUpdate();
        }
    }

    /**
     * With filters present, an error toasts about an empty category, clears the category and loads
     * again without the later scroll. Without filters it toasts about an empty game list and shows
     * an empty MultiMap, so the title and background fallbacks still apply.
     */
    @Override
    public void handleAPIError(int code, String message) {
        if (getFilters() == null)
            App.toastMsg(getString(R.string.txt_empty_games), Toast.LENGTH_LONG);
        else
            App.toastMsg(getString(R.string.txt_empty_categories_topics), Toast.LENGTH_LONG);

        if (getFilters() != null) {
            filterByCategoryId("0");
            scrollToFirstGame = false;
        } else {
            displayData(new MultiMap());
        }
    }

    /**
     * getView() must be non-null when this is called. A layout without the carousel is skipped.
     */
    protected void scrollTo(int position)
    {
        DiscreteScrollView horizontalView = getView().findViewById(R.id.svHomeScreen);
        if (horizontalView != null)
        {
            horizontalView.scrollToPosition(position);
        }
    }

    /**
     * Copies the host's filter map reference the first time it is needed. After that the cached
     * value is returned, including a map that setCategoryId has changed or cleared to null.
     */
    protected Map<String,String> getFilters()
    {
        if (!filtersRead && gameParent != null)
        {
            filters = gameParent.getFilters();
            filtersRead = true;
        }
        return filters;
    }

    private void setFilters(Map<String,String> filters)
    {
        this.filters = filters;
    }

    /**
     * "0" clears the filters to null. Any other id is put under FILTER_CATEGORY, and a new map is
     * created first when there is none.
     */
    private void setCategoryId(String categoryId)
    {
        if ("0".equals(categoryId))
        {
            setFilters(null);
            return;
        }
        Map<String,String> filters = getFilters();
        if (filters == null)
            filters = new HashMap<>();
        filters.put(TopicListActivity.FILTER_CATEGORY, categoryId);
        setFilters(filters);
    }

    /**
     * Resets widgetUpdated, applies the category and reloads. scrollToFirstGame is set last, so
     * the displayData that follows scrolls to the first topic.
     */
    protected void filterByCategoryId(String categoryId)
    {
        widgetUpdated = false;
        setCategoryId(categoryId);
        forceRefreshCards();
        scrollToFirstGame = true;
    }

    /**
     * Scrolls to position 1 when a category card is shown and to position 2 when it is not. The
     * flag is cleared either way.
     */
    private void scrollToFirstGame()
    {
        if (scrollToFirstGame)
            scrollTo((isShowCategoryCard() ? 0 : 1) + 1);
        scrollToFirstGame = false;
    }

    /**
     * True when the bundle has either challenge search or general search enabled. It is false when
     * there is no data or no bundle details.
     */
    protected boolean isChallengeSearchEnabled()
    {
        challengeSearchEnabled = data != null && data.getMap(BUNDLE_DATA) != null && (data.getMap(BUNDLE_DATA).getBoolean(BUNDLE_CHALLENGE_SEARCH_ENABLED) || data.getMap(BUNDLE_DATA).getBoolean(BUNDLE_SEARCH_ENABLED));
        return challengeSearchEnabled;
    }

    /**
     * True only when the bundle details say guest login is enabled. The value is also cached in
     * the field.
     */
    protected boolean isGuestLoginEnabled()
    {
        guestLoginEnabled = data != null && data.getMap(BUNDLE_DATA) != null && data.getMap(BUNDLE_DATA).getBoolean(BUNDLE_GUEST_LOGIN_ENABLED);
        return guestLoginEnabled;
    }

    /**
     * Returns "" when there is no data or no bundle details.
     */
    protected String getBundleContactEmail()
    {
        return data != null && data.getMap(BUNDLE_DATA) != null ? data.getMap(BUNDLE_DATA).getString(BUNDLE_CONTACT_EMAIL) : "";
    }

    /**
     * False for missing data and for a missing or empty categories list.
     */
    protected boolean hasCategoriesList()
    {
        if (data == null)
            return false;
        List<MultiMap> list = data.getList(CATEGORIES);
        return list != null && !list.isEmpty();
    }

    /**
     * Each call replaces nuh with a new handler. The reply ends in updateNotificationCount.
     */
    public void updateNotification()
    {
        nuh = new NotificationUpdateHandler(this);
        new API(nuh, getStringArray(R.array.projection_get_notification_count)).getUserNotificationsCount();
    }

    /**
     * Asks for the inbox count only when the layout has an inbox icon. getView() must be non-null
     * here.
     */
    public void updateInbox()
    {
        if(getView().findViewById(R.id.imgInbox) != null)
        {
            iuh = new InboxUpdateHandler(this);
            new API(iuh, getStringArray(R.array.projection_get_inbox_count)).getUserInboxCount();
        }
    }

    /**
     * Shows the unread icon for any count above 0. There is no number badge.
     */
    public void updateInboxCount(int unreadCount)
    {
        View v = getView();
        ImageView imgInbox = null;
        if (v != null)
            imgInbox = (ImageView) getView().findViewById(R.id.imgInbox);

        if (imgInbox != null)
        {
            if (unreadCount > 0)
                imgInbox.setImageDrawable(getResources().getDrawable(R.drawable.home_inbox_icon_unread));
            else
                imgInbox.setImageDrawable(getResources().getDrawable(R.drawable.home_inbox_icon));
        }
    }

    /**
     * Uses the layout icon when there is one. Otherwise it falls back to the notification item in
     * the host's action-bar menu, which needs a TopicListActivity host. That fallback sets the
     * icon, opens the notification list on click, and shows the count, or blank for 0.
     */
    public void updateNotificationCount(int unreadCount)
    {
        View v = getView();
        ImageView imgNotify = null;
        if (v != null)
            imgNotify = (ImageView)getView().findViewById(R.id.imgNotification);
        if (imgNotify != null)
        {
            if (unreadCount > 0)
                imgNotify.setImageDrawable(getResources().getDrawable(R.drawable.home_notification_icon_unread));
            else
                imgNotify.setImageDrawable(getResources().getDrawable(R.drawable.home_notification_icon));
        }
        else
        {
            View notificationActionView = null;
            if (gameParent.menu != null && gameParent.menu.findItem(R.id.option_notification) != null)
                notificationActionView = gameParent.menu.findItem(R.id.option_notification).getActionView();
            ImageButton btnNotifications = notificationActionView != null ? (ImageButton)notificationActionView.findViewById(R.id.btnHomeNotifications) : null;

            if (btnNotifications != null)
            {
                if (unreadCount > 0)
                    btnNotifications.setImageDrawable(getResources().getDrawable(R.drawable.home_btn_notifications));
                else
                    btnNotifications.setImageDrawable(getResources().getDrawable(R.drawable.home_btn_notifications_blank));

                btnNotifications.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        gotoActivity(NotificationListActivity.class);
                    }
                });

                TextView tvNotifications = (TextView) notificationActionView.findViewById(R.id.txtHomeNotificationsCount);
                ComponentUtil.setText(tvNotifications, unreadCount > 0 ? String.valueOf(unreadCount) : "");
            }
        }

    }

    /**
     * Resets the shared scroll position and tells each stored handler to stop. The watermark is
     * also turned off across the whole app, because that flag lives in App.
     */
    @Override
    public void onDestroy()
    {
        scrollIndex = 0;

        if (tjh != null)
            tjh.onDestroy();

        if (nuh != null)
            nuh.onDestroy();

        if (iuh != null)
            iuh.onDestroy();

        if (wuh != null)
            wuh.onDestroy();

        App.setWatermarkEnabled(false);

        super.onDestroy();
    }

    public String getProjectReferral()
    {
        return projectReferral;
    }

    /**
     * Called at the end of displayData with the fragment's view. This implementation does nothing.
     */
    public void customLogoToggle(View v)
    {

    }

    /**
     * Part of GTWidgetUpdatable. This implementation ignores remaining points.
     */
    @Override
    public void setPointsRemaining(int points)
    {

    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so a pending reply does not
     * keep the fragment alive. Replies that arrive after the fragment is gone are dropped.
     */
    private static class InboxUpdateHandler extends PauseHandler
    {
        private final WeakReference<TopicListFragment> fragmentWR;

        InboxUpdateHandler(TopicListFragment fragment)
        {
            this.fragmentWR = new WeakReference<>(fragment);
        }

        @Override
        protected void processMessage(Message msg)
        {
            if (msg == null || msg.getData() == null)
                return;
            TopicListFragment fragment = fragmentWR.get();
            if (fragment == null)
                return;

            // Errors are passed to the fragment's handleException, and any result that came with
            // them is still processed.
            Exception ex = (Exception)msg.getData().getSerializable("error");
            if (ex != null)
                fragment.handleException(ex);

            MultiMap response = (MultiMap)msg.getData().getSerializable("result");
            if (response != null)
            {
                if (response.getInt(C.api.keyName.code) == C.api.resultCode.success)
                {
                    // The inbox count is read from the unread key with "Count" appended. It is
                    // applied only while the fragment is visible.
                    int unreadCount = response.getInt(C.connection.url.object.unread + "Count");
                    if (fragment.isVisible())
                        fragment.updateInboxCount(unreadCount);
                }
            }
        }

        @Override
        protected boolean storeMessage(Message msg)
        {
            return true;
        }
    }

    /**
     * Same pattern as InboxUpdateHandler, except it reads the plain unread key and updates the
     * notification icon or the action-bar badge.
     */
    private static class NotificationUpdateHandler extends PauseHandler
    {
        private final WeakReference<TopicListFragment> fragmentWR;

        NotificationUpdateHandler(TopicListFragment fragment)
        {
            this.fragmentWR = new WeakReference<>(fragment);
        }

        @Override
        protected void processMessage(Message msg)
        {
            if (msg == null || msg.getData() == null)
                return;
            TopicListFragment fragment = fragmentWR.get();
            if (fragment == null)
                return;

            Exception ex = (Exception)msg.getData().getSerializable("error");
            if (ex != null)
                fragment.handleException(ex);

            MultiMap response = (MultiMap)msg.getData().getSerializable("result");
            if (response != null)
            {
                if (response.getInt(C.api.keyName.code) == C.api.resultCode.success)
                {
                    int unreadCount = response.getInt(C.connection.url.object.unread);
                    if (fragment.isVisible())
                        fragment.updateNotificationCount(unreadCount);
                }
            }
        }

        @Override
        protected boolean storeMessage(Message msg)
        {
            return true;
        }
    }

    /**
     * An inner class, not static, so it can read the fragment's data and call gotoActivity
     * directly. A successful join logs the analytics event, recomputes sharing with the same rule
     * as the CTA click, and opens the topic.
     */
    public class TopicJoin extends PauseHandler
    {
        private View v;
        private int eventActionNameResId, gamePrivate = 0;
        private String gameIdString;

        public TopicJoin(int eventActionNameResId, int gamePrivate, String gameIdString, View v)
        {
            this.eventActionNameResId = eventActionNameResId;
            this.gamePrivate = gamePrivate;
            this.gameIdString = gameIdString;
            this.v = v;
        }

        @Override
        protected void processMessage(Message msg)
        {
            if (msg != null && msg.getData() != null)
            {
                Exception ex = (Exception)msg.getData().getSerializable("error");
                if (ex != null)
                    App.resolveException(GTException.wrapException(ex));
                MultiMap response = (MultiMap)msg.getData().getSerializable("result");
                if (response != null)
                {
                    if (response.getInt(C.api.keyName.code) == C.api.resultCode.success)
                    {
                        if (eventActionNameResId > 0)
                            App.sendAnalyticsEventActionHit(eventActionNameResId);

                        App.setSharingEnabled(App.isSharingEnabled() && !App.isInPrivateBundle() && !data.getBoolean(BUNDLE_PRIVATE) && gamePrivate == 0);
                        Bundle bundle = GTDetailActivity.generateParameterBundle(gameIdString);
                        bundle.putString(getString(R.string.key_id), gameIdString);
                        gotoActivity(TopicActivity.class, bundle);
                    }
                    else
                    {
                        String error = response.getString(C.api.keyName.error);
                        if (error != null)
                            AppSession.logoutErrorCheck(error, true);
                    }
                }
            }
        }

        @Override
        protected boolean storeMessage(Message msg)
        {
            return false;
        }
    }
}
