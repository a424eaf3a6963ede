/*
 * Binds each topic record, a MultiMap row, into a list row with its title, description, banner,
 * challenge progress bar and one call-to-action button. The constructor fills the shared static
 * keys that every later lookup uses. setupView attaches the caller's click listener to the button.
 * getView then refreshes every widget on each bind and tags clickable views with the row position.
 * updateJoinedStatus and updateProgress change one record in place and call notifyDataSetChanged,
 * so the changed state reaches the screen through getView.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.TextUtil;

import java.util.List;

public class TopicAdapter extends GTListAdapter {

    /**
     * These keys are static, so every TopicAdapter instance shares them and the most recently
     * constructed adapter decides which keys all instances use; they hold no values until the
     * first constructor runs.
     */
    public static String ID;
    public static String TITLE;
    public static String DESCRIPTION;
    public static String EXPIRED_AT;
    public static String CREATED_AT;
    public static String BANNER;
    public static String ICON;
    public static String PRIVATE;
    public static String UNLOCKABLE;
    public static String EXPIRED;
    public static String CHALLENGE_NO;
    public static String CLAIM_NO;
    public static String PLAYER_NO;
    public static String JOINED;
    public static String CHALLENGE_COMPLETED;

    /**
     * These are resource ids, not resources; getView resolves them through res each time it binds
     * a row.
     */
    private int placeholderGameResId;
    private int placeholderGameNoPhotoResId;

    private int btnGameStartTextResId;
    private int btnGameContinueTextResId;
    private int btnGameCompletedTextResId;
    private int btnGameExpiredTextResId;
    private int btnGameLockedTextResId;

    private int btnCtaColorResId;
    private int btnInactiveColorResId;

    private View.OnClickListener onClickListener;

    /**
     * The listener is stored here and not called directly: setupView hands it to each row's
     * button, and the handler reads the button tag to find the row.
     */
    public TopicAdapter(Context context, int textViewResourceId, List<MultiMap> items,
                        String[] keys, View.OnClickListener listener) {
        super(context, textViewResourceId, items, keys);

        this.onClickListener = listener;

        placeholderGameResId = R.drawable.placeholder_banner_image_loading;
        placeholderGameNoPhotoResId = R.drawable.placeholder_game_banner;

        btnGameStartTextResId = R.string.txt_topic_btn_start;
        btnGameContinueTextResId = R.string.txt_topic_btn_continue;
        btnGameCompletedTextResId = R.string.txt_topic_btn_completed;
        btnGameExpiredTextResId = R.string.txt_topic_btn_expired;
        btnGameLockedTextResId = R.string.txt_topic_btn_locked;

        btnCtaColorResId = R.color.btn_cta;
        btnInactiveColorResId = R.color.btn_inactive;

        // Each getNext call supplies the next key, so the order of these assignments must match
        // the order of the keys the superclass reads.
        ID = fields.getNext();
        TITLE = fields.getNext();
        DESCRIPTION = fields.getNext();
        EXPIRED_AT = fields.getNext();
        CREATED_AT = fields.getNext();
        BANNER = fields.getNext();
        ICON = fields.getNext();
        PRIVATE = fields.getNext();
        UNLOCKABLE = fields.getNext();
        EXPIRED = fields.getNext();
        CHALLENGE_NO = fields.getNext();
        CLAIM_NO = fields.getNext();
        PLAYER_NO = fields.getNext();
        JOINED = fields.getNext();
        CHALLENGE_COMPLETED = fields.getNext();
    }

    @Override
    protected View setupView(int position, View convertView, ViewGroup parent) {
        // Only the listener is wired here; text, colour and tag depend on the record, so getView
        // sets them on every bind.
        View resultView = super.setupView(position, convertView, parent);

        Button ctaButton = (Button) ViewHolder.get(resultView, R.id.btGItemCta);
        if (ctaButton != null) {
            ctaButton.setOnClickListener(onClickListener);
        }

        return resultView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        if (view == null) {
            return null;
        }

        // getView reads the record straight from the list, so edits made to the map by the update
        // methods show on the next redraw.
        final MultiMap map = items.get(position);

        boolean joined = map.getBoolean(JOINED);

        View baseView = ViewHolder.get(view, R.id.lltGItemBase);
        // Only joined topics get a position tag on the row base, so a handler can use the tag to
        // separate joined rows from others; a recycled row that is not joined loses its old tag.
        if (baseView != null) {
            baseView.setTag(joined ? position : null);
        }

        TextView titleTV = (TextView) ViewHolder.get(view, R.id.txtGItemTitle);
        TextView descTV = (TextView) ViewHolder.get(view, R.id.txtGItemDescription);
        if (titleTV != null) {
            titleTV.setText(map.getString(TITLE));
            titleTV.setTag(position);
        }

        if (descTV != null) {
            String desc = map.getString(DESCRIPTION);
            if (!TextUtils.isEmpty(desc)) {
                descTV.setText(desc);
                TextUtil.setLinkableText(descTV, desc);
                descTV.setTag(position);
                descTV.setVisibility(View.VISIBLE);
            } else {
                descTV.setVisibility(View.GONE);
            }
        }

        ImageView bannerIV = (ImageView) ViewHolder.get(view, R.id.imgGItemBanner);
        if (bannerIV != null) {
            // The loading placeholder is set before the URL is checked, so a recycled row never
            // shows the previous topic's banner while the new image loads.
            bannerIV.setImageDrawable(res.getDrawable(placeholderGameResId));

            String photoUrl = map.getString(BANNER, true);
            if (!TextUtils.isEmpty(photoUrl)) {
                DisplayUtil.bindUrlImage(bannerIV, photoUrl, placeholderGameResId, context);
                bannerIV.setTag(position);
            } else {
                bannerIV.setImageDrawable(res.getDrawable(placeholderGameNoPhotoResId));
                bannerIV.setTag(null);
            }
        }

        final int totalChallengeNo = map.getInt(CHALLENGE_NO);
        final int completedNo = map.getInt(CHALLENGE_COMPLETED);

        View progressBar = ViewHolder.get(view, R.id.lltProgressBar);
        TextView progressText = (TextView) ViewHolder.get(view, R.id.txtProgressBarText);

        if (progressBar != null && progressText != null) {
            // For example, with 3 of 4 challenges done on a display 1080 pixels wide, the bar is
            // 0.75 × 1016 = 762 pixels.
            int progressWidth = getProgressBarWidth(completedNo, totalChallengeNo);

            ViewGroup.LayoutParams progressParams = progressBar.getLayoutParams();
            progressParams.width = progressWidth;
            progressBar.requestLayout();

            progressText.setText(completedNo + "/" + totalChallengeNo + " " + res.getString(R.string.txt_topic_kpi_challenges) + " " + res.getString(R.string.txt_topic_btn_completed));
        }

        Button ctaButton = (Button) ViewHolder.get(view, R.id.btGItemCta);
        if (ctaButton != null) {
            boolean unlockable = map.getBoolean(UNLOCKABLE);
            boolean isPrivate = map.getBoolean(PRIVATE);
            boolean isExpired = map.getBoolean(EXPIRED);

            // The background and tag are reset on every bind because recycled buttons may still
            // carry the inactive colour from an expired or locked row, or the position of a
            // joined or startable one; an expired or locked button keeps no position.
            ctaButton.setBackgroundResource(btnCtaColorResId);
            ctaButton.setTag(null);

            if (joined) {
                // A joined topic with 5 of 5 challenges done shows the completed label; 4 of 5
                // shows continue. Both keep the position tag, so they stay clickable rows.
                if (completedNo == totalChallengeNo) {
                    ctaButton.setText(btnGameCompletedTextResId);
                    ctaButton.setContentDescription(res.getString(R.string.contentdesc_topic_completed));
                } else {
                    ctaButton.setText(btnGameContinueTextResId);
                    ctaButton.setContentDescription(res.getString(R.string.contentdesc_topic_continue));
                }
                ctaButton.setTag(position);
            } else if (isExpired) {
                ctaButton.setText(btnGameExpiredTextResId);
                ctaButton.setBackgroundResource(btnInactiveColorResId);
                ctaButton.setContentDescription(res.getString(R.string.contentdesc_topic_expired));
            } else if (unlockable || isPrivate) {
                ctaButton.setText(btnGameLockedTextResId);
                ctaButton.setBackgroundResource(btnInactiveColorResId);
                ctaButton.setContentDescription(res.getString(R.string.contentdesc_topic_locked));
            } else {
                ctaButton.setText(btnGameStartTextResId);
                ctaButton.setContentDescription(res.getString(R.string.contentdesc_topic_startnow));
                ctaButton.setTag(position);
            }
        }
        return view;
    }

    /**
     * The width is the completed fraction times the full display width minus 64 pixels. It uses
     * the display rather than the parent view, so the bar scales to the screen and not to the
     * row's real width.
     */
    public int getProgressBarWidth(int completedNo, int totalNo) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return (int) (((double) completedNo / (double) totalNo) * (display.getWidth() - 64));
    }

    /**
     * The JOINED flag is flipped only when addChallengeNo is true and the record already has the
     * key. Either way the list is redrawn, so calling with false only refreshes the rows.
     */
    public void updateJoinedStatus(int index, boolean addChallengeNo) {
        MultiMap map = (MultiMap) getItem(index);
        if (addChallengeNo && map.containsKey(JOINED)) {
            map.putBoolean(JOINED, !map.getBoolean(JOINED));
        }

        notifyDataSetChanged();
    }

    /**
     * The count goes up by one only when the record has the key. Nothing caps it at CHALLENGE_NO,
     * and getView shows the completed label only when the two are exactly equal.
     */
    public void updateProgress(int index) {
        MultiMap map = (MultiMap) getItem(index);
        if (map.containsKey(CHALLENGE_COMPLETED)) {
            map.putInt(CHALLENGE_COMPLETED, map.getInt(CHALLENGE_COMPLETED) + 1);
        }

        notifyDataSetChanged();
    }
}
