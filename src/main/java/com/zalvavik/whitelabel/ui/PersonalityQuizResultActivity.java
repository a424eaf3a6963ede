/*
 * Shows a personality result passed in the intent extras under the three TAG_ keys. After
 * super.onCreate, the extras' name and description fill the text views. The image is loaded from
 * its URL only when one is given.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.util.DisplayUtil;

/**
 * Shows the result of a personality-quiz topic: the name, description and image of the
 * personality the player's answers gave.
 */
public class PersonalityQuizResultActivity extends GTBaseActivity {
    /**
     * Public so the launching screen can fill the extras under the same keys.
     */
    public static final String TAG_NAME = "personalityQuiz.name";
    public static final String TAG_DESCRIPTION = "personalityQuiz.description";
    public static final String TAG_IMAGE = "personalityQuiz.image";

    @Override
    protected void setupFragments(FragmentManager fm) {
        setContentView(R.layout.personality_quiz_result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setABTitle(getString(R.string.title_personality_quiz_result));

        Bundle b = getIntent().getExtras();
        // Without extras the views keep their layout content and only the title is set.
        if (b == null)
            return;
        ((TextView) findViewById(R.id.txtPersonalityQuizName)).setText(b.getString(TAG_NAME));
        ((TextView) findViewById(R.id.txtPersonalityQuizDescription)).setText(b.getString(TAG_DESCRIPTION));
        String image = b.getString(TAG_IMAGE);
        // Binding is skipped for a null or empty URL. Otherwise the placeholder shows until the
        // image loads.
        if (!TextUtils.isEmpty(image))
            DisplayUtil.bindUrlImage((ImageView) findViewById(R.id.imgPersonalityQuizResult), image,
                    R.drawable.placeholder_reward_loading, this);
    }
}
