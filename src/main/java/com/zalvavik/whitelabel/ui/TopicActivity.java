/*
 * Hosts a topic screen with two switchable sections, a challenge list and a chat, each a fragment
 * taken from the layout and picked through a pair of bottom buttons. The index of the current
 * section is kept in selectedFragment, saved in the instance state and restored from it, and
 * drives the selected button and the action bar title. New intents carry the outcome of a
 * challenge claim; a failure opens a dialog, and getters expose that claim state. The options menu
 * handles Up navigation, whose target depends on app configuration, and a topic reset whose API
 * reply goes to an inner handler that refreshes the challenge fragment.
 */
package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.GTListParent;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.gtbase.GTDataActivity;
import com.zalvavik.whitelabel.service.ClaimChallengeService;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.ComponentUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TopicActivity extends GTDataActivity implements GTListParent {
    /**
     * The static block below numbers these in declaration order, so CHALLENGES is 0, CHAT is 1 and
     * FRAGMENT_COUNT is 2, which sizes the fragments array.
     */
    public static final int CHALLENGES, CHAT, FRAGMENT_COUNT;
    private static final String SELECTED_FRAGMENT_KEY = "selectedFragment";
    /**
     * Used only while the static initializer runs; after it, the counter holds 3 and is not read
     * again.
     */
    private static int fragmentIdx = 0;

    static {
        CHALLENGES = fragmentIdx++;
        CHAT = fragmentIdx++;
        FRAGMENT_COUNT = fragmentIdx++;
    }

    /**
     * onCreate reads this only after super.onCreate returns, so a value set during that call is
     * what picks the first highlighted button and title.
     */
    private int selectedFragment = CHALLENGES;
    /**
     * Together with the three fields below, it is read from the starting intent and overwritten
     * on every onNewIntent call, so the getters always reflect the most recent intent.
     */
    private boolean claimFailed = false;
    private boolean passcodeClaim;
    private boolean keyClaim;
    private String error;
    private String topicTitle;
    protected boolean resetEnabled = false;
    private boolean showCategoryAtStart = false;
    private boolean allowReset;
    /**
     * Kept so onDestroy can pass its own onDestroy call on to the handler of a pending reset.
     */
    private ResetTopicHandler rth = null;
    private String topicId;

    @Override
    protected void setupFragments(FragmentManager fm) {
        setContentView(R.layout.topic_activity);
        // Slots are addressed by the CHALLENGES and CHAT indexes, and findFragmentById may leave
        // either slot null.
        fragments = new Fragment[FRAGMENT_COUNT];

        fragments[CHALLENGES] = fm.findFragmentById(R.id.frgChallenges);
        fragments[CHAT] = fm.findFragmentById(R.id.frgChat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentUtil.setOnClickListener(findViewById(R.id.btnShowChallenges), this);
        ComponentUtil.setOnClickListener(findViewById(R.id.btnShowChat), this);

        // toggleBottomButton flips both flags, so a button that is enabled and unselected becomes
        // disabled and selected, which marks the section currently shown.
        toggleBottomButton(getBottomButtonResIdFromSelectedFragmentIdx(selectedFragment));
        // Only the selected section is shown; the layout holds both.
        showFragment(selectedFragment);

        // resId stays 0 for an index that is neither section, and the title is then left as it is.
        int resId = 0;
        if( selectedFragment==CHALLENGES) {
            resId = R.string.sidemenu_challenges;
        }
        else if( selectedFragment==CHAT) {
            resId = R.string.sidemenu_chat;
        }
        if( resId!=0)
            setABTitle(getString(resId));

        Bundle b = getIntent().getExtras();
        String id;
        // The id is assigned inside the condition, so topicId stays null when there are no extras
        // or the key is absent; it is later passed to the reset call and to the completion list.
        if( b!=null && (id=b.getString(getString(R.string.key_id)))!=null ) {
            topicId = id;
        }

        resetEnabled = getResources().getBoolean(R.bool.setting_enable_reset_topic);

        // The watermark is only shown if the challenge section is the one selected when the
        // activity is created.
        if( App.isWatermarkEnabled() && selectedFragment==CHALLENGES ) {
            final TextView wm = (TextView)findViewById(R.id.watermark);
            if (wm != null) {
                wm.setText(String.format(getResources().getString(R.string.txt_watermark),
                        App.getActiveSession().getUserId()));
                wm.setVisibility(View.VISIBLE);
            }
        }
        // A restored screen keeps its dialog through the fragment manager.
        if (savedInstanceState == null)
            readClaimResult(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readClaimResult(intent);
    }

    /**
     * A failed claim's extras come with a new intent when this screen is on top, or start a new
     * one (onCreate) when none is open.
     */
    private void readClaimResult(Intent intent) {
        // Missing extras fall back to false and null, and a dialog opens only when the claim is
        // flagged as failed.
        claimFailed = intent.getBooleanExtra(ClaimChallengeService.CLAIM_FAILED, false);
        passcodeClaim = intent.getBooleanExtra(ClaimChallengeService.IS_PASSCODE_CLAIM, false);
        keyClaim = intent.getBooleanExtra(ClaimChallengeService.IS_KEY_CLAIM, false);
        error = intent.getStringExtra(ClaimChallengeService.ERROR_MSG);
        if (claimFailed) {
          showDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(SELECTED_FRAGMENT_KEY, selectedFragment);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected boolean restoreFromSavedState(Bundle inState) {
        if (super.restoreFromSavedState(inState)) {
            // getInt returns 0, which is CHALLENGES, when the key was never saved.
            selectedFragment = inState.getInt(SELECTED_FRAGMENT_KEY);

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // The pressed button is selected and disabled first, then the button of the previous
        // section is toggled back, because selectedFragment still holds the old index here; the
        // second switch updates it only afterwards. For example, pressing chat while challenges is
        // shown selects chat, re-enables the challenges button and then sets selectedFragment to
        // CHAT. Since the active button is disabled, the same section cannot be pressed twice.
        switch (id) {
            case R.id.btnShowChallenges:
            case R.id.btnShowChat:
            {
                v.setSelected(true);
                v.setEnabled(false);

                toggleBottomButton(getBottomButtonResIdFromSelectedFragmentIdx(selectedFragment));
            } break;
        }

        switch (id) {
            case R.id.btnShowChallenges: {
                App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_topic));
                showFragment(selectedFragment = CHALLENGES);

                // When topicTitle is set it replaces the generic section label; the chat branch
                // below follows the same rule.
                if( topicTitle!=null ) {
                    setABTitle(topicTitle);
                } else {
                    setABTitle(getString(R.string.sidemenu_challenges));
                }
            } break;
            case R.id.btnShowChat: {
                App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_topic_comments));
                showFragment(selectedFragment = CHAT);

                if( topicTitle!=null ) {
                    setABTitle(topicTitle);
                } else {
                    setABTitle(getString(R.string.sidemenu_chat));
                }
            } break;
        }
    }

    private void toggleBottomButton(int id) {
        final View view = findViewById(id);

        if( view!=null ) {
            view.setEnabled(!view.isEnabled());
            view.setSelected(!view.isSelected());
        }
    }

    /**
     * Returns 0 for any index that is not a known section.
     */
    private int getBottomButtonResIdFromSelectedFragmentIdx(int idx) {
        if( idx==CHALLENGES )
            return R.id.btnShowChallenges;
        else if( idx==CHAT )
            return R.id.btnShowChat;

        return 0;
    }

    public void showDialog() {
        CompletionFailedDialogFragment.newInstance().show(getSupportFragmentManager(), "claim_failed_dialog");
    }

    /**
     * These getters return the claim state copied from the last intent in readClaimResult.
     */
    public String getNotGenericError() {
        return error;
    }

    public boolean isKeyClaim() {
        return keyClaim;
    }

    public boolean isPasscodeClaim() {
        return passcodeClaim;
    }

    public boolean isClaimFailed() {
        return claimFailed;
    }

    // interface to handle list item on child fragment
    @Override
    public APIConnector.ListScope getScopeType() {
        // Lists in child fragments are always scoped to the game, with the id taken from
        // getObjectId.
        return APIConnector.ListScope.GAME;
    }

    @Override
    public String getScopeId() {
        return getObjectId();
    }

    @Override
    public void onListItemSelected(MultiMap item) throws NegligentParentException {
        // This parent never handles list item selection and always throws.
        throw new NegligentParentException();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = null;
                Bundle bundle = null;

                // The Up target is chosen in this order: a bundle id above 0 leads to the topic
                // list, filtered by category when the category id is also above 0; otherwise
                // master mode with a master id above 0 leads to the project list; anything else
                // goes to the main screen. For example, bundle 5 with category 3 opens the topic
                // list for bundle scope "5" with the category filter "3".
                if( App.getBundleId()>0 ) {
                    int cat = App.getCategoryId();
                    if( cat>0 ) {
                        intent = new Intent(this, TopicListActivity.class);

                        Map<String, String> cond = new HashMap<String, String>();
                        cond.put(TopicListActivity.FILTER_CATEGORY, String.valueOf(cat));

                        bundle = TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), cond);
                    } else {
                        intent = new Intent(this, TopicListActivity.class);
                        bundle = TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()));
                    }
                } else {
                    int master = App.getMasterId();

                    if( App.isMaster() && master>0 ) {
                        intent = new Intent(this, ProjectListActivity.class);
                        bundle = ProjectListActivity.generateParameterBundle(APIConnector.ListScope.MASTER, String.valueOf(master));
                    } else {
                        intent = new Intent(this, MainActivity.class);
                    }
                }

                // bundle stays null for the main screen, so no extras are added.
                if( bundle!=null ) {
                    intent.putExtras(bundle);
                }

                // response to the action bar's Up/Home button
                // Use NavUtils to allow users to navigate up one level
                // in the application structure.
                NavUtils.navigateUpTo(this, intent);

                return true;
            }
            case R.id.option_reset_topic: {
                // reset challenge
                new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_reset_topic_title))
                .setMessage(getResources().getString(R.string.dialog_reset_topic_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A new handler is made on each confirmation and replaces the stored one;
                        // the cast requires the challenge slot to hold a TopicHeaderListFragment,
                        // or a ClassCastException is thrown.
                        rth = new ResetTopicHandler((TopicHeaderListFragment)(fragments[CHALLENGES]));
                        new API(rth, new String[0]).doResetTopic(topicId);
                    }}
                )
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}
                ).show();
                return true;
            }
            case R.id.option_challenge_categories: {
                // show categories dialog
                TopicHeaderListFragment fragment = (TopicHeaderListFragment)(fragments[CHALLENGES]);
                // findFragmentById may have returned null, in which case the menu item is consumed
                // without effect.
                if( fragment!=null )
                    fragment.showCategoriesDialog();
                return true;
            }
            case R.id.option_qrscanner: {
                // show qr scanner activity
                startActivity(new Intent(this, QrScannerActivity.class));
                return true;
            }
            case R.id.option_topic_activity: {
                // activities dialog
                gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.GAME, topicId, false));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onDestroy() {
        if( rth!=null )
            rth.onDestroy();

        super.onDestroy();
    }

    public boolean isAllowReset() {
        return allowReset;
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }

    public String getTopicId() {
        return topicId;
    }

    /**
     * Holds the fragment through a weak reference, so a pending reply does not keep the fragment
     * reachable on its own.
     */
    public class ResetTopicHandler extends PauseHandler
    {
        private WeakReference<TopicHeaderListFragment> wrFragment;

        public ResetTopicHandler(TopicHeaderListFragment fragment)
        {
            wrFragment = new WeakReference<TopicHeaderListFragment>(fragment);
        }

        @Override
        protected boolean storeMessage(Message msg) {
            return false;
        }

        @Override
        protected void processMessage(Message msg) {
            // A single message may carry both an "error" entry and a "result" entry, and each is
            // handled independently: errors are wrapped and passed to App.resolveException, while
            // a result with code 200 refreshes the fragment.
            MultiMap result = null;

            if( msg!=null && msg.getData()!=null ) {
                Exception e = (Exception)msg.getData().getSerializable("error");

                if (e != null) {
                    App.resolveException(GTException.wrapException(e));
                }

                Bundle b;

                if( (b=msg.getData())!=null && (result=(MultiMap)b.getSerializable("result"))!=null ) {
                    if( result.getInt(C.api.keyName.code)==C.api.resultCode.success) {
                        TopicHeaderListFragment fragment = wrFragment.get();
                        if( fragment!=null )
                            fragment.refresh();
                    } else {
                        // logout if session wrong
                        final String msg_str = result.getString(C.api.keyName.error);

                        if( msg_str!=null ) {
                            AppSession.logoutErrorCheck(msg_str, true);
                        }
                    }
                }
            }
        }
    }

	@Override
	protected String[] getDataProjectionArray() {
		// This activity needs no data projection, so an empty array is returned.
		return new String[] {};
	}

	@Override
	protected int getContentViewResourceId() {
		// Returns 0 because setupFragments calls setContentView with the topic layout itself.
		return 0;
	}
}
