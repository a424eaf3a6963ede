/*
 * Checks the comment list and comment thread screens against the TestServer: listing, posting,
 * deleting, refusing blank input, and the event sent after a post. The static helpers are shared:
 * comments waits for the fragment's adapter, post and delete act only through the visible widgets
 * and then poll the adapter's items. withMessage finds a comment by its text, and row renders that
 * comment's row so its buttons can be clicked. Each helper waits on the list itself, because
 * requests return asynchronously and the list changes only after the server replies.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.APIConnector.ListScope;
import com.zalvavik.whitelabel.broadcast.events.CommentCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.CommentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.FragmentActivity;

/**
 * The comments of an object and the thread of one comment: list, post, delete one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentScreensTest {

    /**
     * Looks the list fragment up by its container id and waits until its adapter is set, which
     * happens only after the first load; callers can then read items at once.
     */
    static GTListFragment comments(FragmentActivity activity, int id) {
        GTListFragment list = (GTListFragment) activity.getSupportFragmentManager().findFragmentById(id);
        TestServer.waitFor(() -> list.getListAdapter() != null);
        return list;
    }

    /**
     * Scans the adapter's current items in order and returns the first whose message equals the
     * given text, or null when none does. The delete helper relies on that null to see a comment
     * gone.
     */
    static MultiMap withMessage(GTListFragment list, String message) {
        for (MultiMap comment : ((CommentAdapter) list.getListAdapter()).getItems()) {
            if (message.equals(comment.getString(CommentAdapter.MESSAGE))) {
                return comment;
            }
        }
        return null;
    }

    /**
     * Builds a fresh view for the comment's adapter position, passing no view to reuse. The
     * buttons on it are bound to that item even though the view is never attached to the list.
     */
    static View row(GTListFragment list, MultiMap comment) {
        int position = ((CommentAdapter) list.getListAdapter()).getItems().indexOf(comment);
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    /** Posts as the user does, and waits for the list to show it. */
    static MultiMap post(FragmentActivity activity, GTListFragment list, String message) {
        ((EditText) activity.findViewById(R.id.etTypeComment)).setText(message);
        // Clicking Post goes through the same validation and request as a tap by the user; the
        // wait below ends only once the server's reply has refreshed the list.
        activity.findViewById(R.id.btPostComment).performClick();
        TestServer.waitFor(() -> withMessage(list, message) != null);
        return withMessage(list, message);
    }

    /** Deletes through the row's menu and its confirm dialog, and waits for the list to lose it. */
    static void delete(GTListFragment list, MultiMap comment) {
        String message = comment.getString(CommentAdapter.MESSAGE);
        // The overflow button opens a menu dialog. Its first entry is chosen, and then the
        // positive button of the confirm dialog that follows is clicked. Both are read with
        // ShadowAlertDialog.getLatestDialog, so the order of these steps matters.
        row(list, comment).findViewById(R.id.btnCommentOverflow).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when no item carries the message, so posting the same text twice
        // before a delete would keep it waiting.
        TestServer.waitFor(() -> withMessage(list, message) == null);
    }

    @Test
    public void theCommentsOfACompletionAreListedPostedAndDeletedAndABlankOneIsRefused() {
        TestServer.login("bob@test.local", "bob123");
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtras(
                CommentListActivity.generateParameterBundle(ListScope.CLAIM, "404"))).setup().get();
        GTListFragment list = comments(activity, R.id.frgCommentList);
        View empty = activity.findViewById(R.id.txtEmptyComments);

        ((EditText) activity.findViewById(R.id.etTypeComment)).setText("   ");
        activity.findViewById(R.id.btPostComment).performClick();
        assertEquals(activity.getString(R.string.txt_error_blank_comment), ShadowToast.getTextOfLatestToast());

        // a posted comment is told to the screens that count comments (the challenge profile)
        boolean[] told = {false};
        // Subscribes before posting, so the event raised after the post cannot be missed.
        LocalEventBus.getInstance(activity).subscribe(CommentCompleteEvent.class, new LocalEventReceiver<CommentCompleteEvent>() {
            @Override
            public void onEvent(CommentCompleteEvent event) {
                told[0] = true;
            }
        });
        MultiMap posted = post(activity, list, "What a view!");
        TestServer.waitFor(() -> told[0]);
        // The posted item carries the name of the user who posted it, as the server returns it.
        assertEquals("Bob Lim", posted.getString(CommentAdapter.USER_NAME));
        // Once the list holds a comment, the empty-list text is hidden.
        assertEquals(View.GONE, empty.getVisibility());
        delete(list, posted);
    }

    @Test
    public void aListWithoutAScopeTypeOpensAndTakesATapOnPost() {
        TestServer.loginAlice();
        // With null scope type and id, the screen must still open and load a list.
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtras(
                GTListActivity.generateParameterBundle(null, null))).setup().get();
        comments(activity, R.id.frgCommentList);
        ((EditText) activity.findViewById(R.id.etTypeComment)).setText("Hello");
        activity.findViewById(R.id.btPostComment).performClick();
        // After the tap, the empty-list text is still visible, so nothing was added to the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtEmptyComments).getVisibility());
    }

    @Test
    public void aThreadShowsItsCommentAsHeaderAndItsRepliesAndTakesAndDeletesAReply() {
        TestServer.loginAlice();
        CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtras(
                GTListActivity.generateParameterBundle(ListScope.CLAIM, "401"))).setup().get();
        GTListFragment list = comments(comments, R.id.frgCommentList);
        // The parent comment is awaited by its text, since the list may load after the adapter is
        // first set.
        TestServer.waitFor(() -> withMessage(list, "Great start!") != null);
        // Tapping the replies link in the row starts the thread screen; the started intent is
        // reused below to build that screen.
        row(list, withMessage(list, "Great start!")).findViewById(R.id.txtCommentReplies).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(comments).getNextStartedActivity();

        CommentThreadListActivity thread = Robolectric.buildActivity(CommentThreadListActivity.class, opened).setup().get();
        GTListFragment replies = comments(thread, R.id.frgCommentThreadList);
        TestServer.waitFor(() -> withMessage(replies, "Thanks Bob!") != null);
        // The thread screen shows the parent comment's text and author in a header above the
        // replies.
        assertEquals("Great start!", ((TextView) thread.findViewById(R.id.txtMainCommentText)).getText().toString());
        assertEquals("Bob Lim", ((TextView) thread.findViewById(R.id.txtMainCommentUserName)).getText().toString());

        MultiMap reply = post(thread, replies, "You are welcome");
        // A reply the current user has just posted comes back marked deletable, which is what
        // allows the delete helper's menu path.
        assertTrue(reply.getBoolean(CommentAdapter.DELETABLE));
        delete(replies, reply);
    }
}
