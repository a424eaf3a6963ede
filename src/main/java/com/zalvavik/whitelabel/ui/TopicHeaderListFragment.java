/*
 * Builds a topic screen from one server reply: a challenge list whose header holds a progress bar,
 * up to four reward icons, an options menu and a footer button for the next topic. displayData
 * runs the superclass list display, reads the category-on-start setting, then fills the header
 * through displayHeaderData. Menu items can only be added once both the reply and the Menu exist,
 * so whichever arrives second (displayHeaderData or onCreateOptionsMenu) calls
 * populateOptionsMenu. Clicks on the header, the options menu and the category dialog end in
 * onClick or onOptionMenuItemSelected, which open other screens, call the bookmark API or refilter
 * the list by category.
 */
package com.zalvavik.whitelabel.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.EventTrackingHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.component.view.SquareImageView;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;
import com.zalvavik.whitelabel.ui.adapter.ChallengeHeaderListAdapter;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.MenuUtil;
import com.zalvavik.whitelabel.util.ShareUtil;
import com.zalvavik.whitelabel.util.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Topic screen: a challenge list with a header showing topic progress, up to four reward icons and
 * an options menu built from the topic data. Progress counts and personality-quiz tag values live
 * in static fields, so they are shared by every instance and last until the onDestroy of the
 * instance that filled them last resets them.
 */
public class TopicHeaderListFragment extends ChallengeHeaderListFragment {
    /**
     * Bundle key under which newInstance stores the initial data and getHeaderListInitialData
     * reads it back.
     */
    public static final String INITIAL_DATA = "listGameChallenges.initialData";
    /**
     * Bounds the reward loops in displayHeaderData, which index four-element view arrays, so a
     * larger value would run past the arrays unless more views are added.
     */
    private static final int MAX_NO_REWARDS_IN_BAR = 4;

    public static final String REWARDS;
    public static final String REWARD_EARNED;
    public static final String REWARD_ID;
    public static final String REWARD_IMG_LARGE;
    public static final String REWARD_IMG_SMALL;
    public static final String REWARD_NAME;

    public static final String GAME;
    public static final String GAME_TITLE;
    public static final String GAME_TYPE;
    public static final String GAME_CHALLENGE_NO;
    public static final String GAME_USER_COMPLETION_NO;
    public static final String ALLOW_RESET;
    public static final String GAME_TAG;
    public static final String GAME_TAG_NAME;
    public static final String GAME_TAG_IMAGE;
    public static final String GAME_TAG_DESCRIPTION;

    public static final String NEXT_TOPIC_ID;

    public static final String CATEGORIES;
    public static final String CATEGORIES_NAME;
    public static final String CATEGORIES_ID;
    public static final String CATEGORIES_SELECTED;

    /**
     * Compared against the topic's GAME_TYPE ignoring case, so any capitalisation of this value
     * marks a personality topic.
     */
    private static final String PERSONALITY_QUIZ ="personality-quiz";

    /**
     * Null until onCreateOptionsMenu runs; populateOptionsMenu is only called once this is set.
     */
    private Menu mMenu;
    /**
     * Reply last shown, kept so onCreateOptionsMenu can build the menu when the reply came first.
     */
    private MultiMap menuData;
    /**
     * One of the three conditions populateOptionsMenu checks before adding the reset item.
     */
    private boolean allowReset = false;
    /**
     * Set only when the topic has at least one challenge, so a reply with no challenges keeps the
     * previous value; read by onResume and the progress bar click.
     */
    private boolean isPersonalityTopic = false;
    /**
     * Read in displayData before displayHeaderData runs, so it is current when that call reaches
     * populateOptionsMenu.
     */
    private boolean showCategoryAtStart;
    /**
     * Footer added by the last displayHeaderData, removed before a new one is built so repeated
     * loads do not stack buttons.
     */
    private View nextTopicFooter;
    public static String personalityQuizTagName = null;
    public static String personalityQuizTagDescription = null;
    public static String personalityQuizTagImage = null;
    public static int num_challenges = 0;
    public static int num_completed = 0;
    /**
     * The fragment whose topic the static fields above were last filled from.
     */
    private static TopicHeaderListFragment shownTopic;

    /**
     * Filled by populateOptionsMenu from the reply; showCategoriesDialog does nothing while it is
     * null or empty.
     */
    public List<MultiMap> categoryList;

