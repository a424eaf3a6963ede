/*
 * Runs a timed recording screen. The first press starts the timer; a second press, the timer
 * reaching the limit, or leaving the screen each call stopRecording. stopRecording creates the
 * output file and hands it to StandInCamera.record. It returns the path on success and finishes
 * the activity in every case.
 */
package com.zalvavik.whitelabel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.device.StandInCamera;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records a claim video of at most "video_limit" seconds: the recording stops by itself at the
 * limit, or earlier when the user stops it. The file's path is returned in "result".
 */
public class VideoCameraActivity extends GTBaseActivity implements View.OnClickListener {

	public static final String VIDEO_LIMIT = "video_limit";
	public static final String RESULT = "result";

	/**
	 * Posts on the main looper, so stopAtLimit runs on the UI thread like the clicks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable stopAtLimit = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};
	/**
	 * Whether the record button has been pressed and not yet stopped; onClick and onPause branch
	 * on it.
	 */
	private boolean recording;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class sees it during its own onCreate.
		delaySessionCheck = true;
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_video_camera));
		// A missing extra means a limit of 10 seconds.
		int limit = getIntent().getIntExtra(VIDEO_LIMIT, 10);
		((TextView) findViewById(R.id.txtVideoLimit)).setText(String.format(getString(R.string.txt_max_video_duration),
				limit + " " + getString(R.string.txt_time_seconds)));
		findViewById(R.id.btnVideoRecord).setOnClickListener(this);
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager) {
		setContentView(R.layout.video_camera);
	}

	@Override
	public void onClick(View v) {
		if (recording) {
			stopRecording();
		} else {
			recording = true;
			((Button) v).setText(R.string.txt_video_stop);
			// The limit is in seconds, e.g. 10 becomes a 10000 ms delay. The long multiply keeps
			// large limits from overflowing an int.
			handler.postDelayed(stopAtLimit, getIntent().getIntExtra(VIDEO_LIMIT, 10) * 1000L);
		}
	}

	@Override
	public void onPause() {
		// Leaving the screen cancels the timer and, if a recording is running, stops it and
		// finishes.
		handler.removeCallbacks(stopAtLimit);
		if (recording) stopRecording();
		super.onPause();
	}

	private void stopRecording() {
		// Removing the timer first keeps a manual stop from being followed by a second stop at the
		// limit.
		handler.removeCallbacks(stopAtLimit);
		recording = false;
		File video = FileUtil.makeOutputMediaFile(FileUtil.MediaType.VIDEO, this);
		try {
			// A missing file or a false return from record shows the camera error and sets no
			// result; an IOException does the same.
			if (video != null && StandInCamera.record(this, video)) {
				setResult(RESULT_OK, new Intent().putExtra(RESULT, video.getAbsolutePath()));
			} else {
				App.toastMsg(getString(R.string.txt_error_camera_unavailable));
			}
		} catch (IOException e) {
			App.toastMsg(getString(R.string.txt_error_camera_unavailable));
		}
		// The activity closes whether or not a video was saved.
		finish();
	}
}
