/*
 * Announces a just-earned achievement from the intent extras and closes when clicked. onCreate
 * fills the name, description and image views, or finishes at once when there are no extras. The
 * layout is set in setupFragments rather than onCreate.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

/**
 * Announces an achievement just earned: its name, picture and the text shown once it is earned,
 * from the extras "name", "imageLarge" and "descriptionAfter".
 */
public class AchievementUnlockedActivity extends GTBaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it already holds true while the base creation runs.
		delaySessionCheck = true;
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_achievement_unlocked));
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show; the return keeps the view setup below from
		// reading a null bundle.
		if (extras == null) {
			finish();
			return;
		}
		ComponentUtil.setText((TextView) findViewById(R.id.txtAchievementName), extras.getString("name"));
		ComponentUtil.setText((TextView) findViewById(R.id.txtAchievementDesc), extras.getString("descriptionAfter"));
		String image = extras.getString("imageLarge");
		if (image != null) {
			DisplayUtil.bindUrlImage((ImageView) findViewById(R.id.imgAchievement), image, R.drawable.placeholder_reward_loading, this);
		}
		findViewById(R.id.btnAchievementClose).setOnClickListener(this);
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager) {
		setContentView(R.layout.achievement_unlocked);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