    static {
        // Every constant below takes its key from one projection through successive getNext calls,
        // so the order of the assignments is what pairs each constant with its key, and moving a
        // line changes which key a constant holds.
        ProjectionList projection = new ProjectionList(R.array.projection_get_game_challenge_list);

        REWARDS = projection.getNext();
        REWARD_EARNED = projection.getNext();
        REWARD_ID = projection.getNext();
        REWARD_IMG_LARGE = projection.getNext();
        REWARD_IMG_SMALL = projection.getNext();
        REWARD_NAME = projection.getNext();

        GAME = projection.getNext();
        GAME_TITLE = projection.getNext();
        GAME_TYPE = projection.getNext();
        GAME_CHALLENGE_NO = projection.getNext();
        GAME_USER_COMPLETION_NO = projection.getNext();
        ALLOW_RESET = projection.getNext();
        GAME_TAG = projection.getNext();
        GAME_TAG_NAME = projection.getNext();
        GAME_TAG_IMAGE = projection.getNext();
        GAME_TAG_DESCRIPTION = projection.getNext();

        NEXT_TOPIC_ID = projection.getNext();

        CATEGORIES = projection.getNext();
        CATEGORIES_NAME = projection.getNext();
        CATEGORIES_ID = projection.getNext();
        CATEGORIES_SELECTED = projection.getNext();
    }

