/*
 * Runs ClaimChallengeService against the test server, starting several claims at once by calling
 * onStartCommand directly with rising start ids. Claims go one at a time: later ones are queued
 * with a toast, and each result shows up as an activity the service starts, read back from the
 * shadow application. The cases are a completed claim with Facebook sharing, a wrong key, a photo
 * upload, a video whose file is missing, and a video whose path holds a space. The first claim's
 * feedback screen is then built to check its points, achievement and buttons.
 */
package com.zalvavik.whitelabel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.ui.ChallengeProfileActivity;
import com.zalvavik.whitelabel.ui.CompleteChallengeActivity;
import com.zalvavik.whitelabel.ui.CompletionFeedbackActivity;
import com.zalvavik.whitelabel.ui.FacebookShareActivity;
import com.zalvavik.whitelabel.ui.TopicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimChallengeServiceTest {

	/**
	 * Builds the start intent for one claim: challenge id, a title of the form "challenge <id>",
	 * type and claim text.
	 */
	private static Intent claim(String id, ChallengeType type, String text) {
		return new Intent(App.getContext(), ClaimChallengeService.class)
				.putExtra(CompleteChallengeActivity.ID, id).putExtra(CompleteChallengeActivity.TITLE, "challenge " + id)
				.putExtra(CompleteChallengeActivity.CLAIM_CHALLENGE_TYPE, type).putExtra(CompleteChallengeActivity.CLAIM_TEXT, text);
	}

	/**
	 * Waits until some activity has been started, takes the next one from the shadow application
	 * and asserts its class, so calls must follow the order in which the activities come out.
	 */
	private static Intent started(ShadowApplication app, Class<?> activity) {
		TestServer.waitFor(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void claimIsSentQueuedAndAnswered() throws Exception {
		TestServer.loginAlice();
		ShadowApplication app = shadowOf((Application) App.getContext());
		final List<String> completed = new ArrayList<>();
		LocalEventBus.getInstance(App.getContext()).subscribe(ChallengeCompleteEvent.class, new LocalEventReceiver<ChallengeCompleteEvent>() {
			@Override
			public void onEvent(ChallengeCompleteEvent event) {
				completed.add(event.getChallengeId());
			}
		});
		ClaimChallengeService service = Robolectric.buildService(ClaimChallengeService.class).create().get();

		// a second claim waits for the first; a wrong key opens the topic with the failure
		service.onStartCommand(claim("219", ChallengeType.NORMAL, "hello there").putExtra(ClaimChallengeService.BUNDLE_KEY_POST_FACEBOOK, true), 0, 1);
		// Its text is not the challenge's key, so this claim fails and the failure goes to
		// TopicActivity.
		service.onStartCommand(claim("210", ChallengeType.KEY, "wrong words"), 0, 2);
		File photo = new File(App.getContext().getCacheDir(), "skyline.png");
		// An 8 by 8 PNG is written to the cache so the photo claim has a real file to upload.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The photo claim's text is only spaces; its feedback still arrives below.
		service.onStartCommand(claim("202", ChallengeType.PHOTO, "     ").putExtra(CompleteChallengeActivity.CLAIM_FILE_PATH, photo.getPath())
				.putExtra(CompleteChallengeActivity.CLAIM_FILE_TYPE, "image/png"), 0, 3);
		// No file exists at this path, so this upload fails and yields the error notification
		// waited for below.
		service.onStartCommand(claim("203", ChallengeType.VIDEO, "     ").putExtra(CompleteChallengeActivity.CLAIM_FILE_PATH, "/gone/clip.mp4")
				.putExtra(CompleteChallengeActivity.CLAIM_FILE_TYPE, "video/mp4"), 0, 4);
		// The claims after the first were queued behind it, which the latest toast reports.
		assertEquals("Your claim is queued as another claim is in progress.", ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

		// the share screen starts after the feedback screen, whose start clears its task (the later start comes out first)
		started(app, FacebookShareActivity.class);
		Intent feedback = started(app, CompletionFeedbackActivity.class);
		// Only the first claim has raised a completion event by now.
		assertEquals("[219]", completed.toString());
		Intent failure = started(app, TopicActivity.class);
		assertTrue(failure.getBooleanExtra(ClaimChallengeService.CLAIM_FAILED, false));
		assertTrue(failure.getBooleanExtra(ClaimChallengeService.IS_KEY_CLAIM, false));
		// The error message extra is the type name KEY.
		assertEquals("KEY", failure.getStringExtra(ClaimChallengeService.ERROR_MSG));
		Intent photoFeedback = started(app, CompletionFeedbackActivity.class);
		assertTrue(photoFeedback.getBooleanExtra(ClaimChallengeService.IS_PHOTO_CLAIM, false));
		// The server's reply to the photo claim holds the uploaded file's path.
		assertTrue(photoFeedback.getStringExtra(ClaimChallengeService.CLAIM_RESPONSE).contains("/uploads/"));
		// a claim whose upload fails posts an error notification that opens the reason
		String failedTitle = App.getContext().getString(R.string.txt_failure_userinput_claimchallenge_failed_title);
		// Polls the posted notifications until one carries the failed-claim title.
		TestServer.waitFor(() -> {
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				if (failedTitle.equals(n.extras.getString(Notification.EXTRA_TITLE))) return true;
			}
			return false;
		});
		// a video whose path holds a space goes up with its claim (Bob's: the one above reached the server)
		TestServer.login("bob@test.local", "bob123");
		// A file name with a space; four bytes are enough for the claim to reach the feedback
		// screen.
		File clip = new File(App.getContext().getCacheDir(), "street music.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[] {0, 0, 0, 24});
		}
		service.onStartCommand(claim("203", ChallengeType.VIDEO, "     ").putExtra(CompleteChallengeActivity.CLAIM_FILE_PATH, clip.getPath())
				.putExtra(CompleteChallengeActivity.CLAIM_FILE_TYPE, "video/mp4"), 0, 5);
		started(app, CompletionFeedbackActivity.class);

		// the feedback screen shows the points and the achievement, and leads on
		CompletionFeedbackActivity screen = Robolectric.buildActivity(CompletionFeedbackActivity.class, feedback).setup().get();
		assertEquals("+10 points", ((TextView) screen.findViewById(R.id.txtClaimPoints)).getText().toString());
		assertEquals("Staff Star", ((TextView) screen.findViewById(R.id.txtItemName)).getText().toString());
		screen.findViewById(R.id.btnChallengeFriend).performClick();
		// Challenge Friend opens a referral URL on the local test server that holds the challenge
		// id.
		assertEquals("http://localhost:8765/refer/219", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
		View next = screen.findViewById(R.id.btnViewCompletedChallenge);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		// The view-completed button opens the challenge's profile.
		assertEquals(ChallengeProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
