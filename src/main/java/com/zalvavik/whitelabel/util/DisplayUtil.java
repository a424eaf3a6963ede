/*
 * Helpers for showing images and web content in Android views. The Glide binders load URLs or
 * drawable resources into an ImageView with a spinner placeholder. The BitmapFactory helpers
 * decode files, resources or streams in two passes: decodeBounds reads only the size and picks a
 * sample factor, then decodeSampledBitmapWithOptions decodes the pixels with the same Options
 * object, so the two run in that order on one Options. ImageViewUpdateThread runs that decode on a
 * background thread and posts the result to a weakly held ImageView. activateWebView sets up a
 * WebView with clients that open intent: links and move full-screen video into a separate layout.
 */
package com.zalvavik.whitelabel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.exception.GTWrapperException;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class DisplayUtil {

    /**
     * Used for both sides by getActualScaledBitmapFromFile: a 4000x3000 photo gets inSampleSize 8
     * (3000/400 = 7.5, rounded), so it decodes to 500x375.
     */
    private static int UPLOAD_WIDTH_HEIGHT_LIMIT = 400;

    /**
     * These values are read once, when the class loads, through App.getContext(), so the App
     * context must exist before anything in this class is first used. Later rotation or size
     * changes do not update them.
     */
    private static int DISPLAY_WIDTH_LIMIT = App.getContext().getResources().getDisplayMetrics().widthPixels;
    private static int DISPLAY_HEIGHT_LIMIT = App.getContext().getResources().getDisplayMetrics().heightPixels;
    private static boolean USE_HIGH_QUALITY = App.getContext().getResources().getBoolean(R.bool.setting_bg_use_high_quality);

    /**
     * Same as the five-argument form with skipCache false, so the memory cache stays in use.
     */
    public static void bindUrlImage(final ImageView iv, String url, int errorImgResId, Context context) {
        bindUrlImage(iv, url, errorImgResId, false, context);
    }

    /**
     * Loads url into iv center-cropped, with a spinning placeholder, and swaps to errorImgResId on
     * failure. skipCache bypasses only Glide's memory cache; the disk cache is still used.
     */
    public static void bindUrlImage(final ImageView iv, String url, final int errorImgResId, boolean skipCache, Context context) {
        // Any null argument returns before a request starts, so iv keeps whatever it showed.
        if (iv == null || url == null || context == null) return;
        // A new drawable is made for each call, because each request stops its own spinner in the
        // listener below.
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStyle(CircularProgressDrawable.LARGE);
        circularProgressDrawable.start();

        // The ObjectKey signature ties the cache entry to the url string. thumbnail(0.5f) shows a
        // half-size load first, and the full image then crossfades in.
        Glide.with(context)
                .load(url)
                .centerCrop()
                .signature(new ObjectKey(url))
                .placeholder(circularProgressDrawable)
                .error(errorImgResId)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load stops the spinner too; Glide then shows the error image.
                        circularProgressDrawable.stop();
                        // Returning false leaves Glide to put the error drawable on the view; true
                        // would mean the listener had handled it.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Stops the animation once the image replaces the placeholder; returning
                        // false lets Glide set the drawable on the view itself.
                        circularProgressDrawable.stop();
                        return false;
                    }
                })
                .thumbnail(0.5f)
                .skipMemoryCache(skipCache)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv);
    }

    /**
     * Loads a drawable resource into iv with both caches off, so every call decodes the resource
     * again.
     */
    public static void bindResourceImage(final ImageView iv, int imageRes, int errorImgResId, Context context) {
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStyle(CircularProgressDrawable.LARGE);
        circularProgressDrawable.start();

        Glide.with(context)
                .load(imageRes)
                .centerCrop()
                .placeholder(circularProgressDrawable)
                .dontAnimate()
                .skipMemoryCache(true)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.NONE)    //no caching
                .into(iv);
    }

    /**
     * Same load as bindResourceImage, but the drawable goes to the view's background through a
     * custom target, so it sits behind any image content of iv. The no-argument CustomTarget asks
     * Glide for the original size.
     */
    public static void bindResourceBackgroundImage(final ImageView iv, int imageRes, int errorImgResId, Context context) {
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStyle(CircularProgressDrawable.LARGE);
        circularProgressDrawable.start();

        Glide.with(context)
                .load(imageRes)
                .centerCrop()
                .placeholder(circularProgressDrawable)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)    //no caching
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        iv.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    public static boolean urlIsGif(String urlString) {
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            if (path == null)
                return false;

            int pos = path.lastIndexOf('.');
            if (pos < 0)
                return false;

            final String ext = path.substring(pos);
            return ".gif".equals(ext.toLowerCase());
        } catch (MalformedURLException ex) {
            // A malformed URL is passed to the app's exception handler with these flags set, and
            // counts as not a GIF.
            App.resolveException(new GTWrapperException(ex).silence().submerge().hideDetail().belayReport());
            return false;
        }
    }

    public static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Fills a new Point with the display's width in x and height in y, in pixels.
     */
    public static Point getScreenDimensions(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int getScreenWidth(Display display) {
        return getScreenDimensions(display).x;
    }

    /**
     * Divides the pixel width by the density: 1080 px at density 3.0 is 360 dp.
     */
    public static float getScreenWidthInDP(Display display, DisplayMetrics displayMetrics) {
        PixelDPConverter converter = new PixelDPConverter(displayMetrics);
        return converter.getDPFromPixels(getScreenWidth(display));
    }

    public static class PixelDPConverter {
        private DisplayMetrics metrics;

        public PixelDPConverter(DisplayMetrics displayMetrics) {
            metrics = displayMetrics;
        }

        /**
         * The cast truncates toward zero: 10.5 dp at density 1.5 is 15.75, returned as 15.
         */
        public int getPixelsFromDP(float dp) {
            return (int) (dp * metrics.density);
        }

        public float getDPFromPixels(int pixels) {
            return pixels / metrics.density;
        }
    }

    /**
     * Decodes a file for upload, sampled so its shorter side lands near UPLOAD_WIDTH_HEIGHT_LIMIT;
     * a null path gives null.
     */
    public static Bitmap getActualScaledBitmapFromFile(String path) {
        return DisplayUtil.decodeSampledBitmapFromFile(path, UPLOAD_WIDTH_HEIGHT_LIMIT, UPLOAD_WIDTH_HEIGHT_LIMIT);
    }

    /**
     * The file, resource and stream overloads fill the unused source arguments with null or 0 and
     * forward to decodeSampledBitmap; the shorter forms pass lowQuality false.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile(path, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, boolean lowQuality) {
        return decodeSampledBitmap(DecodeSourceType.FILE, path, null, 0, null, reqWidth, reqHeight, lowQuality);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, boolean lowQuality) {
        return decodeSampledBitmap(DecodeSourceType.RESOURCE, null, res, resId, null, reqWidth, reqHeight, lowQuality);
    }

    public static Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromInputStream(is, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight, boolean lowQuality) {
        return decodeSampledBitmap(DecodeSourceType.STREAM, null, null, 0, is, reqWidth, reqHeight, lowQuality);
    }

    /**
     * Two passes over the same source. The first reads only the bounds to pick inSampleSize, and
     * the second decodes the pixels with that factor. A stream is buffered and marked first, and
     * reset between the passes, so the second pass reads it from the start again. Returns null when
     * the source for the given type is missing.
     */
    public static Bitmap decodeSampledBitmap(DecodeSourceType type, String path, Resources res, int resId, InputStream is, int reqWidth, int reqHeight, boolean lowQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Wrapping gives the stream mark and reset support whatever the caller passed. The mark
        // limit lets the buffer keep every byte the bounds pass reads.
        if (type == DecodeSourceType.STREAM && is != null) {
            is = new BufferedInputStream(is);
            is.mark(Integer.MAX_VALUE);
        }

        if (decodeBounds(options, type, path, res, resId, is, reqWidth, reqHeight)) {
            try {
                if (type == DecodeSourceType.STREAM) is.reset();
            } catch (IOException e) {
                // If the stream cannot rewind, no pixel decode is attempted.
                return null;
            }
            return decodeSampledBitmapWithOptions(options, type, path, res, resId, is, lowQuality);
        } else {
            return null;
        }
    }

    /**
     * The bounds-only overloads pass 0 for both sizes, so they fill outWidth and outHeight and
     * leave inSampleSize as the caller set it.
     */
    public static boolean decodeBoundsFromFile(BitmapFactory.Options options, String path) {
        return decodeBoundsFromFile(options, path, 0, 0);
    }

    public static boolean decodeBoundsFromFile(BitmapFactory.Options options, String path, int reqWidth, int reqHeight) {
        return decodeBounds(options, DecodeSourceType.FILE, path, null, 0, null, reqWidth, reqHeight);
    }

    public static boolean decodeBoundsFromResource(BitmapFactory.Options options, Resources res, int resId) {
        return decodeBoundsFromResource(options, res, resId, 0, 0);
    }

    public static boolean decodeBoundsFromResource(BitmapFactory.Options options, Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeBounds(options, DecodeSourceType.RESOURCE, null, res, resId, null, reqWidth, reqHeight);
    }

    public static boolean decodeBoundsFromInputStream(BitmapFactory.Options options, InputStream is) {
        return decodeBoundsFromInputStream(options, is, 0, 0);
    }

    public static boolean decodeBoundsFromInputStream(BitmapFactory.Options options, InputStream is, int reqWidth, int reqHeight) {
        return decodeBounds(options, DecodeSourceType.STREAM, null, null, 0, is, reqWidth, reqHeight);
    }

    /**
     * Setting inJustDecodeBounds makes the decode call fill only outWidth, outHeight and
     * outMimeType, without allocating pixels. True means that the source argument for type was
     * present, not that the decode succeeded.
     */
    public static boolean decodeBounds(BitmapFactory.Options options, DecodeSourceType type, String path, Resources res, int resId, InputStream is, int reqWidth, int reqHeight) {
        options.inJustDecodeBounds = true;
        options.inInputShareable = true;
        options.inPurgeable = true;

        switch (type) {
            case FILE:
                if (path == null) return false;
                BitmapFactory.decodeFile(path, options);
                break;
            case RESOURCE:
                // A resId of 0 counts as missing, since 0 is never a valid resource id.
                if (res == null || resId == 0) return false;
                BitmapFactory.decodeResource(res, resId, options);
                break;
            case STREAM:
                if (is == null) return false;
                BitmapFactory.decodeStream(is, null, options);
                break;
        }

        // The sample factor is computed only when both sizes are positive; otherwise inSampleSize
        // keeps its value, which is 1 on a new Options.
        if (reqWidth > 0 && reqHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        return true;
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromFile(BitmapFactory.Options options, String path) {
        return decodeSampledBitmapWithOptionsFromFile(options, path, false);
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromFile(BitmapFactory.Options options, String path, boolean lowQuality) {
        return decodeSampledBitmapWithOptions(options, DecodeSourceType.FILE, path, null, 0, null, lowQuality);
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromResource(BitmapFactory.Options options, Resources res, int resId) {
        return decodeSampledBitmapWithOptionsFromResource(options, res, resId, false);
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromResource(BitmapFactory.Options options, Resources res, int resId, boolean lowQuality) {
        return decodeSampledBitmapWithOptions(options, DecodeSourceType.RESOURCE, null, res, resId, null, lowQuality);
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromInputStream(BitmapFactory.Options options, InputStream is) {
        return decodeSampledBitmapWithOptionsFromInputStream(options, is, false);
    }

    public static Bitmap decodeSampledBitmapWithOptionsFromInputStream(BitmapFactory.Options options, InputStream is, boolean lowQuality) {
        return decodeSampledBitmapWithOptions(options, DecodeSourceType.STREAM, null, null, 0, is, lowQuality);
    }

    /**
     * Expects options from decodeBounds: the inSampleSize found there is kept, and only the bounds
     * flag is cleared. For a stream, is must already be at the start of the image data.
     */
    public static Bitmap decodeSampledBitmapWithOptions(BitmapFactory.Options options, DecodeSourceType type, String path, Resources res, int resId, InputStream is, boolean lowQuality) {
        options.inJustDecodeBounds = false;

        if (lowQuality) {
            // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha, which
            // halves memory. Without lowQuality the config in options is left as it was.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        switch (type) {
            case FILE:
                return BitmapFactory.decodeFile(path, options);
            case RESOURCE:
                return BitmapFactory.decodeResource(res, resId, options);
            case STREAM:
                return BitmapFactory.decodeStream(is, null, options);
            default:
                return null;
        }
    }

    /**
     * Worked: 4000x3000 with 400x400 requested takes the height branch, 3000/400 = 7.5, rounded to
     * 8. A 1000x1500 portrait uses the width, 1000/400 = 2.5, rounded to 3. 500x300 is over in
     * width only and gives round(0.75) = 1. An image within both limits stays at 1. A narrow
     * 900x100 gives round(0.25) = 0, which BitmapFactory treats like 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Scale by the ratio of the shorter side to its requested size
            if(width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);

            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);

            }
        }

        return inSampleSize;
    }

    /**
     * Selects which source the decode helpers read: path, resources with resId, or the stream. The
     * other source arguments are ignored.
     */
    public enum DecodeSourceType {
        FILE,
        STREAM,
        RESOURCE
    }

    /**
     * Decodes one image source off the main thread and then sets it on the ImageView. Each public
     * constructor fixes sourceType, so doInBackground always finds a matching case. Call
     * withLowQuality before execute, because doInBackground reads the flag.
     */
    public static class ImageViewUpdateThread extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so that a pending decode does not keep the view alive; if the view has been
         * collected, the bitmap is dropped.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * The requested size is passed on to the sampling. If either side is 0 or less, the sample
         * factor is skipped and the image decodes at full size.
         */
        private int width;
        private int height;
        private String path;
        private Resources resources;
        private int resourceId;
        private InputStream inputStream;
        private DecodeSourceType sourceType;
        private boolean lowQuality = false;

        private ImageViewUpdateThread(ImageView imageView, int width, int height) {
            imageViewReference= new WeakReference<ImageView>(imageView);
            this.width = width;
            this.height = height;

        }

        public ImageViewUpdateThread(ImageView imageView, int width, int height, String path) {
            this(imageView, width, height);
            sourceType = DecodeSourceType.FILE;
            this.path = path;
        }

        public ImageViewUpdateThread(ImageView imageView, int width, int height, Resources resources, int resourceId) {
            this(imageView, width, height);
            sourceType = DecodeSourceType.RESOURCE;
            this.resources = resources;
            this.resourceId = resourceId;
        }

        public ImageViewUpdateThread(ImageView imageView, int width, int height, InputStream inputStream) {
            this(imageView, width, height);
            sourceType = DecodeSourceType.STREAM;
            this.inputStream = inputStream;
        }

        /**
         * Runs on the worker thread. A null source returns null, and for RESOURCE a resourceId of
         * 0 also yields null through decodeBounds.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            switch (sourceType) {
                case FILE:
                    if (path != null)
                        return decodeSampledBitmapFromFile(path, width, height, lowQuality);
                    break;
                case STREAM:
                    if (inputStream != null)
                        return decodeSampledBitmapFromInputStream(inputStream, width, height, lowQuality);
                    break;
                case RESOURCE:
                    if (resources != null)
                        return decodeSampledBitmapFromResource(resources, resourceId, width, height, lowQuality);
                    break;
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; a null bitmap leaves the view unchanged.
         */
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns this so the call can be chained between the constructor and execute; true
         * decodes as RGB_565.
         */
        public ImageViewUpdateThread withLowQuality(boolean lowQuality) {
            this.lowQuality = lowQuality;
            return this;
        }
    }

    /**
     * The layout decides the setup. With videoLayout, full-screen video moves into it and intent:
     * links go to other apps. Without it, load errors show a toast and every link stays in the
     * WebView. JavaScript, plugins, zoom controls and file access are turned on in both cases, and
     * the same webview is returned for chaining.
     */
    public static AdvancedWebView activateWebView(AdvancedWebView webview, FrameLayout videoLayout, ActionBar actionBar, Activity currentActivity) {

        if (videoLayout != null ) {
            CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient(webview, videoLayout, actionBar, currentActivity);
            webview.setWebViewClient(new CustomWebViewClient(currentActivity));
            webview.setWebChromeClient(customWebChromeClient);
        } else {
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(currentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setAllowFileAccess(true);

        return webview;
    }

    /**
     * Builds a black page whose full-size iframe plays the given URL and allows full screen. A URL
     * such as a?x=1&y=2 is inserted as a?x=1&amp;y=2, and a null URL appears as the text null.
     */
    public static String generateVideoPlayingHtml(String urlString) {
        // Escape the URL so it cannot break out of the src attribute
        String safeUrl = urlString == null ? null : TextUtils.htmlEncode(urlString);
        String html = "<html><body bgcolor=\"#000000\"><div class=\"Video\"><iframe type=\"text/html\" width=\"100%\" height=\"100%\" src=\"" +
                safeUrl + "\" frameBorder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe></div></body></html>";
        LogUtil.log("VIDEO_URL EMBED WEBVIEW", html);
        return html;
    }

    /**
     * Keeps web links inside the WebView and turns intent: URLs into Android intents.
     */
    static class CustomWebViewClient extends WebViewClient {
        private Activity activity;

        public CustomWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that starts with http, https included, loads in the WebView itself.
            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            } else if (url.startsWith("intent")) {
                Intent intent = null;
                try
                {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // The BROWSABLE category, together with the cleared component and selector,
                    // limits the parsed intent to activities that accept links from a browser,
                    // rather than one the page names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                }
                catch (Exception ex)
                {
                    // If no activity can handle the intent, the page's browser_fallback_url, when
                    // it is an http or https address, is loaded in its place.
                    if (intent != null) {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (android.webkit.URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                            return true;
                        }
                    }
                }
                // the link is handled here; the WebView does not load the intent: address itself
                return true;
            }
            // Other schemes get WebViewClient's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Moves a page's full-screen video into customViewContainer and back. mCustomView is non-null
     * exactly while full screen is shown: onShowCustomView sets it and onHideCustomView clears it.
     * The bar state saved on show is restored on hide.
     */
    static class CustomWebChromeClient extends WebChromeClient {
        private Activity activity;
        private AdvancedWebView webView;
        private ActionBar actionBar;
        // Without an ActionBar (PopupWebviewActivity has none) the activity's own bar view is hidden instead.
        private View barView;
        /**
         * The visibility barView had before full screen, restored on hide.
         */
        private int barVisibility;

        private FrameLayout customViewContainer;
        private CustomViewCallback customViewCallback;
        private View mCustomView;

        public CustomWebChromeClient(AdvancedWebView view, FrameLayout videoLayout, ActionBar actionBar, Activity activity) {
            super();

            this.webView = view;
            this.activity = activity;
            this.customViewContainer = videoLayout;
            this.actionBar = actionBar;
            // Looked up only when no ActionBar is given. If the activity has no such view, both
            // bar steps are skipped.
            this.barView = actionBar == null ? activity.findViewById(R.id.action_bar) : null;
        }

        @Override
        public void onShowCustomView(View paramView, int paramInt, CustomViewCallback paramCustomViewCallback) {
            // The orientation argument is ignored, so both forms take one path.
            onShowCustomView(paramView, paramCustomViewCallback);
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second request while one view is showing is refused by telling the page at once
            // that its view is hidden.
            if (this.mCustomView != null) {
                paramCustomViewCallback.onCustomViewHidden();
                return;
            }
            this.mCustomView = paramView;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(paramView);

            customViewCallback = paramCustomViewCallback;

            if (this.actionBar != null) this.actionBar.hide();
            else if (barView != null) {
                // Saved before hiding, so onHideCustomView restores the earlier state rather than
                // always VISIBLE.
                barVisibility = barView.getVisibility();
                barView.setVisibility(View.GONE);
            }
            // Full screen locks to landscape, either way round by sensor.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Without a custom view there is nothing to undo, so extra calls do nothing.
            if (mCustomView == null) {
                return;
            }

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            customViewContainer.removeView(mCustomView);
            // Tells the WebView that full screen has ended, after the view is detached.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;

            if (this.actionBar != null) this.actionBar.show();
            else if (barView != null) barView.setVisibility(barVisibility);
            // Returns to sensor portrait, not to the orientation from before full screen.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        /**
         * True while a full-screen view is shown; hideCustomView then leaves it.
         */
        public boolean inCustomView() {
            return (mCustomView != null);
        }

        public void hideCustomView() {
            onHideCustomView();
        }
    }
}
