package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvavik.whitelabel.R;

/**
 * Shares a completed claim. Facebook's own sharing cannot be had here, so the claim goes out as a
 * plain text share (challenge title, the user's text and the picture's address) to whichever app
 * the user picks.
 */
public class FacebookShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		StringBuilder text = new StringBuilder();
		for (String part : new String[]{intent.getStringExtra("challengeTitle"), intent.getStringExtra("message"), intent.getStringExtra("imageLarge")}) {
			if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
				text.append(text.length() > 0 ? "\n" : "").append(part.trim());
			}
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("challengeTitle"));
		share.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(Intent.createChooser(share, getString(R.string.txt_sharing_challenge_chooser)));
		finish();
	}
}
