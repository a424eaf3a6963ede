package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shows the extra "message" as a toast of the length "toastLength" and closes; opened from a
 * notification.
 */
public class SimpleToastActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, getIntent().getIntExtra("toastLength", Toast.LENGTH_SHORT)).show();
		}
		finish();
	}
}
