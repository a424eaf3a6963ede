/*
 * Loads one reward by the object id and shows it. onCreate sets the title and sends a getReward
 * request with the reward projection. The weakly held handler then passes a successful reply to
 * displayData, or toasts the server's error. The key constants are read from the same projection
 * array that the request sends.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.lang.ref.WeakReference;

/**
 * One achievement: its image (with the locked overlay until it is earned), name, whether it is
 * earned, and its description. Opened with GTDetailActivity.generateParameterBundle(rewardId).
 */
public class AchievementProfileActivity extends GTDetailActivity {

	/**
	 * Keys into the reply MultiMap, fixed once when the class loads.
	 */
	public static final String NAME;
	public static final String DESCRIPTION;
	public static final String IMG_LRG;
	public static final String EARNED;

	static {
		// Read in the order of projection_get_reward.
		ProjectionList projection = new ProjectionList(R.array.projection_get_reward);

		NAME = projection.getNext();
		DESCRIPTION = projection.getNext();
		IMG_LRG = projection.getNext();
		EARNED = projection.getNext();
	}

	@Override
	protected String[] getDataProjectionArray() {
		// This is the array the static block reads, so the request asks for the fields whose keys
		// NAME, DESCRIPTION, IMG_LRG and EARNED hold.
		return getResources().getStringArray(R.array.projection_get_reward);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.achievement_profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setABTitle(getString(R.string.title_achievements));

		// Nothing is shown until the reply reaches AchievementHandler.processMessage.
		new API(new AchievementHandler(this), getDataProjectionArray()).getReward(getObjectId());
	}

	private void displayData(MultiMap data) {
		ComponentUtil.setText((TextView) findViewById(R.id.txtAchievementName), data.getString(NAME));
		ComponentUtil.setText((TextView) findViewById(R.id.txtAchievementDescription), data.getString(DESCRIPTION));

		// This one flag drives both the status text and the lock overlay: earned hides the overlay
		// (GONE), otherwise it stays VISIBLE.
		boolean earned = data.getBoolean(EARNED);
		ComponentUtil.setText((TextView) findViewById(R.id.txtAchievementStatus),
				getString(earned ? R.string.txt_achievement_earned : R.string.txt_achievement_locked));
		ComponentUtil.setVisibility(findViewById(R.id.imgAchievementProfileLocked), earned ? View.GONE : View.VISIBLE);

		String image = data.getString(IMG_LRG);
		// With no image URL nothing is bound, and the view keeps what the layout gives it.
		if (!TextUtils.isEmpty(image)) {
			DisplayUtil.bindUrlImage((ImageView) findViewById(R.id.imgAchievementProfile), image, R.drawable.placeholder_reward_loading, this);
		}
	}

	/**
	 * Shows the achievement, or the server's error; the activity is held weakly.
	 */
	private static class AchievementHandler extends PauseHandler {
		private final WeakReference<AchievementProfileActivity> activityWR;

		AchievementHandler(AchievementProfileActivity activity) {
			activityWR = new WeakReference<AchievementProfileActivity>(activity);
		}

		@Override
		protected void processMessage(Message msg) {
			AchievementProfileActivity activity = activityWR.get();
			if ((msg == null) || (msg.getData() == null) || (activity == null)) {
				return;
			}

			// The reply MultiMap travels under the "result" key of the message data; a message
			// without one is ignored.
			MultiMap result = (MultiMap) msg.getData().getSerializable("result");
			if (result == null) {
				return;
			}
			// Only the success code shows data. Any other code toasts the error string when there
			// is one, and is otherwise dropped silently.
			if (result.getInt(C.api.keyName.code) == C.api.resultCode.success) {
				activity.displayData(result);
			} else if (result.getString(C.api.keyName.error) != null) {
				App.toastMsg(result.getString(C.api.keyName.error));
			}
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return true;
		}
	}
}
