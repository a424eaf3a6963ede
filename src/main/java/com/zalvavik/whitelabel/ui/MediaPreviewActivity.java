/*
 * Carries one media item's settings from caller to screen through a Bundle. The caller fills a
 * ParameterBundleBuilder and launches with its Bundle. unpackParamBundle copies each key into a
 * field, and the getters hand those fields to whatever the media_preview layout hosts.
 * onSaveInstanceState copies the launch extras into the saved state, so the same keys are there on
 * recreation.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;

/**
 * Full-screen preview of one photo, video or audio clip (MediaPreviewFragment), opened with the
 * bundle of ParameterBundleBuilder. With a link URL, a tap on the media opens that page instead.
 */
public class MediaPreviewActivity extends GTBaseActivity {
    private static final String MEDIA_URL = "mediaPreview.mediaUrl";
    private static final String LINK_URL = "mediaPreview.linkUrl";
    private static final String MEDIA_TYPE = "mediaPreview.mediaType";
    private static final String TITLE = "mediaPreview.title";
    /**
     * No builder method sets this key, so getBoolean gives false unless the bundle was filled by
     * hand.
     */
    private static final String CENTER_CROP = "mediaPreview.centerCrop";

    public enum MediaPreviewType {
        IMAGE, VIDEO, AUDIO
    }

    /**
     * Every setter writes into one Bundle and returns the builder. build returns that same Bundle,
     * so later setter calls still change it.
     */
    public static class ParameterBundleBuilder {
        private final Bundle bundle = new Bundle();

        public ParameterBundleBuilder(String mediaUrl) {
            bundle.putString(MEDIA_URL, mediaUrl);
        }

        public ParameterBundleBuilder linkUrl(String linkUrl) {
            bundle.putString(LINK_URL, linkUrl);
            return this;
        }

        public ParameterBundleBuilder mediaType(MediaPreviewType mediaType) {
            bundle.putSerializable(MEDIA_TYPE, mediaType);
            return this;
        }

        public ParameterBundleBuilder title(String title) {
            bundle.putString(TITLE, title);
            return this;
        }

        public Bundle build() {
            return bundle;
        }
    }

    private String mediaUrl;
    private String linkUrl;
    private MediaPreviewType mediaPreviewType;
    private String title;
    private boolean centerCrop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null title leaves the action bar title untouched, since setABTitle is not called.
        if (title != null) {
            setABTitle(title);
        }
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
        // Only inflates the layout; no fragment is added in code.
        setContentView(R.layout.media_preview);
    }

    @Override
    protected boolean unpackParamBundle(Bundle paramBundle) {
        // When the base class rejects the bundle, no field is read and false is passed on.
        if (!super.unpackParamBundle(paramBundle)) {
            return false;
        }
        mediaUrl = paramBundle.getString(MEDIA_URL);
        linkUrl = paramBundle.getString(LINK_URL);
        // An absent type gives null here, and the cast of null passes.
        mediaPreviewType = (MediaPreviewType) paramBundle.getSerializable(MEDIA_TYPE);
        title = paramBundle.getString(TITLE);
        centerCrop = paramBundle.getBoolean(CENTER_CROP);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without launch extras nothing is added, and outState holds only what
        // super.onSaveInstanceState put there.
        if (getIntent().getExtras() != null) {
            outState.putAll(getIntent().getExtras());
        }
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public MediaPreviewType getMediaPreviewType() {
        return mediaPreviewType;
    }

    public String getTitleText() {
        return title;
    }

    public boolean isCenterCrop() {
        return centerCrop;
    }
}
