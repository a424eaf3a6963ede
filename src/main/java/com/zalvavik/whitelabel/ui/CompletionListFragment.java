/*
 * Shows challenge completions either as a paged list or as one completion, depending on the
 * hosting activity. onAttach sets profileParent when the host is a CompletionProfileActivity, and
 * that one field then decides several things: the projection, which request getData sends, whether
 * displayData wraps a lone record into a one-row list, and whether onActivityCreated subscribes to
 * claim-delete events. Clicks on row sub-views are routed by view id to previews, profiles,
 * comments, an overflow menu, or a vote request whose reply comes back on VoteClaimHandler.
 * Deleting a completion stores the pending row in deleteClaimItem until a confirm dialog answers.
 * onDestroy undoes both event subscriptions.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.receivers.ClaimDeleteCompleteEventReceiver;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.ClaimDeleteListener;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.CompletionAdapter;
import com.zalvavik.whitelabel.ui.adapter.MenuAdapter;
import com.zalvavik.whitelabel.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.ShareUtil;
import com.zalvavik.whitelabel.util.URLUtil;
import com.zalvavik.whitelabel.util.zalvavik.ClaimUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for the option menu dialog, the confirm dialog and claim-delete callbacks,
 * so all three kinds of answer land on this fragment.
 */
public class CompletionListFragment extends GTListFragment
                        implements OptionMenuDialogFragment.OptionMenuListener,
                                   ConfirmDialogFragment.ConfirmDialogListener,
                                   ClaimDeleteListener {

    private static final String DELETE_CLAIM_ITEM = "listClaim.deleteClaimItem";

    /**
     * The row waiting for delete confirmation. It is set when delete is chosen, read by both
     * confirm paths, and reset to null after they run so that a repeated confirm does nothing.
     */
    private MultiMap deleteClaimItem;

    /**
     * Non-null only when onAttach found a CompletionProfileActivity host; every
     * profile-versus-list decision below tests this field.
     */
    private CompletionProfileActivity profileParent;
    /**
     * Filled from the first item of a successful vote reply and read by moveToAchievement; each
     * vote that returns items overwrites them.
     */
    private String achievementName;
    private String achievementImg;
    private String achievementDesc;

    /**
     * Created only in profile mode by onActivityCreated; it stays null when the fragment is used
     * as a list.
     */
    private ClaimDeleteCompleteEventReceiver claimDeleteCompleteEventReceiver;

    @Override
    protected String getAnalyticsScreenName() {
        String screenName;

        if (listParent == null) {
            if (profileParent != null) {
                screenName = getString(R.string.analytics_key_view_completion_profile);
            } else {
                screenName = null;
            }
        } else {
            switch (listParent.getScopeType()) {
                case CHALLENGE:
                    screenName = getString(R.string.analytics_key_view_challenge_completions);
                    break;
                case USER:
                    screenName = getString(R.string.analytics_key_view_user_claims);
                    break;
                default:
                    screenName = null;
            }
        }

        return screenName;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the single-completion screen listens for delete events, so that onClaimDeleted can
        // close it. The receiver must exist before subscribeToEvents hands it to the bus.
        if (profileParent != null) {
            claimDeleteCompleteEventReceiver = new ClaimDeleteCompleteEventReceiver(this);
            subscribeToEvents();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach; any other host type leaves profileParent null, which selects
        // list mode.
        if (parent instanceof CompletionProfileActivity) {
            profileParent = (CompletionProfileActivity) parent;
        }
    }

    protected void moveToAchievement(){
        // These keys are the ones VoteClaimHandler reads from the reply item, so the achievement
        // screen gets that item's name, large image and description.
        Bundle bundle = new Bundle();
        bundle.putString("name", getAchievementName());
        bundle.putString("imageLarge", getAchievementImg());
        bundle.putString("descriptionAfter", getAchievementDesc());
        gotoActivity(AchievementUnlockedActivity.class, bundle);
    }

    /**
     * The view must be a ViewGroup, because the overlay is inflated into it and later removed from
     * it. VoteClaimHandler passes the clicked button's root view.
     */
    protected void showPoints(final View view , int points, final boolean showAchievement){
        // Any overlay left by an earlier vote is removed first so that two point badges never
        // stack.
        if(view.findViewById(R.id.popupActionPoints) != null){
            ((ViewGroup)view).removeView(view.findViewById(R.id.popupActionPoints));
        }
        LayoutInflater inflater = LayoutInflater.from(App.getContext());
        inflater.inflate(R.layout.view_earned_action_points, ((ViewGroup)view));
        final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.popupActionPoints);
        TextView tv = (TextView) relativeLayout.findViewById(R.id.txtActionPoints);
        // For example, 15 points are shown as "+15".
        tv.setText("+" + points);
        // After a 2000 ms delay the overlay is hidden and removed, and only then does the
        // achievement screen open, so the points are seen before navigating away. Anything thrown
        // at that point, such as after the fragment has gone, is caught and printed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try{
                    relativeLayout.setVisibility(View.GONE);
                    ((ViewGroup)view).removeView(relativeLayout);
                    if(showAchievement){moveToAchievement();}

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);

    }

    protected String[] getDataProjectionArray() {
        // Profile mode and list mode ask for different field sets, matching the single-claim and
        // claim-list requests sent in getData.
        return getStringArray(profileParent != null ?
                R.array.projection_get_claim_profile :
                R.array.projection_get_claim_list);
    }

    protected String getDefaultEmptyText() {
        // Only a list scoped to a USER gets the user-specific empty text; profile mode and all
        // other scopes get the generic text.
        return listParent != null && listParent.getScopeType() == APIConnector.ListScope.USER ?
                getString(R.string.txt_empty_claim_user) : getString(R.string.txt_empty_claim);
    }

    @Override
    protected String getDefaultLoadingText() {
        return getString(R.string.txt_loading);
    }

    @Override
    protected int getDefaultItemLimit() {
        // The page size for claim requests comes from an integer resource.
        return getResources().getInteger(R.integer.setting_itemlimit_claims);
    }

    /**
     * Sends at most one request, and only when the base class reports it is ready. The priority
     * is: a subscoped list, then a scoped or unscoped list, then a single claim for a profile
     * host. It returns the base class's flag unchanged, so callers learn readiness, not whether a
     * request went out.
     */
    protected boolean getData(){
        boolean readyForQueries = super.getData();
        if(readyForQueries){
            if (this.parent instanceof CompletionListActivity) {
                CompletionListActivity parent = (CompletionListActivity) this.parent;
                APIConnector.ListScope subscope = parent.getSubscopeType();
                String subscopeId = parent.getSubscopeId();
                // Both subscope parts are needed; a subscope type without an id falls through to
                // the plain scoped list below. The early return stops a second request from being
                // sent.
                if (subscope != null && subscopeId != null) {
                    api.getClaimListWithSubscope(parent.getScopeType(), parent.getScopeId(), subscope, subscopeId, false);
                    return readyForQueries; //break by executing the api
                }
            }
            if (this.parent instanceof UserProfilePagerActivity) {
                Log.d("TESTTEST", "INNNNNNN1");
                if (listParent != null && listParent.getScopeType() != null) {
                    Log.d("TESTTEST", "INNNNNNN2");
                    Log.d("TESTTEST", listParent.getScopeType().name());
                }
            }
            if (listParent != null) {
                // A list host with no scope type asks for the unscoped claim list.
                if (listParent.getScopeType() != null) {
                    api.getClaimList(listParent.getScopeType(), listParent.getScopeId());
                } else {
                    api.getClaimList();
                }
            } else if (profileParent != null) {
                // In profile mode the host's object id names the one claim to fetch.
                api.getClaim(profileParent.getObjectId());
            }
        }
        return readyForQueries;
    }

    /**
     * A single-claim reply has no list key, so it is wrapped as a one-element list with "more" set
     * to false. The base list code can then render it as one row and will not try to load another
     * page.
     */
    public void displayData(MultiMap data) {
        if (listParent == null && !data.containsKey(getString(R.string.key_list))) {
            List<MultiMap> list = new ArrayList<>();
            list.add(data);

            MultiMap wrapperData = new MultiMap();
            wrapperData.putList(getString(R.string.key_list), list);
            wrapperData.putBoolean(getString(R.string.key_more), false);

            super.displayData(wrapperData);
        } else {
            super.displayData(data);
        }
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> dataList) {
        // The adapter is told whether a list host exists (false in profile mode) and receives this
        // fragment. Its event subscription here is undone in onDestroy.
        CompletionAdapter completionlist = new CompletionAdapter(parent,
                R.layout.completion_list_item, dataList,
                getDataProjectionArray(), listParent != null, this);
        completionlist.subscribeToEvents();
        return completionlist;
    }

    /**
     * When the item in the list is clicked, check which view actually is clicked and open appropriate UI page.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int viewId = view.getId();

        // Row sub-views carry their row position as the tag, and the isListItem check guards the
        // cast to int below.
        if (isListItem(view.getTag())) {
            ListView listView = getListView();
            int position = (int) view.getTag();
            MultiMap data = (MultiMap) listView.getItemAtPosition(position);

            if (data == null) {
                return;
            }

            switch (viewId) {
                case R.id.imgClaimChallengePhoto:
                    // The challenge type is read from the nested challenge map of the row, not
                    // from the claim itself.
                    int challengeType = data.getMap(CompletionAdapter.CHALLENGE).getInt(CompletionAdapter.CHALLENGE_TYPE_ID);

                    // video challenges open the video preview, all others the image preview
                    if (challengeType == C.challengeType.video) {
                        gotoActivity(MediaPreviewActivity.class,
                             new MediaPreviewActivity.ParameterBundleBuilder(data.getString(CompletionAdapter.VIDEO_URL))
                                     .mediaType(MediaPreviewActivity.MediaPreviewType.VIDEO)
                                     .build());
                    } else {
                        gotoActivity(MediaPreviewActivity.class,
                                new MediaPreviewActivity.ParameterBundleBuilder(data.getString(CompletionAdapter.IMG_LRG))
                                        .mediaType(MediaPreviewActivity.MediaPreviewType.IMAGE)
                                        .build());
                    }
                    break;
                case R.id.txtClaimChallengeTitle:
                    // The challenge title opens that challenge's profile using the id from the
                    // nested challenge map.
                    gotoActivity(ChallengeProfileActivity.class,
                            GTDetailActivity.generateParameterBundle(data.getMap(
                                    CompletionAdapter.CHALLENGE).getString(CompletionAdapter.CHALLENGE_ID)));
                    break;
                case R.id.imgClaimUserPhoto:
                case R.id.txtClaimUserName:
                    // Rows without a user id ignore the click. Inside a CompletionListActivity,
                    // when the setting is on and the list is scoped to a BUNDLE, the user's own
                    // completions open, filtered to the current bundle id. Otherwise the user
                    // profile pager opens. A UserProfilePagerActivity host ignores the click.
                    if (data.getString(CompletionAdapter.USER_ID) != null) {
                        if (parent instanceof CompletionListActivity) {
                            if(getResources().getBoolean(R.bool.setting_other_user_profile_show_activity)
                               && listParent.getScopeType() == APIConnector.ListScope.BUNDLE) {
                                gotoActivity(CompletionListActivity.class,
                                        CompletionListActivity.generateParameterBundle(
                                                APIConnector.ListScope.USER,
                                                data.getString(CompletionAdapter.USER_ID),
                                                APIConnector.ListScope.BUNDLE,
                                                String.valueOf(App.getBundleId()),
                                                false, true, true));
                            } else {
                                gotoActivity(UserProfilePagerActivity.class,
                                        UserProfilePagerActivity.generateParameterBundle(
                                                data.getString(CompletionAdapter.USER_ID), true));
                            }
                        } else if (!(parent instanceof UserProfilePagerActivity)){
                            gotoActivity(UserProfilePagerActivity.class,
                                    UserProfilePagerActivity.generateParameterBundle(data.getString(
                                            CompletionAdapter.USER_ID), true));
                        }
                    }
                    break;
                case R.id.btClaimComment:
                    // Comments are opened scoped to this claim's id.
                    if (data.getString(CompletionAdapter.ID) != null) {
                        gotoActivity(CommentListActivity.class,
                                CommentListActivity.generateParameterBundle(APIConnector.ListScope.CLAIM,
                                data.getString(CompletionAdapter.ID)));
                    }
                    break;
                case R.id.btClaimOverflow:
                    // The share option appears only when sharing is allowed. The list then gets
                    // delete when the adapter allows it, otherwise report unless reporting is
                    // disabled, so delete and report never appear together. The label list drives
                    // the dialog in generateMenuItems; with no options, no dialog is shown.
                    OptionMenuDialogFragment.OptionMenuBuilder optionMenuBuilder = OptionMenuDialogFragment.OptionMenuBuilder.newInstance();
                    boolean hasMenu = false;
                    List<String> menuItems = new ArrayList<>();
                    if (ShareUtil.isSharingAllowed()) {
                        optionMenuBuilder.addOption(R.id.option_claim_share, getString(R.string.option_claim_share));
                        menuItems.add(getString(R.string.option_claim_share));
                        hasMenu = true;
                    }

                    CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
                    if (adapter != null && adapter.isItemDeletable(data)) {
                        optionMenuBuilder.addOption(R.id.option_claim_delete, getString(R.string.option_claim_delete));
                        menuItems.add(getString(R.string.option_claim_delete));
                        hasMenu = true;
                    } else {
                        if (App.getReportOption() != getResources().getInteger(R.integer.report_disabled)){
                            optionMenuBuilder.addOption(R.id.option_claim_report, getString(R.string.report_completion));
                            menuItems.add(getString(R.string.report_completion));
                            hasMenu = true;
                        }

                    }

                    if (hasMenu){
                        generateMenuItems(menuItems, position);
                    }
                    break;
                case R.id.btClaimVote:
                    // The vote button is hidden before the request goes out, so the row cannot be
                    // voted again while waiting. The handler keeps the position and root view,
                    // which it needs to restore the row or to show points.
                    if (data.getString(CompletionAdapter.ID) != null) {
                        App.sendAnalyticsEventActionHit(R.string.analytics_key_event_completion_vote_start);
                        ((CompletionAdapter) getTypedListAdapter()).hideVoteButton(position);
                        new API(new VoteClaimHandler(this, position, view.getRootView()), getStringArray(R.array.projection_vote))
                                .doVote(getString(R.string.type_claim), data.getString(CompletionAdapter.ID));
                    }
                    break;
            }
        }
    }

    /**
     * Shows the labels in an AlertDialog and acts on the chosen entry by comparing its text with
     * the same string resources used in onClick, so the labels must match exactly. The row is
     * looked up once, when the dialog is built, and the closures keep it. Returns at once if there
     * is no adapter.
     */
    protected void generateMenuItems(final List<String> menuItems, final int position) {

        final CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
        if (adapter == null) {
            return;
        }

        final MultiMap listItem =  adapter.getItemMap(position);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        mBuilder.setAdapter(new MenuAdapter(getContext(), menuItems), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The size check keeps the which index from being used on an empty list.
                if(menuItems.size() > 0){
                    if (menuItems.get(which).equals(getString(R.string.option_claim_share))) {
                        ClaimUtil.shareClaim(listItem, parent);

                    } else if (menuItems.get(which).equals(getString(R.string.option_claim_delete))) {
                        // Deletability is checked again because the row may have changed since the
                        // menu was built.
                        if (!adapter.isItemDeletable(listItem)) {
                            return;
                        }

                        // The pending row is stored in the field rather than captured, so the
                        // confirm button and dialogConfirm read the same state.
                        deleteClaimItem = listItem;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.txt_claims_dialog_confirm_delete_claim))
                                .setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (deleteClaimItem == null) {
                                            return;
                                        }

                                        // The adapter is fetched again at confirm time because the
                                        // list may have been rebuilt while the dialog was open.
                                        CompletionAdapter completionAdapter = (CompletionAdapter) getTypedListAdapter();
                                        if (completionAdapter == null) {
                                            return;
                                        }

                                        String claimId = deleteClaimItem.getString(CompletionAdapter.ID);
                                        // The check is repeated on the stored row right before the
                                        // delete request, which is sent with the application
                                        // context.
                                        if (completionAdapter.isItemDeletable(deleteClaimItem)) {
                                            ClaimUtil.deleteClaim(claimId, parent.getApplicationContext());
                                        }

                                        // Cleared whether or not the delete was sent, so a later
                                        // confirm cannot act on a stale row.
                                        deleteClaimItem = null;
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_cancel), null).show();


                    } else if (menuItems.get(which).equals(getString(R.string.report_completion))){
                        // Reporting passes the row's raw "id" value as the object id.
                        enquiryCheck(listItem.getString("id"));
                    }
                }

            }
        });
        mBuilder.show();
    }

    @Override
    public void onOptionMenuItemSelected(int itemId, int position) {
        CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
        if (adapter == null) {
            return;
        }
        MultiMap listItem =  adapter.getItemMap(position);
        switch (itemId) {
            case R.id.option_claim_share:
                ClaimUtil.shareClaim(listItem, parent);
                break;
            case R.id.option_claim_delete:
                if (!adapter.isItemDeletable(listItem)) {
                    return;
                }

                deleteClaimItem = listItem;

                ConfirmDialogFragment dialogFragment =
                        ConfirmDialogFragment.newInstance(getString(R.string.txt_claims_dialog_confirm_delete_claim),
                                R.id.dialog_confirm_default);
                dialogFragment.setTargetFragment(getParentFragment(), 1);
                parent.showDialog(dialogFragment);
                break;
            case R.id.option_claim_report:
                enquiryCheck(listItem.getString("id"));
            default:
                break;
        }
    }

    /**
     * Acts according to App.getReportOption. The inbox setting opens a web page with the enquiry
     * type, bundle id and object id in its URL, shown with an action bar and the
     * authorization-header flag. The email setting starts a mail chooser. Any other value does
     * nothing.
     */
    public void enquiryCheck(String objectId){
        int reportInbox = getResources().getInteger(R.integer.report_via_inbox);
        int reportEmail = getResources().getInteger(R.integer.report_via_email);
        if (reportInbox == App.getReportOption()){
            Bundle bundle = new Bundle();
            bundle.putString("title", "New Enquiry");

            HashMap<String, Object> params = new HashMap<>();
            params.put(getString(R.string.web_url_param_enquiry_type), getString(R.string.web_report_completion_enquiry_type));
            params.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
            params.put(getString(R.string.web_url_param_object_id), objectId);

            String url = URLUtil.buildUrl(getString(R.string.web_url_scheme), getString(R.string.web_url_domain), getString(R.string.web_url_action_new_enquiry), params);
            bundle.putBoolean("showActionBar", true);
            bundle.putBoolean("useAuthorizationHeader", true);
            bundle.putString("url", url);
            LogUtil.log("Report URL", url);
            gotoActivity(PopupWebviewActivity.class, bundle);
        } else if (reportEmail == App.getReportOption()){
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            // ACTION_SENDTO resolves handlers through the data URI set here, so leaving it out
            // would leave the chooser without mail apps.
            intent.setData(Uri.parse(getString(R.string.report_send_mail_uri)));
            // Uses the app's contact address when one exists, otherwise the default report address
            // from resources.
            if (App.getContactEmail() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{App.getContactEmail()});
            } else {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_default_email)});
            }
            // The object id is substituted into the subject template, so reports can be matched to
            // the completion.
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.report_completion_subject), objectId));
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.report_send_mail)));
            } catch (ActivityNotFoundException ex) {
                // Without any app that can take the intent, a toast replaces the chooser.
                App.toastMsg(getString(R.string.report_no_email_apps));
            }
        }
    }

    @Override
    protected void onListItemSelected(MultiMap data) {
      // do nothing
    }

    @Override
    public void dialogConfirm(int fragmentId) {
        // Acts only for the default confirm id and when a row is pending, and it repeats the
        // adapter and deletability checks of the inline dialog.
        if (fragmentId == R.id.dialog_confirm_default && deleteClaimItem != null) {
            CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
            if (adapter == null) {
                return;
            }

            String claimId = deleteClaimItem.getString(CompletionAdapter.ID);
            if (adapter.isItemDeletable(deleteClaimItem)) {
                ClaimUtil.deleteClaim(claimId, parent.getApplicationContext());
            }

            deleteClaimItem = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menus appear only with a list host. A CompletionListActivity in profile mode gets the
        // profile menu, and every other list host gets the photo menu.
        if (listParent != null) {
            boolean menuInflated = false;
            if (parent instanceof CompletionListActivity && ((CompletionListActivity) parent).isProfileMode()) {
                inflater.inflate(R.menu.menu_list_claim_profile, menu);
                menuInflated = true;
            }
            if (!menuInflated) {
                inflater.inflate(R.menu.menu_list_claim_photo, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the profile of the list's scope id. The item is reported as handled even when the
        // host is not a CompletionListActivity and nothing opens.
        if (item.getItemId() == R.id.option_profile) {
            if (parent instanceof CompletionListActivity) {
                gotoActivity(UserProfilePagerActivity.class,
                        UserProfilePagerActivity.generateParameterBundle((listParent.getScopeId()),
                                true));
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, and holds the fragment only through a weak reference, so a pending vote request does
     * not keep a destroyed fragment in memory. processMessage checks that reference before each
     * use.
     */
    private static class VoteClaimHandler extends PauseHandler {
        private final WeakReference<CompletionListFragment> fragmentWR;
        private final int position;
        /**
         * The root view of the tapped vote button; showPoints inflates its overlay into it.
         */
        private final View view;

        VoteClaimHandler(CompletionListFragment fragment, int position, View view) {
            fragmentWR = new WeakReference<>(fragment);
            this.position = position;
            this.view = view;
        }

        @Override
        protected boolean storeMessage(Message msg) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            // If the fragment has already been collected, the reply is dropped without effect.
            CompletionListFragment fragment = fragmentWR.get();
            if (msg != null && msg.getData() != null && fragment != null) {
                Exception error = (Exception) msg.getData().getSerializable("error");
                // An error restores the vote button through failVote after the base exception
                // handling runs; a result, if present, is still read below.
                if (error != null) {
                    fragment.handleException(error);
                    fragment.failVote(position);
                }
                MultiMap res = (MultiMap) msg.getData().getSerializable("result");
                if (res != null) {
                    // On code 200 the reply decides what is shown. Points with items show the
                    // badge and then the achievement, for example "+10" for two seconds followed
                    // by the achievement screen. Points without items show the badge only. Zero
                    // points with items go straight to the achievement. In all cases the row
                    // counts are updated.
                    if (res.getInt(C.api.keyName.code) == C.api.resultCode.success) {
                        App.sendAnalyticsEventActionHit(R.string.analytics_key_event_completion_vote_finish);

                        int points = res.getInt("actionPoints");
                        List<MultiMap> items = res.getList("items");

                        if (points > 0) {
                            if (items != null && items.size() > 0) {
                                fragment.setAchievementName(items.get(0).getString("name"));
                                fragment.setAchievementImg(items.get(0).getString("imageLarge"));
                                fragment.setAchievementDesc(items.get(0).getString("descriptionAfter"));

                                fragment.showPoints(view, points, true);
                            } else {
                                fragment.showPoints(view, points, false);
                            }
                        }

                        // This branch is separate from the one above, so a reply with negative
                        // points shows nothing but still updates the row.
                        if (points == 0 && items != null && items.size() > 0) {
                            fragment.setAchievementName(items.get(0).getString("name"));
                            fragment.setAchievementImg(items.get(0).getString("imageLarge"));
                            fragment.setAchievementDesc(items.get(0).getString("descriptionAfter"));

                            fragment.moveToAchievement();
                        }
                        fragment.setVotedFromHandler(position, res);
                    } else {
                        // A non-200 reply restores the button only when it carries an error text,
                        // which is also passed to the session logout check.
                        String errorDescription = res.getString(C.api.keyName.error);
                        if (errorDescription != null) {
                            fragment.failVote(position);
                            AppSession.logoutErrorCheck(errorDescription, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the new like count and points from the vote reply into the adapter row at the given
     * position.
     */
    private void setVotedFromHandler(int position, MultiMap result) {
        CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
        if (result != null) {
            adapter.setVotedFromHandler(position,
                    result.getInt(CompletionAdapter.LIKE_NO), result.getInt(CompletionAdapter.POINTS));
        }
    }

    /**
     * Hands the row position back to the adapter after a failed vote.
     */
    private void failVote(int position) {
        CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
        adapter.failVote(position);
    }

    /**
     * Unsubscribe from LocalEventBus.
     */
    @Override
    public void onDestroy() {
        // Undoes the adapter subscription made in getNewAdapter before the fragment's own
        // subscription is removed.
        CompletionAdapter adapter = (CompletionAdapter) getTypedListAdapter();
        if (adapter != null) {
            adapter.unsubscribeFromEvents();
        }
        unsubscribeFromEvents();
        super.onDestroy();
    }

    @Override
    public void onClaimDeleteStarted(String objectId) {
        // do nothing
    }

    /**
     * In profile mode the shown completion no longer exists, so the host activity is closed; the
     * toast appears in both modes.
     */
    @Override
    public void onClaimDeleted(String objectId) {
        if (profileParent != null) {
            profileParent.finish();
        }
        App.toastMsg("Completion deleted");
    }

    @Override
    public void onClaimDeleteFailed(String objectId) {

    }

    public void subscribeToEvents() {
        // The bus is looked up with the application context in both subscribe and unsubscribe, so
        // both calls reach the same bus instance.
        LocalEventBus.getInstance(parent.getApplicationContext()).subscribe(
                ClaimDeleteCompleteEvent.class, claimDeleteCompleteEventReceiver);
    }

    public void unsubscribeFromEvents() {
        LocalEventBus.getInstance(parent.getApplicationContext()).unsubscribe(
                claimDeleteCompleteEventReceiver);
    }

    /**
     * The three getters are read by moveToAchievement when it builds the achievement bundle.
     */
    public String getAchievementDesc() {
        return achievementDesc;
    }

    public String getAchievementImg() {
        return achievementImg;
    }

    public String getAchievementName() {
        return achievementName;
    }

    /**
     * The three setters are called only by VoteClaimHandler, from the first item of a successful
     * vote reply.
     */
    public void setAchievementDesc(String achievementDesc) {
        this.achievementDesc = achievementDesc;
    }

    public void setAchievementImg(String achievementImg) {
        this.achievementImg = achievementImg;
    }

    public void setAchievementName(String achievementName) {
        this.achievementName = achievementName;
    }
}
