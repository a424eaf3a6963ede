/*
 * Drives a RecyclerView that shows a project's home screen: a home page with the user, team photo
 * and a row of generated buttons, a cover card for the project or category, one card per topic,
 * and an optional showcase card at the end. The constructor reads the key name for every MultiMap
 * lookup from the fields array in a fixed order and fixes the item count. getItemViewType maps
 * each position to one of four slot kinds, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the holder to the load method for that kind. Every clickable view is
 * wired to the single listener passed in, and tags on each view tell that listener which item or
 * action was tapped.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.provider.TypefaceProvider;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.ChallengeListActivity;
import com.zalvavik.whitelabel.ui.TopicListFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.ParseUtil;
import com.zalvavik.whitelabel.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Neither the home nor the cover flag is reassigned anywhere in the class, so both slots are
     * present in every list; includeShowcase is recomputed from the project data in the
     * constructor.
     */
    private boolean includeHomePage = true;
    private boolean includeCoverPage = true;
    private boolean includeShowcase = false;

    /**
     * Key names for MultiMap lookups, filled from the constructor's fields array. Because they are
     * static, all instances of the adapter share them and see the values from the most recent
     * construction.
     */
    private static String BUNDLE_DATA;
    private static String BUNDLE_TITLE;
    private static String BUNDLE_DESCRIPTION;
    private static String BUNDLE_CONTACT_EMAIL;
    private static String BUNDLE_ID;
    private static String BUNDLE_IMAGE;
    private static String BUNDLE_BACKGROUND;
    private static String BUNDLE_PRIVATE;
    private static String BUNDLE_TEAM_ENABLED;
    private static String BUNDLE_SEARCH_ENABLED;
    private static String BUNDLE_CHALLENGE_SEARCH_ENABLED;
    private static String BUNDLE_GUEST_LOGIN_ENABLED;
    private static String BUNDLE_SHARE_LINK;
    private static String PROJECT_REFERRAL;
    private static String CATEGORIES;
    private static String CATEGORIES_NAME;
    private static String CATEGORIES_ID;
    private static String CATEGORIES_SELECTED;
    private static String CATEGORY;
    private static String CATEGORY_NAME;
    private static String CATEGORY_DESCRIPTION;
    private static String CATEGORY_ID;
    private static String CATEGORY_IMAGE;
    private static String TEAM;
    private static String TEAM_ID;
    private static String TEAM_IMAGE;
    private static String TEAM_NAME;
    private static String TEAM_DESC;
    private static String LIST_BUTTON;
    private static String BUTTON_ID;
    private static String BUTTON_TEXT;
    private static String BUTTON_DEFAULT;
    private static String BUTTON_TYPE;
    private static String BUTTON_REF;
    private static String LIST_SHOWCASE;
    private static String SHOWCASE_IMAGE;
    private static String SHOWCASE_TITLE;
    private static String SHOWCASE_DESC;
    private static String SHOWCASE_ID;
    private static String LIST_DATA;
    private static String ID;
    private static String TITLE;
    private static String DESCRIPTION;
    private static String EXPIRED_AT;
    private static String CREATED_AT;
    private static String ALLOW_RESET;
    private static String BANNER;
    private static String ICON;
    private static String PRIVATE;
    private static String UNLOCKABLE;
    private static String EXPIRED;
    private static String CHALLENGE_NO;
    private static String CLAIM_NO;
    private static String PLAYER_NO;
    private static String JOINED;
    private static String CHALLENGE_COMPLETED;

    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * May be null; then onBindViewHolder binds nothing and the count covers only the home and
     * cover slots.
     */
    private MultiMap project;

    /**
     * Pixel widths from the caller. Every card is sized to featureWidth, and the home page uses
     * the gap between the two widths to set its margins.
     */
    private int screenWidth;
    private int featureWidth;

    /**
     * Fixed at construction and returned by getItemCount; nothing in the class recomputes it.
     */
    private int totalCount;
    /**
     * Null when the project map has no topic list; both the count and loadTopicList treat that as
     * zero topics.
     */
    private List<MultiMap> topic;
    /**
     * Both lists are reassigned from the project on each bind of the home page or showcase card,
     * not kept from construction.
     */
    private List<MultiMap> buttonData;
    private List<MultiMap> showcaseData;

    /**
     * Read before any holder exists, because the HomePage constructor uses it to hide the inbox
     * icon.
     */
    private boolean inboxEnabled;

    /**
     * When true, the cover card reads the category image, name and description keys instead of the
     * project's own.
     */
    private boolean categoryFilter = false;

    //Challenge Entry Code
    private boolean challengeSearchEnabled = false;
    /**
     * Stays null unless the caller passes an array; when set, each bind of the home page applies
     * it through setCustomHomeButtons.
     */
    private CustomHomeButtons[] customHomeButtonsIds;

    /**
     * Set through setCustomSwipe and read only at home page bind time, so a change shows after the
     * home page is bound again.
     */
    private boolean customSwipe = false;
    /**
     * Points view of the most recently bound home page, handed out by getHomeUserPoints; null
     * until the first home bind.
     */
    private TextView homeUserPoints;

    /**
     * fields must hold the key names in exactly the order the assignments below consume them,
     * since each getNext call takes the next entry. Adding a key therefore means inserting its
     * name at the matching place in the caller's array.
     */
    public TopicRecyclerAdapter(Context context, MultiMap project, String[] fields, View.OnClickListener onClickListener, int screenWidth, int featureWidth, boolean categoryFilter, CustomHomeButtons[] customHomeButtonIds) {
        this.context = context;
        this.onClickListener = onClickListener;
        this.project = project;

        this.screenWidth = screenWidth;
        this.featureWidth = featureWidth;
        this.categoryFilter = categoryFilter;

        ProjectionList names = new ProjectionList(fields, 0);
        BUNDLE_DATA = names.getNext();
        BUNDLE_TITLE = names.getNext();
        BUNDLE_DESCRIPTION = names.getNext();
        BUNDLE_CONTACT_EMAIL = names.getNext();
        BUNDLE_ID = names.getNext();
        BUNDLE_IMAGE = names.getNext();
        BUNDLE_BACKGROUND = names.getNext();
        BUNDLE_PRIVATE = names.getNext();
        BUNDLE_TEAM_ENABLED = names.getNext();
        BUNDLE_SEARCH_ENABLED = names.getNext();
        BUNDLE_CHALLENGE_SEARCH_ENABLED = names.getNext();
        BUNDLE_GUEST_LOGIN_ENABLED = names.getNext();
        BUNDLE_SHARE_LINK = names.getNext();
        PROJECT_REFERRAL = names.getNext();
        CATEGORIES = names.getNext();
        CATEGORIES_NAME = names.getNext();
        CATEGORIES_ID = names.getNext();
        CATEGORIES_SELECTED = names.getNext();
        CATEGORY = names.getNext();
        CATEGORY_NAME = names.getNext();
        CATEGORY_DESCRIPTION = names.getNext();
        CATEGORY_ID = names.getNext();
        CATEGORY_IMAGE = names.getNext();
        TEAM = names.getNext();
        TEAM_ID = names.getNext();
        TEAM_IMAGE = names.getNext();
        TEAM_NAME = names.getNext();
        TEAM_DESC = names.getNext();
        LIST_BUTTON = names.getNext();
        BUTTON_ID = names.getNext();
        BUTTON_TEXT = names.getNext();
        BUTTON_DEFAULT = names.getNext();
        BUTTON_TYPE = names.getNext();
        BUTTON_REF = names.getNext();
        LIST_SHOWCASE = names.getNext();
        SHOWCASE_IMAGE = names.getNext();
        SHOWCASE_TITLE = names.getNext();
        SHOWCASE_DESC = names.getNext();
        SHOWCASE_ID = names.getNext();
        LIST_DATA = names.getNext();
        ID = names.getNext();
        TITLE = names.getNext();
        DESCRIPTION = names.getNext();
        EXPIRED_AT = names.getNext();
        CREATED_AT = names.getNext();
        ALLOW_RESET = names.getNext();
        BANNER = names.getNext();
        ICON = names.getNext();
        PRIVATE = names.getNext();
        UNLOCKABLE = names.getNext();
        EXPIRED = names.getNext();
        CHALLENGE_NO = names.getNext();
        CLAIM_NO = names.getNext();
        PLAYER_NO = names.getNext();
        JOINED = names.getNext();
        CHALLENGE_COMPLETED = names.getNext();

        // The showcase slot exists only when the project carries a showcase list with an entry,
        // since only its first entry is shown. A null project gives no showcase and no topics.
        includeShowcase = (project != null && project.getList(LIST_SHOWCASE) != null && !project.getList(LIST_SHOWCASE).isEmpty());
        // A null project gives an empty list. A project without the topic list gives null, which
        // the count below treats as zero.
        topic = project != null ? project.getList(LIST_DATA) : new ArrayList<MultiMap>();

        // Example: 3 topics and a showcase give 3 + 1 + 1 + 1 = 6, laid out as home at 0, cover at
        // 1, topics at 2 to 4 and the showcase at 5.
        totalCount = (topic != null ? topic.size() : 0) + (includeHomePage ? 1 : 0) + (includeCoverPage ? 1 : 0) + (includeShowcase ? 1 : 0);
        inboxEnabled = this.context.getResources().getBoolean(R.bool.setting_inbox_enabled);

        // A null array leaves the field null, so home page binds skip the custom button step.
        if(customHomeButtonIds!=null)
            this.customHomeButtonsIds = customHomeButtonIds;
    }

    /**
     * Returns 0 for home, 1 for cover, 3 for showcase and 2 for topics; onCreateViewHolder uses
     * the same codes. With both leading slots on, the cover is position 1, and the showcase can
     * only be the last position. With a count of 6 and a showcase, position 5 gives 3 and position
     * 3 gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (includeHomePage && (position == 0))
            return 0;
        else if (includeCoverPage && (position == (includeHomePage ? 1 : 0)))
            return 1;
        else if (includeShowcase && (position == (totalCount - 1)))
            return 3;
        else
            return 2;
    }

    /**
     * Each of the four codes from getItemViewType inflates its own layout with attachToRoot false,
     * leaving RecyclerView to attach the view. The holder constructors then size the view to
     * featureWidth.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                View viewHome = inflater.inflate(R.layout.project_home, parent, false);
                holder = new HomePage(viewHome);
                break;
            case 1:
                View viewTopicList = inflater.inflate(R.layout.project_details_card, parent, false);
                holder = new CoverPage(viewTopicList);
                break;
            case 2:
                View viewTopic = inflater.inflate(R.layout.topic_card_list_item, parent, false);
                holder = new TopicCards(viewTopic);
                break;
            case 3:
                View viewShowcase = inflater.inflate(R.layout.project_showcase_card, parent, false);
                holder = new ShowcaseCard(viewShowcase);
                break;
        }

        return holder;
    }

    /**
     * The home and cover checks also require positions 0 and 1, which match the view types while
     * both leading slots are on. Any holder that is not home, cover or showcase is cast to
     * TopicCards.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (project == null)
            return;

        if (holder instanceof HomePage && (position == 0)) {
            HomePage homePage = (HomePage) holder;
            loadHomePage(homePage);
            if (customHomeButtonsIds != null) {
                homePage.setCustomHomeButtons(customHomeButtonsIds);
            }
        } else if (holder instanceof CoverPage && (position == (1))) {
            loadCoverPage((CoverPage) holder);
        } else if (holder instanceof ShowcaseCard) {
            loadShowcase((ShowcaseCard) holder);
        } else {
            loadTopicList((TopicCards) holder, position);
        }
    }

    /**
     * Runs on every bind of the home page and rebuilds it in full: click wiring, team photo, user
     * name and avatar, the button row, the search bar and the swipe hint. It also resets
     * buttonData and homeUserPoints, which the rest of the class reads later.
     */
    private void loadHomePage(HomePage holder) {
        if (holder.imgInbox != null) {
            ComponentUtil.setOnClickListener(holder.imgInbox, onClickListener);
            ComponentUtil.setOnClickListener(holder.imgNotification, onClickListener);
        }

        if (holder.swipe != null) {
            ComponentUtil.setOnClickListener(holder.swipe, onClickListener);
        }

        // Team buttons depend on the project's bundle map carrying the team flag; a missing
        // project or bundle counts as off.
        boolean isTeamEnabled = project != null && project.getMap(BUNDLE_DATA) != null && project.getMap(BUNDLE_DATA).getBoolean(BUNDLE_TEAM_ENABLED);
        MultiMap teamInfo = project != null ? project.getMap(TEAM) : null;
        // With no team map the id is 0. Any id of 0 or less hides both the wrapper and the photo
        // below.
        int teamId = teamInfo != null ? teamInfo.getInt(TEAM_ID) : 0;
        String teamImage = teamInfo != null ? teamInfo.getString(TEAM_IMAGE) : null;

        if (teamId <= 0)
            holder.imgHomeTeamPhotoWrapper.setVisibility(View.GONE);

        ComponentUtil.setOnClickListener(holder.imgHomeTeamPhoto, onClickListener);
        ComponentUtil.setVisibility(holder.imgHomeTeamPhoto, teamId > 0 ? View.VISIBLE : View.GONE);

        if (holder.imgHomeTeamPhoto != null) {
            holder.imgHomeTeamPhoto.setClipToOutline(true);

            // The team id rides on the photo's key_id tag so the shared listener can tell which
            // team was tapped.
            holder.imgHomeTeamPhoto.setTag(R.id.key_id, teamId);

            // Only a non-empty URL starts a load; otherwise the photo keeps whatever drawable it
            // already shows.
            if (!TextUtils.isEmpty(teamImage)) {
                DisplayUtil.bindUrlImage(holder.imgHomeTeamPhoto, teamImage, R.drawable.placeholder_user_avatar, this.context);
            }
        }

        ComponentUtil.setOnClickListener(holder.ltTopicListView, onClickListener);
        ComponentUtil.setOnClickListener(holder.imgAvatar, onClickListener);
        ComponentUtil.setOnClickListener(holder.ltHomeUserDetails, onClickListener);
        ComponentUtil.setText((TextView) holder.txtHomeUserName, AppSession.curUserName(true));

        // When the project has no button list, defaults come from the team flag and the
        // TopicListFragment switches. An empty list, unlike a missing one, gives no buttons at
        // all.
        buttonData = this.project.getList(LIST_BUTTON);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int width = (int) this.context.getResources().getDimension(R.dimen.home_btn_width);
        int height = (int) this.context.getResources().getDimension(R.dimen.home_btn_height);
        int marginTop = (int) this.context.getResources().getDimension(R.dimen.home_btn_spacing);

        // A recycled or rebound home page already holds the buttons from its last bind. Clearing
        // them first stops the row from growing on each bind.
        holder.ltHomeButtons.removeAllViews();

        if(buttonData == null) {
            buttonData = setDefaultButtons(isTeamEnabled);
        }

        // Each button's tag is its index in buttonData, so the listener can map a tap back to its
        // entry. Entries flagged as default get a localized label from getDefaultButtonString, and
        // the rest show their text as given.
        for (int i = 0; i < buttonData.size(); i++) {
            View rowView = inflater.inflate(R.layout.sublayout_home_button_item, null);
            Button btn = rowView.findViewById(R.id.btnHomeButtons);
            btn.setTag(i);
            if(buttonData.get(i).getBoolean(BUTTON_DEFAULT))
                btn.setText(getDefaultButtonString(buttonData.get(i).getString(BUTTON_TEXT), buttonData.get(i).getString(BUTTON_TYPE)));
            else
                btn.setText(buttonData.get(i).getString(BUTTON_TEXT));
            // Each button gets the fixed size from the dimension resources and a top margin of
            // home_btn_spacing, which stacks the buttons with even gaps.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMargins(0,marginTop,0,0);
            holder.ltHomeButtons.addView(btn, params);
            ComponentUtil.setOnClickListener(btn,onClickListener);
        }

        if (holder.imgAvatar != null) {
            DisplayUtil.bindUrlImage(holder.imgAvatar, AppSession.curUserPhoto(), 0, this.context);
        }

        // Search bar opens the challenge list with the entered text on Enter
        if (isChallengeSearchEnabled()){
            holder.ltChallengeSearch.setVisibility(View.VISIBLE);
            EditText searchBar = holder.ltChallengeSearch.findViewById(R.id.txtChallengeSearch);
            searchBar.setTypeface(TypefaceProvider.getTypeface(this.context, this.context.getString(R.string.font_default)));

            // Only a key-down Enter is handled. Returning true consumes it so the field does not
            // also act on it, while every other key returns false and reaches the field as usual.
            searchBar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                        Intent intent = new Intent(context, ChallengeListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("searchKey", searchBar.getText().toString());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Both views are looked up inside the user details block, not the whole item, so the ids
        // must live in that block of the layout.
        TextView txtUserName = holder.ltHomeUserDetails.findViewById(R.id.txtHomeUserName);
        // Stored on the adapter so getHomeUserPoints can hand this view to callers, for example to
        // update the points after the bind.
        homeUserPoints = holder.ltHomeUserDetails.findViewById(R.id.txtHomePoints);

        // The custom swipe hint replaces the standard one and switches the name and points to the
        // custom text color. Otherwise the standard hint shows and the text colors are left as
        // they are.
        if (customSwipe) {
            txtUserName.setTextColor(this.context.getResources().getColor(R.color.custom_home_page_text));
            homeUserPoints.setTextColor(this.context.getResources().getColor(R.color.custom_home_page_text));
            holder.customSwipe.setVisibility(View.VISIBLE);
            holder.swipe.setVisibility(View.GONE);
        } else {
            holder.customSwipe.setVisibility(View.GONE);
            holder.swipe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a default button entry whose text and type are the same word and whose default flag
     * is set. For example, "teams" gives text "teams" and type "teams", so getDefaultButtonString
     * later swaps in the localized title.
     */
    private MultiMap setButtonMap(String defaultText){
        MultiMap buttonMap = new MultiMap();
        buttonMap.putString(BUTTON_TEXT, defaultText);
        buttonMap.putString(BUTTON_TYPE, defaultText);
        buttonMap.putBoolean(BUTTON_DEFAULT, true);
        return buttonMap;
    }

    /**
     * Recomputed on every call and cached in challengeSearchEnabled. Either the challenge search
     * flag or the general search flag in the bundle map turns the search bar on.
     */
    protected boolean isChallengeSearchEnabled() {
        challengeSearchEnabled = project != null && project.getMap(BUNDLE_DATA) != null &&
                (project.getMap(BUNDLE_DATA).getBoolean(BUNDLE_CHALLENGE_SEARCH_ENABLED)
                        || project.getMap(BUNDLE_DATA).getBoolean(BUNDLE_SEARCH_ENABLED));
        return challengeSearchEnabled;
    }

    /**
     * Buttons come in a fixed order: teams, players, activity, photos, leaderboard, rewards,
     * bookmarks, each gated by its own switch. Example: with teams enabled and only SHOW_BTN_SCORE
     * among the switches true, the list is teams then leaderboard, tagged 0 and 1 in loadHomePage.
     */
    private List<MultiMap> setDefaultButtons(boolean isTeamEnabled){
        List<MultiMap> defaultButtons= new ArrayList<>();
        if (isTeamEnabled)
            defaultButtons.add(setButtonMap("teams"));

        if (TopicListFragment.SHOW_BTN_PLAYERS)
            defaultButtons.add(setButtonMap("players"));

        if (TopicListFragment.SHOW_BTN_ACTIVITY)
            defaultButtons.add(setButtonMap("activity"));

        if (TopicListFragment.SHOW_BTN_PHOTOS)
            defaultButtons.add(setButtonMap("photos"));

        if (TopicListFragment.SHOW_BTN_SCORE)
            defaultButtons.add(setButtonMap("leaderboard"));

        if (TopicListFragment.SHOW_BTN_REWARDS)
            defaultButtons.add(setButtonMap("rewards"));

        if (TopicListFragment.SHOW_BTN_BOOKMARKS)
            defaultButtons.add(setButtonMap("bookmarks"));

        return defaultButtons;
    }

    /**
     * The text is replaced only when the type is one of the seven known words and the lowercased
     * text equals the type. Example: text "Players" with type "players" gives the title_users
     * string, while text "Our Players" with type "players" stays as it is. Any other type returns
     * the text unchanged.
     */
    private String getDefaultButtonString(String buttonTxt, String type){
        String newButtonTxt =buttonTxt;
        if(type.equals("activity") || type.equals("photos") || type.equals("leaderboard") || type.equals("rewards") || type.equals("players") || type.equals("teams")|| type.equals("bookmarks")) {
            if (type.equals(buttonTxt.toLowerCase())) {
                switch(type){
                    case "players": {
                        newButtonTxt =  context.getString(R.string.title_users);
                        break;
                    }
                    case "photos": {
                        newButtonTxt =  context.getString(R.string.option_photos);
                        break;
                    }
                    case "activity": {
                        newButtonTxt =  context.getString(R.string.title_completions_short);
                        break;
                    }
                    case "leaderboard": {
                        newButtonTxt =  context.getString(R.string.title_leaderboard);
                        break;
                    }
                    case "rewards": {
                        newButtonTxt =  context.getString(R.string.title_rewards_store);
                        break;
                    }
                    case "teams": {
                        newButtonTxt =  context.getString(R.string.title_teams);
                        break;
                    }
                    case "bookmarks": {
                        newButtonTxt =  context.getString(R.string.title_bookmarks);
                        break;
                    }
                }
            }
        }
        return newButtonTxt;
    }

    /**
     * Logs the message in pieces of at most 2000 characters each. Example: length 4500 runs i from
     * 0 to 2 and logs 0–2000, 2000–4000 and 4000–4500. An exact multiple such as 4000 adds a final
     * empty piece, and an empty message logs one empty piece.
     */
    public static void d(String tag, String message) {
        for (int i = 0; i <= message.length() / 2000; i++) {
            int start = i * 2000;
            int end = (i + 1) * 2000;
            end = end > message.length() ? message.length() : end;
            Log.d(tag, message.substring(start, end));
        }
    }

    /**
     * With no bundle map the card shows fixed placeholder texts and nothing else is bound.
     */
    private void loadCoverPage(CoverPage holder) {
        MultiMap bundle = project.getMap(BUNDLE_DATA);
        if (bundle == null) {
            ComponentUtil.setText(holder.txtTitle, "No Topics Found");
            ComponentUtil.setText(holder.txtDescription, "No Topics Description");
            return;
        }

        if (holder.imgIcon != null) {
            // The default icon is set before any load so a recycled card never shows the previous
            // image while the new one loads or when no URL exists.
            holder.imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.default_game_icon));

            // categoryFilter switches the image, name and description to the category keys, all
            // read from the same bundle map.
            String bannerUrl = bundle.getString(categoryFilter ? CATEGORY_IMAGE : BUNDLE_IMAGE);
            if (!TextUtils.isEmpty(bannerUrl)) {
                DisplayUtil.bindUrlImage(holder.imgIcon, bannerUrl, R.drawable.default_game_icon, this.context);
            }
        }

        ComponentUtil.setText(holder.txtTitle, bundle, categoryFilter ? CATEGORY_NAME : BUNDLE_TITLE);
        ComponentUtil.setText(holder.txtDescription, bundle, categoryFilter ? CATEGORY_DESCRIPTION : BUNDLE_DESCRIPTION);

        // The share button carries the link as its tag for the listener. When the link is missing,
        // the button is hidden.
        if (bundle.getString(BUNDLE_SHARE_LINK) != null) {
            holder.btnShare.setClipToOutline(true);
            holder.btnShare.setTag(bundle.getString(BUNDLE_SHARE_LINK));
            holder.btnShare.setOnClickListener(onClickListener);
        } else {
            holder.btnShare.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first showcase entry is shown. includeShowcase guarantees the list had an entry
     * when the adapter was built, so this slot exists only in that case.
     */
    private void loadShowcase(ShowcaseCard holder) {
        showcaseData = project.getList(LIST_SHOWCASE);
        if (showcaseData == null) {
            ComponentUtil.setText(holder.txtTitle, "No Project Found");
            ComponentUtil.setText(holder.txtDescription, "No Project Description");
            return;
        }

        MultiMap bundle = showcaseData.get(0);
        if (holder.imgIcon != null) {
            holder.imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.default_game_icon));

            String showcaseUrl = bundle.getString(SHOWCASE_IMAGE);
            if (!TextUtils.isEmpty(showcaseUrl)) {
                DisplayUtil.bindUrlImage(holder.imgIcon, showcaseUrl, R.drawable.default_game_icon, this.context);
            }
        }

        ComponentUtil.setText(holder.txtTitle, bundle, SHOWCASE_TITLE);
        ComponentUtil.setText(holder.txtDescription, bundle, SHOWCASE_DESC);

        String[] showcaseStrings = App.getContext().getResources().getStringArray(R.array.txt_gamelist_showcase_titles);
        // Math.random lies in [0, 1), so the index runs from 0 to length − 1. With 4 titles, 0.8
        // gives index 3. A new title is picked on every bind, so the heading can change when the
        // card is rebound.
        int index = (int) (Math.random() * (showcaseStrings.length));
        ComponentUtil.setText(holder.txtShowcase, showcaseStrings[index]);
        // The try-now button carries the showcase id as its tag for the shared listener.
        holder.btnTryNow.setTag(bundle.getString(SHOWCASE_ID));
        holder.btnTryNow.setOnClickListener(onClickListener);
    }

    /**
     * Binds one topic card: title, linked description, banner, progress bar and the call-to-action
     * button, whose label and enabled state follow the topic's joined, private, unlockable and
     * expired flags.
     */
    private void loadTopicList(TopicCards holder, int position) {
        if (topic == null)
            return;
        // Converts the adapter position into a topic index by skipping the leading slots. With
        // home and cover on, position 4 gives topic index 2.
        int itemPosition = position - ((includeHomePage ? 1 : 0) + (includeCoverPage ? 1 : 0));
        if(itemPosition<0){
            return;
        }
        MultiMap bundle = topic.get(itemPosition);
        // One tag object holds the adapter position, the numeric topic id and the private flag as
        // 1 or 0. It is shared by the title, description, banner and CTA button, so each of those
        // taps tells the listener the same thing.
        SparseIntArray tag = new SparseIntArray();
        tag.put(R.id.key_position, position);
        tag.put(R.id.key_id, ParseUtil.parseIntUnsigned(bundle.getString(ID)));
        tag.put(R.id.key_private, bundle.getBoolean(PRIVATE) ? 1 : 0);

        ComponentUtil.setText(holder.txtTitle, bundle, TITLE);
        ComponentUtil.setTag(holder.txtTitle, tag);
        ComponentUtil.setOnClickListener(holder.txtTitle, onClickListener);

        // An empty description hides the view, so a recycled card does not keep the previous
        // topic's text.
        if (holder.txtDescription != null) {
            String description = bundle.getString(DESCRIPTION);
            if (!TextUtils.isEmpty(description)) {
                TextUtil.setLinkableText(holder.txtDescription, description);
                ComponentUtil.setTag(holder.txtDescription, tag);
                holder.txtDescription.setOnClickListener(onClickListener);
                holder.txtDescription.setVisibility(View.VISIBLE);
            } else {
                holder.txtDescription.setVisibility(View.GONE);
            }
        }

        if (holder.imgBanner != null) {
            holder.imgBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_game_banner));

            String bannerUrl = bundle.getString(BANNER);
            if (!TextUtils.isEmpty(bannerUrl)) {
                DisplayUtil.bindUrlImage(holder.imgBanner, bannerUrl, R.drawable.placeholder_banner_image_loading, this.context);
                // The banner is only clickable when a URL exists. Otherwise it keeps the
                // placeholder, and a recycled card drops the listener of the topic bound before.
                ComponentUtil.setTag(holder.imgBanner, tag);
                holder.imgBanner.setOnClickListener(onClickListener);
            } else {
                holder.imgBanner.setOnClickListener(null);
            }
        }

        // Progress is an integer percentage. For example, 7 of 20 gives 7 * 100 / 20 = 35. The bar
        // shows only when the total is above zero, which also keeps the division from running on
        // zero.
        int totalChallenges = bundle.getInt(CHALLENGE_NO);
        int totalComplete = bundle.getInt(CHALLENGE_COMPLETED);
        if (holder.ltProgressBarWrap != null && holder.lltProgressBar != null && holder.txtProgress != null) {
            if (totalChallenges > 0) {
                holder.ltProgressBarWrap.setVisibility(View.VISIBLE);
                holder.lltProgressBar.setProgress((totalComplete * 100 / totalChallenges));
                // The format receives the completed count, the total and a label joined from the
                // challenges and completed strings.
                holder.txtProgress.setText(String.format(context.getString(R.string.txt_topic_kpi_progress),
                        totalComplete,
                        totalChallenges,context.getString(R.string.txt_topic_kpi_challenges) + " " + context.getString(R.string.txt_topic_btn_completed)));
            } else {
                holder.ltProgressBarWrap.setVisibility(View.GONE);
            }
        }

        // Button Action
        if (holder.btnCta != null) {
            boolean isJoined = bundle.getBoolean(JOINED);
            boolean isUnlockable = bundle.getBoolean(UNLOCKABLE);
            boolean isPrivate = bundle.getBoolean(PRIVATE);
            boolean isExpired = bundle.getBoolean(EXPIRED);

            // An unlockable topic is treated as private, so it is locked the same way until
            // joined.
            isPrivate = (isUnlockable || isPrivate);

            // A topic can be started when it has not expired and is either joined or public.
            // Example: a private topic that is not joined is locked, gets the inactive background
            // and no listener.
            boolean enabled = (!isExpired && (isJoined || !isPrivate));

            int label = R.string.txt_topic_btn_start;
            int contentDescription = R.string.contentdesc_topic_startnow;

            holder.btnCta.setBackgroundResource(R.drawable.btn_cta_background);

            // The label follows a priority: expired first, then joined (completed once every
            // challenge is done, otherwise continue), then locked. A topic matching none of these
            // keeps the start label.
            if (isExpired) {
                label = R.string.txt_topic_btn_expired;
                contentDescription = R.string.contentdesc_topic_expired;
            } else if (isJoined) {
                if (totalChallenges > 0 && totalComplete >= totalChallenges) {
                    label = R.string.txt_topic_btn_completed;
                    contentDescription = R.string.contentdesc_topic_completed;
                } else {
                    label = R.string.txt_topic_btn_continue;
                    contentDescription = R.string.contentdesc_topic_continue;

                }
            } else if (isPrivate) {
                label = R.string.txt_topic_btn_locked;
                contentDescription = R.string.contentdesc_topic_locked;
            }

            holder.btnCta.setText(label);
            holder.btnCta.setContentDescription(context.getString(contentDescription));
            holder.btnCta.setBackgroundResource(enabled ? R.drawable.btn_cta_background : R.drawable.btn_inactive);
            // These tags use string resource ids as keys and carry the title text, numeric id and
            // reset flag. They are set whether or not the button is enabled.
            holder.btnCta.setTag(R.string.tag_topic_title, holder.txtTitle.getText());
            holder.btnCta.setTag(R.string.key_id, ParseUtil.parseIntUnsigned(bundle.getString(ID)));
            holder.btnCta.setTag(R.string.option_reset_topic, bundle.getBoolean(ALLOW_RESET));

            // Only an enabled button gets the shared tag and the joined flag, and a disabled one
            // has its listener cleared. That way a recycled card does not keep the click action of
            // the topic bound before.
            if (enabled) {
                ComponentUtil.setTag(holder.btnCta, tag);
                holder.btnCta.setTag(R.id.key_authorized, isJoined ? 1 : 0);
            }
            holder.btnCta.setOnClickListener(enabled ? onClickListener : null);
        }
    }

    @Override
    public int getItemCount() {
        return totalCount;
    }

    /**
     * Pairs a view id in the home layout with a View visibility constant.
     * HomePage.setCustomHomeButtons applies each pair on every bind of the home page.
     */
    public static class CustomHomeButtons {
        private int viewId;
        private int visibility;

        public CustomHomeButtons(int viewId, int visibility) {
            this.viewId = viewId;
            this.visibility = visibility;
        }

        public int getViewId() {
            return viewId;
        }

        public int getVisibility() {
            return visibility;
        }
    }

    public class HomePage extends RecyclerView.ViewHolder {
        View btnTeams;
        View btnPlayers;
        View btnActivity;
        View btnPhotos;
        View btnScore;
        View btnRewards;
        View btnBookmarks;
        ImageView imgAvatar;
        View ltTopicListView;
        View ltHomeUserDetails;
        View txtHomeUserName;
        View imgHomeTeamPhotoWrapper;
        ImageView imgHomeTeamPhoto;
        LinearLayout ltHomeButtons;
        View swipe;
        View customSwipe;
        View ltChallengeSearch;
        View imgInbox;
        View imgNotification;
        CustomHomeButtons[] customHomeButtonDetail;
        List<View> customHomeButtons;

        public HomePage(View itemView) {
            super(itemView);
            // The item is featureWidth wide, shifted left by half the gap and padded right by the
            // same. Example: screen 1080 and feature 900 give a start margin of −90 and an end
            // margin of 90.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(-(screenWidth - featureWidth) / 2);
            lp.setMarginEnd((screenWidth - featureWidth) / 2);
            itemView.setLayoutParams(lp);
            itemView.setMinimumWidth(featureWidth);

            btnTeams = itemView.findViewById(R.id.btnHomeTeams);
            btnPlayers = itemView.findViewById(R.id.btnHomePlayers);
            btnActivity = itemView.findViewById(R.id.btnHomeActivity);
            btnPhotos = itemView.findViewById(R.id.btnHomePhotos);
            btnScore = itemView.findViewById(R.id.btnHomeLeaderboard);
            btnRewards = itemView.findViewById(R.id.btnHomeRewards);
            btnBookmarks = itemView.findViewById(R.id.btnHomeBookmarks);
            imgAvatar = itemView.findViewById(R.id.imgHomeUserPhoto);
            ltTopicListView = itemView.findViewById(R.id.ltTopicListView);
            ltHomeUserDetails = itemView.findViewById(R.id.ltHomeUserDetails);
            txtHomeUserName = itemView.findViewById(R.id.txtHomeUserName);
            imgHomeTeamPhotoWrapper = itemView.findViewById(R.id.imgHomeTeamPhotoWrapper);
            imgHomeTeamPhoto = itemView.findViewById(R.id.imgHomeTeamPhoto);
            ltHomeButtons = itemView.findViewById(R.id.lltHomeButtons);
            swipe = itemView.findViewById(R.id.swipe);
            customSwipe = itemView.findViewById(R.id.swipe_custom);
            ltChallengeSearch = itemView.findViewById(R.id.ltChallengeSearch);
            // Inbox and notification views are looked up only when the layout has an inbox icon.
            // Otherwise both stay null and loadHomePage skips their wiring.
            if (itemView.findViewById(R.id.imgInbox) != null) {
                imgInbox = itemView.findViewById(R.id.imgInbox);
                imgInbox.setClipToOutline(true);
                imgNotification = itemView.findViewById(R.id.imgNotification);
                imgNotification.setClipToOutline(true);
            }

            // With inbox off in the settings, only the inbox icon is hidden; the notification icon
            // stays visible.
            if (!inboxEnabled && imgInbox != null){
                imgInbox.setVisibility(View.GONE);
            }

            imgAvatar.setClipToOutline(true);
            imgHomeTeamPhoto.setClipToOutline(true);
        }

        /**
         * Each entry's view gets the visibility from its pair, and only views made visible join
         * the list that receives the shared click listener. The list is rebuilt on every call, so
         * it reflects the latest array passed in.
         */
        public void setCustomHomeButtons(CustomHomeButtons[] buttonVisibilityDetail){
            customHomeButtonDetail = buttonVisibilityDetail;
            customHomeButtons = new ArrayList<>();
            for (int i = 0; i < buttonVisibilityDetail.length; i++) {
                View view = itemView.findViewById(buttonVisibilityDetail[i].getViewId());
                if (buttonVisibilityDetail[i].getVisibility() == View.VISIBLE) {
                    customHomeButtons.add(view);
                }
                view.setVisibility(buttonVisibilityDetail[i].getVisibility());
            }

            if (customHomeButtons!=null){
                for(int j=0; j<customHomeButtons.size(); j++){
                    ComponentUtil.setOnClickListener(customHomeButtons.get(j),onClickListener);
                }
            }
        }
    }

    public class CoverPage extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtDescription;
        ImageButton btnShare;

        /**
         * Sized to featureWidth like the other cards. The icon and share button are clipped to
         * their outlines.
         */
        public CoverPage(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setMinimumWidth(featureWidth);

            imgIcon = itemView.findViewById(R.id.imgGameListCoverIcon);
            txtTitle = itemView.findViewById(R.id.txtGameListCoverTitle);
            txtDescription = itemView.findViewById(R.id.txtGameListCoverDescription);
            btnShare = itemView.findViewById(R.id.btnShare);

            btnShare.setClipToOutline(true);
            imgIcon.setClipToOutline(true);
        }
    }

    public class ShowcaseCard extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtDescription;
        TextView txtShowcase;
        Button btnTryNow;

        /**
         * Besides sizing the card to featureWidth, the constructor clips the wrapper view and the
         * icon to their outlines.
         */
        public ShowcaseCard(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setMinimumWidth(featureWidth);

            itemView.findViewById(R.id.clipShowcase).setClipToOutline(true);
            imgIcon = itemView.findViewById(R.id.imgGameListCoverIcon);
            txtTitle = itemView.findViewById(R.id.txtGameListCoverTitle);
            txtDescription = itemView.findViewById(R.id.txtGameListCoverDescription);
            txtShowcase = itemView.findViewById(R.id.txtShowcase);
            btnTryNow = itemView.findViewById(R.id.btnShowcase);
            imgIcon.setClipToOutline(true);
        }
    }

    public class TopicCards extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtDescription;
        ImageView imgBanner;
        ViewGroup ltProgressBarWrap;
        ProgressBar lltProgressBar;
        TextView txtProgress;
        Button btnCta;

        public TopicCards(View itemView) {
            super(itemView);

            // Every topic card is featureWidth wide with wrapped height. The card body is clipped
            // to its outline.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(featureWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setMinimumWidth(featureWidth);

            itemView.findViewById(R.id.clipGameCard).setClipToOutline(true);

            txtTitle = itemView.findViewById(R.id.txtGameListTitle);
            txtDescription = itemView.findViewById(R.id.txtGameListDescription);
            imgBanner = itemView.findViewById(R.id.imgGameListBanner);
            ltProgressBarWrap = itemView.findViewById(R.id.ltGameListProgressBarWrap);
            lltProgressBar = itemView.findViewById(R.id.lltProgressBar);
            txtProgress = itemView.findViewById(R.id.txtGameListProgressBarText);
            btnCta = itemView.findViewById(R.id.btnGameListCta);
        }
    }
    /**
     * Takes effect the next time the home page is bound; the setter does not refresh the list by
     * itself.
     */
    public void setCustomSwipe(boolean customSwipe) {
        this.customSwipe = customSwipe;
    }

    /**
     * Returns the points view captured at the latest home page bind, or null if none has happened.
     */
    public TextView getHomeUserPoints() {
        return homeUserPoints;
    }
}
