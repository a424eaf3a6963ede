/*
 * Shows one image, video or audio item whose URL, optional link, type and crop mode come from a
 * MediaPreviewActivity parent. onAttach keeps the parent, and onActivityCreated copies those
 * values into the data map and calls displayData. displayData loads images through Glide with a
 * zoom attacher, or plays media in a VideoView with controls. When a link URL exists, the view
 * becomes a tap target that opens the link in a web popup, and no zoom or playback is set up.
 * mMediaLoaded is shared with the load listeners and keeps a later displayData from reloading the
 * image.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDataFragment;
import com.zalvavik.whitelabel.ui.MediaPreviewActivity.MediaPreviewType;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class MediaPreviewFragment extends GTDataFragment {
	/**
	 * Keys under which the parent's values are stored in the data map.
	 */
	public static String CENTER_CROP = "media.centerCrop";
	public static String MEDIA_URL	 = "media.url";
	public static String LINK_URL	 = "media.linkUrl";
	public static String MEDIA_TYPE	 = "media.type";
	public static String PLAYTIME_TAG= "media.playtime";
		
	protected VideoView mVideoView;
	protected MediaPreviewActivity mediaPreviewParent;
	protected PhotoViewAttacher mAttacher;
	
	protected boolean mMediaLoaded	 = false;

	@Override
	protected String[] getDataProjectionArray() {
		return new String[0];
	}
	
	/**
	 * Returns true without fetching anything; the content is supplied by the parent in
	 * onActivityCreated.
	 */
	@Override
	protected boolean getData() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.media_fragment, container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// With any other parent, mediaPreviewParent stays null and onActivityCreated displays
		// nothing.
		if (parent instanceof MediaPreviewActivity) {
			mediaPreviewParent = (MediaPreviewActivity)parent;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mediaPreviewParent != null) {
			if (data == null) data = new MultiMap();
			String url = mediaPreviewParent.getMediaUrl();
			if(url != null) data.putString(MEDIA_URL, url);
			String linkurl = mediaPreviewParent.getLinkUrl();
			if(linkurl != null) data.putString(LINK_URL, linkurl);
			MediaPreviewType mediaType = mediaPreviewParent.getMediaPreviewType();
			// Stored by name so displayData can restore the enum with valueOf.
			if(mediaType != null) data.putString(MEDIA_TYPE, mediaType.toString());
			data.putBoolean(CENTER_CROP, mediaPreviewParent.isCenterCrop());
			displayData(data);
		}
	}

	@Override
	public void displayData(MultiMap _data) {
		super.displayData(_data);
		final View rootView = getView();

		if (rootView == null) return;


		// Defaults to IMAGE when no type is stored; an unknown name makes valueOf throw
		// IllegalArgumentException.
		MediaPreviewType mediaType = MediaPreviewType.IMAGE;
		String mediaTypeVal = _data.getString(MEDIA_TYPE);
		if (mediaTypeVal != null) mediaType = MediaPreviewType.valueOf(mediaTypeVal);

		final String mediaUrl = _data.getString(MEDIA_URL);
		final String linkUrl = _data.getString(LINK_URL);
		final boolean centerCrop = _data.getBoolean(CENTER_CROP);
		
		final ImageView imgFullPhotoView = (ImageView)rootView.findViewById(R.id.imgImage);
        mVideoView = (VideoView)rootView.findViewById(R.id.vidPlayer);

		switch(mediaType) {
		case VIDEO:
		case AUDIO:
			imgFullPhotoView.setVisibility(View.GONE);
			mVideoView.setVisibility(View.VISIBLE);
			if (mVideoView != null) {
				// With a link, nothing is played: the spinner is hidden and a tap opens the link.
				if (linkUrl != null) {
					mVideoView.setOnClickListener(this);
					ComponentUtil.setVisibility(rootView, R.id.prgLoading, View.GONE);
				}
				else {
					mVideoView.setVideoURI(Uri.parse(mediaUrl));

		            // Create media controller
					final MediaController controller = new MediaController(mediaPreviewParent);
					controller.setMediaPlayer(mVideoView);
		            mVideoView.setMediaController(controller);
		            controller.show();

		            // Once prepared, the spinner is hidden and playback starts automatically.
		            mVideoView.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							ComponentUtil.setVisibility(rootView, R.id.prgLoading, View.INVISIBLE);
							mMediaLoaded = true;
							mVideoView.start();
						}
					});
		            
		            mVideoView.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Rewinds and shows the controls again, so the item can be replayed.
							mVideoView.seekTo(0);
							controller.show();
						}
					});
				}
			}
        	break;
		case IMAGE:
		default: 
			if (imgFullPhotoView != null && linkUrl != null) imgFullPhotoView.setOnClickListener(this);
			// Skips the load once the media has loaded or when the URL is null or empty.
			if (!mMediaLoaded && !TextUtils.isEmpty(mediaUrl)) {	
				ComponentUtil.setVisibility(rootView, R.id.prgLoading, View.GONE);
			    final CircularProgressDrawable cpd = new CircularProgressDrawable(getContext());
			    cpd.setStyle(CircularProgressDrawable.DEFAULT);
			    cpd.start();

			    Glide.with(getContext())
						.load(mediaUrl)
						.apply(centerCrop ? RequestOptions.centerCropTransform() : RequestOptions.fitCenterTransform())
						.signature(new ObjectKey(mediaUrl))
						.placeholder(cpd)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
									Target<Drawable> target, boolean isFirstResource) {
								// Returning false lets Glide handle the failure itself.
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource,
									Object model, Target<Drawable> target,
									DataSource dataSource, boolean isFirstResource) {
								// Zoom is attached only without a link, since with a link taps
								// open the link instead.
								if (linkUrl == null) {
									mAttacher = new PhotoViewAttacher(imgFullPhotoView);
								}
								mMediaLoaded = true;
								// Returning false lets Glide put the drawable into the view.
								return false;
							}
						}).into(imgFullPhotoView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only image and video taps count; a missing data map or an empty link is ignored.
		if (v.getId() == R.id.imgImage || v.getId() == R.id.vidPlayer) {
			if (data == null) return;
			String url = data.getString(LINK_URL);
			if (!TextUtils.isEmpty(url)) {
				openWebView(url);
			}
		}
	}

    @Override
	public void onSaveInstanceState(Bundle bundle) {
    	if (bundle != null) super.onSaveInstanceState(bundle);
        bundle.putInt(PLAYTIME_TAG, mVideoView.getCurrentPosition());
    }
	
	@Override
	public void onStop() {
		super.onStop();
		// Playback is stopped both here and in onDestroy whenever the video view exists.
		if (mVideoView != null) mVideoView.stopPlayback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) mVideoView.stopPlayback();
	}
	
	/**
	 * Opens the link in PopupWebviewActivity with a fixed title.
	 */
	private void openWebView(String url) {
    	Log.d("VC: URL for webview",url);
        Bundle b = new Bundle();
        b.putString("title", "VIEW MEDIA");
        b.putString("url", url);
		gotoActivity(PopupWebviewActivity.class, b);
	}
}