    /**
     * Return a new instance of TopicHeaderListFragment
     * @param initialData Initial data to display immediately, before querying server for topic data
     */
    public static TopicHeaderListFragment newInstance(MultiMap initialData) {
        // The one argument is the serializable map, which getHeaderListInitialData turns back into
        // a MultiMap.
        TopicHeaderListFragment f = new TopicHeaderListFragment();
        Bundle args = new Bundle(1);
        args.putSerializable(INITIAL_DATA, initialData);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String[] getDataProjectionArray() {
        // List and header read the same projection, so the keys declared above serve both.
        return getHeaderDataProjectionArray();
    }

    @Override
    public String[] getHeaderDataProjectionArray() {
        return getStringArray(R.array.projection_get_game_challenge_list);
    }

    @Override
    public void displayData(MultiMap data) {
        // The superclass display runs first; the header is filled after it from the same data.
        super.displayData(data);
        Resources res = getResources();
        showCategoryAtStart =  res.getBoolean(R.bool.setting_show_challenge_category_on_start);
        displayHeaderData(data);
    }

    @Override
    public void displayHeaderData(final MultiMap data) {
        // Bail if data is null
        if (data == null)
            return;

        // Without a view there is nothing to fill, so the call is dropped rather than kept for
        // later.
        View rootView = getView();
        if (rootView == null)
            return;

        MultiMap dataTmp;

        rootView.setBackgroundColor(getResources().getColor(R.color.challenge_list_bg_color));

        // Display title
        MultiMap gameData = data.getMap(GAME);
        // An absent game section becomes an empty map, so the reads below go to a map instead of
        // null.
        if (gameData == null)
            gameData = new MultiMap();
        if (listParent != null)
            listParent.setABTitle(gameData.getString(GAME_TITLE));

        allowReset = gameData.getBoolean(ALLOW_RESET);

        // These counts are static, so onResume and other instances read what this call stores
        // here.
        num_challenges = gameData.getInt(GAME_CHALLENGE_NO);
        num_completed = gameData.getInt(GAME_USER_COMPLETION_NO);
        // Marks this instance as owner of the static values, so only its onDestroy resets them.
        shownTopic = this;

        // Toggle the game progress bar
        ViewGroup llGameProgressBarWrap = (ViewGroup) rootView.findViewById(R.id.ltGameProgressBarWrap);
        ProgressBar llGameProgressBar = (ProgressBar) rootView.findViewById(R.id.lltProgressBar);
        TextView txtGameProgressBarText = (TextView) rootView.findViewById(R.id.txtGameProgressBarText);
        ComponentUtil.setOnClickListener(rootView, R.id.ltGameProgressBar, this);

        // All three views must exist; if any is missing the bar is neither filled nor hidden.
        if (llGameProgressBarWrap != null && llGameProgressBar != null &&  txtGameProgressBarText != null) {
            // Guarding on a positive count keeps the percentage below from dividing by zero.
            if (num_challenges > 0) {
                ComponentUtil.setVisibility(rootView, R.id.ltGameProgressBar, View.VISIBLE);

                // Calculation of percentage of game/topic completed, will be updated OnResume
                llGameProgressBar.setProgress(num_completed * 100 / num_challenges);

                // The text branch below is picked by whether a tag is present, not by this flag,
                // so the two can disagree.
                isPersonalityTopic = PERSONALITY_QUIZ.equalsIgnoreCase(gameData.getString(GAME_TYPE));

                MultiMap gameTag = gameData.getMap(GAME_TAG);
                if (gameTag != null) {
                    // With a tag present, the bar shows a label and the tag name instead of the
                    // counts.
                    personalityQuizTagName = gameTag.getString(GAME_TAG_NAME, true);
                    personalityQuizTagDescription = gameTag.getString(GAME_TAG_DESCRIPTION,true);
                    personalityQuizTagImage = gameTag.getString(GAME_TAG_IMAGE,true);

                    String progress = getResources().getString(R.string.txt_claimfeedback_personality_quiz) + " " + personalityQuizTagName;

                    txtGameProgressBarText.setText(progress);
                }
                else{
                    // Without a tag, the format gets the completed count, the total and a joined
                    // label, for example 3, 8 and the challenges and completed strings.
                    String progress =
                            String.format(getString(R.string.txt_topic_kpi_progress),
                                    num_completed,
                                    num_challenges,
                                    getString(R.string.txt_topic_kpi_challenges) + " " +
                                            getString(R.string.txt_topic_btn_completed));

                    txtGameProgressBarText.setText(progress);
                }
            }
            // Only hide if there are no challenges to display
            else {
                ComponentUtil.setVisibility(rootView, R.id.ltGameProgressBar, View.GONE);
            }
        }

        View llGameRewards = rootView.findViewById(R.id.ltGameRewards);

        if(llGameRewards != null) {
            // Clipping is set only when the rewards bar exists; the five clip views are looked up
            // inside it.
            llGameRewards.setOnClickListener(this);
            (llGameRewards.findViewById(R.id.clipAchievement1)).setClipToOutline(true);
            (llGameRewards.findViewById(R.id.clipAchievement2)).setClipToOutline(true);
            (llGameRewards.findViewById(R.id.clipAchievement3)).setClipToOutline(true);
            (llGameRewards.findViewById(R.id.clipAchievement4)).setClipToOutline(true);
            (llGameRewards.findViewById(R.id.clipAchievementViewMore)).setClipToOutline(true);
        }
        // Toggle the rewards display bar
        List<MultiMap> rewards = data.getList(REWARDS);
        // No rewards hides the whole bar; the icon arrays are only built when there is something
        // to show.
        if (rewards == null || rewards.isEmpty()) {
            ComponentUtil.setVisibility(llGameRewards, View.GONE);
        }
        else {
            ComponentUtil.setVisibility(llGameRewards, View.VISIBLE);

            final ImageView[] imgRewards = {
                    (ImageView) rootView.findViewById(R.id.imgGameReward0),
                    (ImageView) rootView.findViewById(R.id.imgGameReward1),
                    (ImageView) rootView.findViewById(R.id.imgGameReward2),
                    (ImageView) rootView.findViewById(R.id.imgGameReward3)
            };

            final ImageView imgRewardsViewMore = (ImageView) rootView.findViewById(R.id.imgGameRewardsViewMore);

            final SquareImageView[] imgRewardLocked = {
                    (SquareImageView) rootView.findViewById(R.id.imgGameRewardLocked0),
                    (SquareImageView) rootView.findViewById(R.id.imgGameRewardLocked1),
                    (SquareImageView) rootView.findViewById(R.id.imgGameRewardLocked2),
                    (SquareImageView) rootView.findViewById(R.id.imgGameRewardLocked3)
            };

            // With 6 rewards this is true and n is 4; with 2 rewards it is false, n is 2 and slots
            // 2 and 3 are cleared below.
            boolean showViewMore = rewards.size() > MAX_NO_REWARDS_IN_BAR;
            int i = 0;
            final int n = Math.min(rewards.size(), MAX_NO_REWARDS_IN_BAR);

            // Show the rewards
            for (i = 0; i < n; i++) {
                // The placeholder is set at once so a slot never shows the previous reply's image
                // while the new one loads.
                imgRewards[i].setImageResource(R.drawable.placeholder_reward_loading);
                imgRewards[i].setOnClickListener(this);

                dataTmp = rewards.get(i);

                boolean isEarned = dataTmp.getBoolean(REWARD_EARNED);
                final String rewardImg = dataTmp.getString(REWARD_IMG_SMALL);
                // The anonymous listener needs a final copy, since the loop counter changes.
                final int finalI = i;

                if (!TextUtils.isEmpty(rewardImg)){
                    // Binding the image waits for a global layout pass of the slot; with no small
                    // image URL the placeholder stays.
                    ComponentUtil.continueAfterLayout(imgRewards[finalI], new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            DisplayUtil.bindUrlImage(imgRewards[finalI], rewardImg, R.drawable.placeholder_reward_loading, getLifecycleActivity());
                        }
                    });
                }

                // An earned reward hides an overlay that an earlier call made visible.
                imgRewardLocked[i].setVisibility(isEarned ? View.GONE : View.VISIBLE);

                // The reward id stored here under R.id.key_id is what onClick reads to open the
                // reward.
                ComponentUtil.setTag(imgRewards[i], R.id.key_id, dataTmp.getString(REWARD_ID));
                ComponentUtil.setVisibility(imgRewards[i], View.VISIBLE);
            }

            // Clear and hide the remaining rewards
            if (i < MAX_NO_REWARDS_IN_BAR) {
                // Unused slots lose their click listener and lock overlay, then turn INVISIBLE
                // after layout, which keeps their space in the bar.
                for (; i < MAX_NO_REWARDS_IN_BAR; i++) {
                    final int finalI = i;
                    imgRewards[i].setImageResource(R.drawable.placeholder_reward_loading);
                    imgRewards[i].setOnClickListener(null);
                    imgRewardLocked[i].setVisibility(View.GONE);

                    ComponentUtil.continueAfterLayout(imgRewards[finalI], new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ComponentUtil.setVisibility(imgRewards[finalI], View.INVISIBLE);
                        }
                    });
                }
            }

            // Enable or disable the view more button
            imgRewardsViewMore.setOnClickListener(showViewMore ? this : null);
            // INVISIBLE rather than GONE keeps the bar's layout the same whether or not the button
            // shows.
            imgRewardsViewMore.setVisibility(showViewMore ? View.VISIBLE : View.INVISIBLE);
        }

        // Populate options menu the various options of this topic. The reply can come before
        // the menu exists; onCreateOptionsMenu then fills it from the kept data.
        menuData = data;
        if (mMenu != null)
            populateOptionsMenu(data);

        // Build the 'next topic' button, in place of the one an earlier display added
        if (nextTopicFooter != null)
            getListView().removeFooterView(nextTopicFooter);
        // The next-topic button is only built when isHasSeeMore returns false, and only for an id
        // above zero.
        boolean showNext = !isHasSeeMore();
        if (showNext) {
            int nextTopicId = data.getInt(NEXT_TOPIC_ID);
            if (nextTopicId > 0) {
                RelativeLayout loadNextTopic = (RelativeLayout) getLayoutInflater().inflate(R.layout.load_next_topic, null);
                if (loadNextTopic != null) {
                    // The footer is remembered so the next display can remove it.
                    getListView().addFooterView(nextTopicFooter = loadNextTopic);
                    View btnNxtTopic = loadNextTopic.findViewById(R.id.btnNxtTopic);
                    // The id is kept as an Integer under R.string.key_id and turned into a string
                    // when clicked.
                    btnNxtTopic.setTag(R.string.key_id, nextTopicId);
                    ComponentUtil.setOnClickListener(btnNxtTopic, this);
                }
            }
        }
    }

    @Override
    public void handleAPIError(int status, String data) {
        super.handleAPIError(status, data);
        // In this class onEmptyListRetrieved is overridden to do nothing, so a 500 leaves the
        // screen as the superclass handling left it.
        if (status == 500)
            onEmptyListRetrieved();
    }

    @Override
    protected void onEmptyListRetrieved() {}

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes when the counts are usable (completed not negative, total positive), or always
        // for a personality topic, whose zero-total case updateProgressBar handles.
        if (!(num_completed < 0 || num_challenges <= 0) || isPersonalityTopic)
            updateProgressBar();
    }

    private void updateProgressBar()
    {
        // Repeats the progress drawing from the static counts, which may have been changed since
        // displayHeaderData last ran.
        View rootView = getView();
        if (rootView == null)
            return;

        ProgressBar llGameProgressBar = (ProgressBar) rootView.findViewById(R.id.lltProgressBar);
        TextView txtGameProgressBarText = (TextView) rootView.findViewById(R.id.txtGameProgressBarText);

        // A zero total shows an empty bar instead of dividing by zero.
        if(num_challenges > 0) {
            llGameProgressBar.setProgress(num_completed * 100 / num_challenges);
        } else {
            llGameProgressBar.setProgress(0);
        }
        // Equal counts mean the quiz is done, for example 5 of 5, and then only the tag name
        // shows; 0 of 0 also counts as equal.
        if (isPersonalityTopic && num_completed == num_challenges) // meaning quiz completed
            txtGameProgressBarText.setText(personalityQuizTagName);
        else
        {
            String progress =
                    String.format(getString(R.string.txt_topic_kpi_progress),
                            num_completed,
                            num_challenges,
                            getString(R.string.txt_topic_kpi_challenges) + " " +
                                    getString(R.string.txt_topic_btn_completed));

            txtGameProgressBarText.setText(progress);
        }
    }

    @Override
    public void onDestroy() {
        // Resets the shared static state so the next topic does not show this topic's progress or
        // quiz result; a next topic that has already filled it keeps its own.
        if (shownTopic == this) {
            shownTopic = null;
            num_completed = 0;
            num_challenges = 0;
            personalityQuizTagName = null;
            personalityQuizTagDescription = null;
            personalityQuizTagImage = null;
        }

        // The static reset runs before the superclass teardown.
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is kept so a reply arriving later can fill it.
        mMenu = menu;
        // Covers the case where the reply came before the menu existed.
        if (menuData != null)
            populateOptionsMenu(menuData);
    }

    private void populateOptionsMenu(MultiMap data) {
        // Only a TopicActivity host is handled; with no activity attached the menu is left
        // untouched.
        TopicActivity parentActivity = (TopicActivity) getLifecycleActivity();
        if (parentActivity != null) {
            // The menu is cleared first so repeated data loads do not stack duplicate items.
            mMenu.clear();
            parentActivity.getMenuInflater().inflate(R.menu.menu_topic_activity, mMenu);

            // Set the categories options
            if (data.containsKey(CATEGORIES)) {
                parentActivity.getMenuInflater().inflate(R.menu.menu_challenge_categories, mMenu);
                categoryList = data.getList(CATEGORIES);
                // The picker opens by itself only when the setting is on and no category is chosen
                // yet, so later refreshes after a choice do not reopen it.
                if (showCategoryAtStart && getCategoryId() == null) {
                    showCategoriesDialog();
                }
            }

            // Add reset option menu option if it is enabled
            if (parentActivity.isResetEnabled() && allowReset && parentActivity.getTopicId()!=null)
                parentActivity.getMenuInflater().inflate(R.menu.menu_reset_topic, mMenu);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgGameReward0:
            case R.id.imgGameReward1:
            case R.id.imgGameReward2:
            case R.id.imgGameReward3:
            case R.id.imgGameRewardLocked0:
            case R.id.imgGameRewardLocked1:
            case R.id.imgGameRewardLocked2:
            case R.id.imgGameRewardLocked3:
                // Reads the reward id that displayHeaderData tagged on the icon; an empty or
                // missing id opens nothing.
                String rewardId = (String) view.getTag(R.id.key_id);
                if (!TextUtils.isEmpty(rewardId)) {
                    Bundle args = AchievementProfileActivity.generateParameterBundle(rewardId);
                    gotoActivity(AchievementProfileActivity.class, args);
                }
                break;
            // The view-more button and the rewards bar both open the full reward list for this
            // game.
            case R.id.imgGameRewardsViewMore: {
                if (listParent != null) {
                    Bundle bundle = AchievementListActivity.generateParameterBundle(APIConnector.ListScope.GAME, listParent.getScopeId());
                    gotoActivity(AchievementListActivity.class, bundle);
                }
                break;
            }
            case R.id.ltGameRewards: {
                if (listParent != null) {
                    Bundle bundle = AchievementListActivity.generateParameterBundle(APIConnector.ListScope.GAME, listParent.getScopeId());
                    gotoActivity(AchievementListActivity.class, bundle);
                }
                break;
            }
            case R.id.ltGameProgressBar:
                // A personality topic opens the quiz result with the static tag values; any other
                // topic opens the current user's completions within this game.
                if(isPersonalityTopic){
                    Bundle bundle = new Bundle();
                    bundle.putString(PersonalityQuizResultActivity.TAG_NAME,personalityQuizTagName);
                    bundle.putString(PersonalityQuizResultActivity.TAG_DESCRIPTION,personalityQuizTagDescription);
                    bundle.putString(PersonalityQuizResultActivity.TAG_IMAGE,personalityQuizTagImage);

                    gotoActivity(PersonalityQuizResultActivity.class, bundle);
                }
                else {
                    if (listParent != null) {
                        Bundle bundle = CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, AppSession.curUserId(), APIConnector.ListScope.GAME, listParent.getScopeId(),
                                false, false, false);
                        gotoActivity(CompletionListActivity.class, bundle);
                    }
                }
                break;
            case R.id.btnNxtTopic:
                // The topic id from the button tag goes into the parameter bundle and again under
                // the key named by R.string.key_id.
                Bundle args = GTDetailActivity.generateParameterBundle(view.getTag(R.string.key_id).toString());
                args.putString(getString(R.string.key_id), view.getTag(R.string.key_id).toString());
                // The current screen is finished before the next topic opens, so the new topic
                // replaces this one instead of stacking on it.
                parent.finish();
                gotoActivity(TopicActivity.class, args);
                break;
            default:
                super.onClick(view);
        }
    }

    protected void showCategoriesDialog() {
        if (categoryList==null || categoryList.isEmpty())
            return;

        // Add an 'All Categories' item at the beginning of the list
        String allCategoriesTitle = getString(R.string.txt_gamelist_categories_all);
        MultiMap allCategories = new MultiMap();
        allCategories.putString(CATEGORIES_NAME, allCategoriesTitle);
        allCategories.putInt(CATEGORIES_ID, 0);
        List<MultiMap> items = new ArrayList<>();
        items.add(allCategories);
        items.addAll(categoryList);

        // Determine the selected item
        StringBuilder titleBuilder = new StringBuilder(getString(R.string.txt_gamelist_categories_selected));
        MultiMap selected = null;
        // The first category flagged as selected names the title; with none flagged the 'All
        // Categories' row does.
        for(MultiMap category:categoryList)
            if (category.getBoolean(CATEGORIES_SELECTED)) {
                selected = category;
                break;
            }
        if (selected==null)
            selected = allCategories;

        // Activate the option menu dialog
        String title = titleBuilder.append(' ').append(selected.getString(CATEGORIES_NAME)).toString();
        // A position of -1 is what onOptionMenuItemSelected uses to tell a category pick from a
        // list item action.
        OptionMenuDialogFragment dialogFragment = OptionMenuDialogFragment.newInstance(MenuUtil.getMenuBuilderForMultiMapIdList(title, items, CATEGORIES_ID, CATEGORIES_NAME), -1);
        // Setting this fragment as target lets the dialog report the choice back here.
        dialogFragment.setTargetFragment(this, 1);
        parent.showDialog(dialogFragment);
    }

    @Override
    public void onOptionMenuItemSelected(int itemId, int position) {
        // The category picker names no row (position -1), so a category is taken even when the
        // filtered list is empty.
        if (position < 0) {
            filterByCategoryId(String.valueOf(itemId));
            return;
        }
        // Bookmark, share and report act on the list item at the given position; if there is no
        // adapter or no item there, nothing is done.
        ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
        if (adapter==null)
            return;

        MultiMap itemData = adapter.getItemMap(position);
        if (itemData == null)
            return;

        final String challengeId = itemData.getString(ChallengeAdapter.ID);
        final boolean currentlySelected = itemData.getBoolean(ChallengeAdapter.BOOKMARKED);

        switch (itemId) {
            case R.id.option_challenge_bookmark:
            case R.id.option_challenge_unbookmark:
                // The new state is the opposite of the item's current one.
                boolean markAsBookmarked = !currentlySelected;
                App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_bookmark_start);
                // The API call reports its finish through the tracking handler, pairing with the
                // start event sent just before.
                new API(new EventTrackingHandler(R.string.analytics_key_event_challenge_bookmark_finish), new String[0])
                        .doBookmark(challengeId, markAsBookmarked);

                // In a bookmarks list an unbookmarked item no longer belongs and is removed;
                // elsewhere only its flag changes, without waiting for the server reply.
                if (parent!=null && parent instanceof ChallengeListActivity && ((ChallengeListActivity)parent).isBookmarks())
                    adapter.deleteItem(position);
                else
                    adapter.setChallengeBookmarked(position, markAsBookmarked);
                break;
            case R.id.option_challenge_friend:
                Bundle args = new Bundle();
                // The referral URL is opened in a web view that sends the authorization header.
                String referralUrl = itemData.getString(ChallengeAdapter.CHALLENGE_REFERRAL);
                args.putString("title", getResources().getString(R.string.option_challenge_friend));
                args.putString("url", referralUrl);
                args.putBoolean("useAuthorizationHeader", true);
                args.putBoolean("showActionBar", true);
                gotoActivity(PopupWebviewActivity.class, args);
                break;
            case R.id.option_challenge_share:
                // The share intent carries the challenge title and a challenge profile link for
                // this id.
                Intent shareIntent = ShareUtil.createShareIntent(itemData.getString(ChallengeAdapter.TITLE), URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE, challengeId);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_sharing_challenge_chooser)));
                break;
            case R.id.option_challenge_report:
                enquiryCheck(challengeId);
                break;
            default:
                // Any other items are game categories
                filterByCategoryId(String.valueOf(itemId));
                break;
        }
    }

    @Override
    public void enquiryCheck(String challengeId) {

        // The app's report option is matched against these two values; if it matches neither, no
        // report is started.
        final int reportViaInbox = getResources().getInteger(R.integer.report_via_inbox);
        final int reportViaEmail = getResources().getInteger(R.integer.report_via_email);

        if(reportViaInbox == App.getReportOption())
        {
            Bundle args = new Bundle();
            args.putString("title", "New Enquiry");
            // The web form's URL carries the enquiry type, the app bundle id and the challenge id
            // as query parameters.
            HashMap<String,Object> paramMap = new HashMap<>();
            paramMap.put(getString(R.string.web_url_param_enquiry_type), getString(R.string.web_report_challenge_enquiry_type));
            paramMap.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
            paramMap.put(getString(R.string.web_url_param_object_id), challengeId);
            String webUrl = URLUtil.buildUrl(getString(R.string.web_url_scheme),getString(R.string.web_url_domain), getString(R.string.web_url_action_new_enquiry), paramMap);
            args.putBoolean("showActionBar",true);
            args.putBoolean("useAuthorizationHeader", true);
            args.putString("url",webUrl);
            LogUtil.log("Report URL", webUrl);
            gotoActivity(PopupWebviewActivity.class, args);
        }
        else if(reportViaEmail == App.getReportOption())
        {
            // SENDTO with the mail URI limits the chooser to mail apps.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse(getString(R.string.report_send_mail_uri)));
            // The configured contact address is used when set, otherwise the default address from
            // resources.
            if(App.getContactEmail()!=null)
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{App.getContactEmail()});
            else
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.report_default_email)});

            // The subject is formatted with the challenge id.
            i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.report_challenge_subject),challengeId));
            try {
                startActivity(Intent.createChooser(i, getString(R.string.report_send_mail)));
            } catch (ActivityNotFoundException ex) {
                App.toastMsg(getString(R.string.report_no_email_apps));
            }
        }
    }

    protected void filterByCategoryId(String id) {
        // The id is set before refresh so the reload uses the new category.
        setCategoryId(id);
        refresh();
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {

        // Increase listview recycler buffer
        lvBuffer = 2;

        // The adapter gets the superclass projection, not the header projection this class returns
        // from getDataProjectionArray.
        final ChallengeAdapter adapter = new ChallengeHeaderListAdapter(parent, R.layout.challenge_list_item, data, super.getDataProjectionArray(), this);
        // Subscribe to updates
        adapter.subscribeToEvents();
        return adapter;
    }

    @Override
    public int getHeaderLayoutId() {
        return R.layout.topic_progress_header_list;
    }

    @Override
    public int getHeaderLayoutElementId() {
        return R.id.ltGameListChallengeHeader;
    }

    @Override
    public MultiMap getHeaderListInitialData() {
        // Without arguments there is no initial data, and null is returned.
        Bundle bundle = getArguments();
        if (bundle == null)
            return null;
        // Converts back the map that newInstance stored as a serializable.
        return MultiMap.getMultiMapFromSerializable(bundle.getSerializable(INITIAL_DATA));
    }
}
