/*
 * Drives the completion screen for each challenge type and checks the service intent it starts
 * with the answer, or the toast that refuses bad input. Each screen is started from a
 * BundleBuilder through start or open, and a Before step signs in and keeps the shadow
 * application. Claims are seen as started services: claimed waits for the next one and takes it
 * off the queue, so each claim is checked on its own. At the end, peekNextStartedService is
 * expected to be null, which shows nothing more was sent. Photo and video files are written to
 * local storage, and the crop and camera screens are run as real activities to feed results back.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.device.StandInCamera;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompleteChallengeTest {

	/**
	 * Shadow of the application, kept between steps so queued started services can be read and
	 * permissions granted.
	 */
	private ShadowApplication app;

	/**
	 * Runs before each test, so every screen opens with a signed-in user.
	 */
	@Before
	public void login() {
		TestServer.loginAlice();
		app = shadowOf((Application) App.getContext());
	}

	/**
	 * Pairs the arguments as key, value, key, value. An odd count throws at keyValues[i + 1], and
	 * a key that is not a String fails the cast.
	 */
	static MultiMap map(Object... keyValues) {
		MultiMap map = new MultiMap();
		for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	static List<MultiMap> list(MultiMap... maps) {
		List<MultiMap> list = new ArrayList<>();
		for (MultiMap m : maps) list.add(m);
		return list;
	}

	/**
	 * Returns the controller, not the activity, so tests can recreate the screen to check that
	 * state survives rotation.
	 */
	static ActivityController<CompleteChallengeActivity> start(CompleteChallengeActivity.BundleBuilder builder) {
		Intent intent = new Intent(App.getContext(), CompleteChallengeActivity.class).putExtras(builder.build());
		return Robolectric.buildActivity(CompleteChallengeActivity.class, intent).setup();
	}

	static CompleteChallengeActivity open(CompleteChallengeActivity.BundleBuilder builder) {
		return start(builder).get();
	}

	/**
	 * Polls until a service start is queued, then removes it from the queue. A later call
	 * therefore waits for a new claim instead of seeing this one again.
	 */
	private Intent claimed() {
		TestServer.waitFor(() -> app.peekNextStartedService() != null);
		return app.getNextStartedService();
	}

	private Intent claim(CompleteChallengeActivity activity) {
		activity.findViewById(R.id.btnClaim).performClick();
		return claimed();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Writes the bitmap as a PNG in the app's cache directory and returns its absolute path. The
	 * quality argument has no effect on PNG, which is lossless.
	 */
	static String png(String name, Bitmap bitmap) throws Exception {
		File file = new File(App.getContext().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	@Test
	public void eachTypeSendsItsAnswer() throws Exception {
		CompleteChallengeActivity text = open(new CompleteChallengeActivity.BundleBuilder("201").title("Say hello").type(ChallengeType.NORMAL));
		type(text, R.id.etClaimText, "hello");
		assertEquals("hello", claim(text).getStringExtra(CompleteChallengeActivity.CLAIM_TEXT));

		CompleteChallengeActivity key = open(new CompleteChallengeActivity.BundleBuilder("210").title("Secret").type(ChallengeType.KEY));
		// For a key challenge, the text field carries the answer hint string.
		assertEquals(App.getContext().getString(R.string.txt_claimchallenge_answerdesc), ((EditText) key.findViewById(R.id.etClaimText)).getHint().toString());
		type(key, R.id.etClaimText, "open sesame");
		assertEquals("open sesame", claim(key).getStringExtra(CompleteChallengeActivity.CLAIM_TEXT));

		// a single option is confirmed, several are sent together
		List<MultiMap> options = list(map("id", "31", "title", "Paris"), map("id", "32", "title", "Rome"), map("id", "33", "title", "Oslo"));
		CompleteChallengeActivity quiz = open(new CompleteChallengeActivity.BundleBuilder("205").title("Quiz").type(ChallengeType.QUIZ).quizOptions(options));
		((ViewGroup) quiz.findViewById(R.id.ltQuizPredictionClaim)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		quiz.dialogConfirm(R.id.dialog_confirm_quiz_option_submission);
		assertEquals("31", claimed().getStringExtra(CompleteChallengeActivity.CLAIM_OPTION_ID));
		CompleteChallengeActivity multi = open(new CompleteChallengeActivity.BundleBuilder("206").title("Rivers").type(ChallengeType.QUIZREPEAT)
				.quizMultiSelect(true).quizOptions(options));
		ViewGroup rows = multi.findViewById(R.id.ltQuizPredictionClaim);
		// Rows 0 and 2 are the options with ids 31 and 33. The JSON must hold both and must not
		// hold 32, the option not picked.
		rows.getChildAt(0).performClick();
		rows.getChildAt(2).performClick();
		String json = claim(multi).getStringExtra(CompleteChallengeActivity.CLAIM_OPTION_ID_LIST_JSON);
		assertTrue(json, json.contains("{\"id\":\"31\"}") && json.contains("{\"id\":\"33\"}") && !json.contains("32"));

		// the form: float, calendar, duration and option fields
		List<MultiMap> fields = list(map("id", "1", "title", "Distance", "type", "FLOAT", "required", true),
				map("id", "2", "title", "Date", "type", "CALENDAR", "required", true),
				map("id", "3", "title", "Duration", "type", "DURATION"),
				map("id", "5", "title", "Mood", "type", "OPTION", "required", true,
						"options", list(map("id", "1", "title", "Great"), map("id", "2", "title", "Okay"))));
		CompleteChallengeActivity form = open(new CompleteChallengeActivity.BundleBuilder("213").title("Run log").type(ChallengeType.MULTIFIELD).multiFields(fields));
		ViewGroup inputs = form.findViewById(R.id.ltMultiFields);
		((EditText) inputs.getChildAt(0).findViewById(R.id.etClaimField)).setText("5.5");
		// The date is set by calling the screen's onDateSet callback directly, without opening a
		// picker.
		form.onDateSet(null, 2, null, "2026-12-01", "1 Dec 2026");
		// The duration field opens a dialog. Setting 1 hour and 30 minutes must send 1 × 3600 + 30
		// × 60 = 5400 seconds.
		inputs.getChildAt(2).findViewById(R.id.btnClaimField).performClick();
		android.app.Dialog durationDialog = ShadowDialog.getLatestDialog();
		((NumberPicker) durationDialog.findViewById(R.id.npHours)).setValue(1);
		((NumberPicker) durationDialog.findViewById(R.id.npMinutes)).setValue(30);
		durationDialog.findViewById(R.id.btnDurationSet).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) inputs.getChildAt(3).findViewById(R.id.spClaimField)).setSelection(2);
		json = claim(form).getStringExtra(CompleteChallengeActivity.CLAIM_MULTIFIELD_ENTRIES);
		assertTrue(json, json.contains("\"field_entry\":\"5.5\"") && json.contains("\"field_entry\":\"2026-12-01\"")
				&& json.contains("\"field_entry\":\"5400\"") && json.contains("\"field_entry\":\"2\""));

		// a photo from the gallery is cropped square before it is sent, and stays attached through a rotation
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ActivityController<CompleteChallengeActivity> photoScreen = start(new CompleteChallengeActivity.BundleBuilder("202").title("Skyline").type(ChallengeType.PHOTO));
		CompleteChallengeActivity photo = photoScreen.get();
		// The gallery result is passed in by hand. The crop intent it starts is run as a real
		// CropImageActivity, and the cropper's result code and intent are passed back the same
		// way.
		photo.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png("gallery.png", picture)))));
		Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		photo.onActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// Recreating the screen stands for a rotation; the claim button must still be shown with
		// the cropped photo attached.
		photo = photoScreen.recreate().get();
		assertEquals(View.VISIBLE, photo.findViewById(R.id.btnClaim).getVisibility());
		Intent photoClaim = claim(photo);
		// The claim sends the file as JPEG, even though the source picture was written as PNG.
		assertEquals("image/jpeg", photoClaim.getStringExtra(CompleteChallengeActivity.CLAIM_FILE_TYPE));
		Bitmap cropped = android.graphics.BitmapFactory.decodeStream(new java.io.BufferedInputStream(new java.io.FileInputStream(photoClaim.getStringExtra(CompleteChallengeActivity.CLAIM_FILE_PATH))));
		assertEquals(cropped.getWidth(), cropped.getHeight());

		// a video recorded within its limit, kept through a rotation
		File clip = new File(StandInCamera.getFolder(App.getContext()), "clip.mp4");
		// Creates an empty clip in the folder that StandInCamera reads, so the recording step has
		// a file to return.
		new FileOutputStream(clip).close();
		ActivityController<CompleteChallengeActivity> videoScreen = start(new CompleteChallengeActivity.BundleBuilder("203").title("Music").type(ChallengeType.VIDEO).videoLimit(15));
		CompleteChallengeActivity video = videoScreen.get();
		// Permissions are granted before takeVideoWithCamera, so it starts the camera screen at
		// once.
		app.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		video.takeVideoWithCamera();
		Intent record = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals(15, record.getIntExtra("video_limit", 0));
		VideoCameraActivity camera = Robolectric.buildActivity(VideoCameraActivity.class, record).setup().get();
		camera.findViewById(R.id.btnVideoRecord).performClick();
		// Advancing the clock by the 15-second limit must make the camera stop and finish by
		// itself after recording starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(camera.isFinishing());
		video.onActivityResult(16, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertEquals("video/mp4", claim(videoScreen.recreate().get()).getStringExtra(CompleteChallengeActivity.CLAIM_FILE_TYPE));

		// a scanned QR link is sent at once under the challenge's own id
		open(new CompleteChallengeActivity.BundleBuilder("QR-7F3A9", "215", -1).type(ChallengeType.QR).urlEntry(true)
				.claimUrl("whitelabel://qrchallenge/QR-7F3A9"));
		Intent qr = claimed();
		assertEquals("215", qr.getStringExtra(CompleteChallengeActivity.ID));
		assertEquals("whitelabel://qrchallenge/QR-7F3A9", qr.getStringExtra(CompleteChallengeActivity.CLAIM_TEXT));

		// an invitation is refused
		assertTrue(open(new CompleteChallengeActivity.BundleBuilder("217").title("Invite").type(ChallengeType.INVITATION)).isFinishing());
		assertNull(app.peekNextStartedService());
	}

	/**
	 * Idles first so a toast posted through the main looper is shown, then checks that the latest
	 * toast contains the expected text, with the actual text as the failure message.
	 */
	private static void assertToast(String expected) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(expected));
	}

	@Test
	public void missingOrWrongInputIsRefused() {
		CompleteChallengeActivity empty = open(new CompleteChallengeActivity.BundleBuilder("201").title("Say hello").type(ChallengeType.NORMAL));
		// A text challenge with an empty field is refused.
		empty.findViewById(R.id.btnClaim).performClick();
		assertToast(App.getContext().getString(R.string.txt_failure_userinput_claimchallenge_nocontent));

		CompleteChallengeActivity photo = open(new CompleteChallengeActivity.BundleBuilder("202").title("Skyline").type(ChallengeType.PHOTO));
		// For a photo challenge the claim button is hidden until a photo is attached. The click is
		// still performed to check the check made on submit.
		assertEquals(View.GONE, photo.findViewById(R.id.btnClaim).getVisibility());
		photo.findViewById(R.id.btnClaim).performClick();
		assertToast(App.getContext().getString(R.string.txt_failure_userinput_claimchallenge_nophoto));

		CompleteChallengeActivity video = open(new CompleteChallengeActivity.BundleBuilder("203").title("Music").type(ChallengeType.VIDEO));
		// Text alone does not count as an answer for a video challenge.
		type(video, R.id.etClaimText, "my tune");
		video.findViewById(R.id.btnClaim).performClick();
		assertToast(App.getContext().getString(R.string.txt_failure_userinput_claimchallenge_novideo));

		CompleteChallengeActivity multi = open(new CompleteChallengeActivity.BundleBuilder("206").title("Rivers").type(ChallengeType.QUIZREPEAT)
				.quizMultiSelect(true).quizOptions(list(map("id", "41", "title", "Thames"))));
		multi.findViewById(R.id.btnClaim).performClick();
		// A multi-select quiz with no option picked is refused.
		assertToast("Please select at least one option.");

		CompleteChallengeActivity form = open(new CompleteChallengeActivity.BundleBuilder("213").title("Run log").type(ChallengeType.MULTIFIELD)
				.multiFields(list(map("id", "4", "title", "Steps", "type", "INTEGER"), map("id", "7", "title", "Plant", "type", "TEXT", "required", true))));
		ViewGroup inputs = form.findViewById(R.id.ltMultiFields);
		EditText steps = inputs.getChildAt(0).findViewById(R.id.etClaimField);
		// An INTEGER field holding "12x" is cleared when it loses focus, checked here by calling
		// onFocusChange directly.
		steps.setText("12x");
		form.onFocusChange(steps, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", steps.getText().toString());
		((EditText) inputs.getChildAt(1).findViewById(R.id.etClaimField)).setText("   ");
		form.findViewById(R.id.btnClaim).performClick();
		assertToast("Required field: Plant");

		shadowOf(Looper.getMainLooper()).idle();
		// None of the refused attempts above may have started a claim service.
		assertNull(app.peekNextStartedService());
	}

	@Test
	public void oddMediaIsHandledWithoutCrash() {
		// the list's adapter names the media keys; an entry with a URL but no type still loads
		new ChallengeAdapter(App.getContext(), R.layout.challenge_list_item, new ArrayList<>(),
				App.getContext().getResources().getStringArray(R.array.projection_get_challenge_list), null);
		// A media entry holding only a URL, with no type, must still show the WebView.
		CompleteChallengeActivity media = open(new CompleteChallengeActivity.BundleBuilder("201").title("Say hello").type(ChallengeType.NORMAL)
				.medias(list(map(ChallengeAdapter.MEDIAS_URL, "http://localhost:8765/guide"))));
		assertEquals(View.VISIBLE, media.findViewById(R.id.webChallengeMedia).getVisibility());

		// before Android 10, a picked video whose path cannot be resolved is refused
		CompleteChallengeActivity video = open(new CompleteChallengeActivity.BundleBuilder("203").title("Music").type(ChallengeType.VIDEO));
		// The real SDK level is saved and restored in finally, so the lowered value cannot leak
		// into other tests even if onActivityResult throws.
		int sdk = Build.VERSION.SDK_INT;
		// Lowers SDK_INT to Android 9 so the screen takes its older branch for resolving a picked
		// video's content URI to a file path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		try {
			video.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The content URI cannot be resolved to a file path, so the pick is refused with a toast
		// instead of crashing.
		assertToast("Invalid File Path");
	}
}
