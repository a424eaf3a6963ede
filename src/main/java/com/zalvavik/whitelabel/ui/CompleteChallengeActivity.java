/*
 * Runs the screen where a user completes a challenge and sends the claim. Launch parameters are
 * built by generateParameterBundle or BundleBuilder and read back into fields by
 * unpackParamBundle; onCreate relies on those fields already being set when it builds the UI for
 * the ChallengeType: quiz options, multi-field inputs, text entry, photo or video attachment and
 * embedded media. Attachments come through camera, gallery, cropper and permission round trips
 * that all end in onActivityResult or onRequestPermissionsResult. A claim is validated by
 * verifyUserInput, the session is checked asynchronously, and call() passes everything to
 * ClaimChallengeService in one Intent.
 */
package com.zalvavik.whitelabel.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.api.exception.APIException;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.component.type.MultiFieldType;
import com.zalvavik.whitelabel.component.view.LocalFileImageButton;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.exception.GTWrapperException;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.service.ClaimChallengeService;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.translation.JSONTranslator;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;
import com.zalvavik.whitelabel.ui.dialog.AttachPhotoDialogFragment;
import com.zalvavik.whitelabel.ui.dialog.AttachVideoDialogFragment;
import com.zalvavik.whitelabel.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.whitelabel.ui.dialog.DurationPickerDialogFragment;
import com.zalvavik.whitelabel.ui.exception.UserInputException;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DateUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.FileChooserUtil;
import com.zalvavik.whitelabel.util.FileUtil;
import com.zalvavik.whitelabel.util.IntentUtil;
import com.zalvavik.whitelabel.util.ParseUtil;
import com.zalvavik.whitelabel.util.TagUtil;
import com.zalvavik.whitelabel.util.TextUtil;
import com.zalvavik.whitelabel.web.HttpTasker;
import com.zalvavik.whitelabel.web.PDFBrowser;
import com.theartofdev.edmodo.cropper.CropImage;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class CompleteChallengeActivity extends GTDetailActivity implements
		View.OnClickListener, View.OnFocusChangeListener, AttachPhotoDialogFragment.AttachPhotoDialogListener,
		AttachVideoDialogFragment.AttachVideoDialogListener,
		DateUtil.OnDateSetListener, ConfirmDialogFragment.ConfirmDialogListener
{
	/**
	 * Used as the MIME type when a picked photo's file path cannot be resolved, so the image-type
	 * check in onActivityResult still has a value to test.
	 */
	public static final String DEFAULT_PHOTO_MIME_TYPE = "image/jpeg";
	/**
	 * Fallback extension handed to FileUtil.getMimeTypeFromFilePath whenever a photo's MIME type
	 * is derived from its path.
	 */
	public static final String DEFAULT_PHOTO_EXTENSION = "";
	/**
	 * Shared by file creation, the gallery MIME filter and the image-type check; these fields are
	 * not final, so all photo paths assume they keep their initial value.
	 */
	public static FileUtil.MediaType IMAGE_MEDIA_TYPE = FileUtil.MediaType.IMAGE;
	public static FileUtil.MediaType VIDEO_MEDIA_TYPE = FileUtil.MediaType.VIDEO;

	/**
	 * Read once when the class loads. When true, multi-field challenges get no extra attach-photo
	 * row after their inputs, even if noPhoto is false.
	 */
	private static final boolean MULTIFIELD_HIDE_ATTACH_PHOTO_BUTTON = App.getContext()
			.getResources().getBoolean(R.bool.setting_claimchallenge_multifield_hide_attach_photo_button);

	private static final boolean HAS_FACEBOOK = App.getContext().getResources().getBoolean(R.bool.setting_login_facebook);

	@Override protected String getAnalyticsScreenName()
	{
		return getString(R.string.analytics_key_view_claim_challenge);
	}

	/**
	 * These keys are shared by the launch bundle, saved instance state and the service Intent.
	 * CHALLENGE_TYPE and CLAIM_CHALLENGE_TYPE have the same value. Several option and field keys
	 * share one value because each is looked up in a different per-item map.
	 */
	public static final String CHALLENGE_TYPE = "challengeType";
	public static final String ID = "challengeId";
	public static final String ID_CHECK = "id_check";
	public static final String TITLE = "challengeTitle";
	public static final String IMAGE = "challengeImage";
	public static final String NO_PHOTO = "noPhoto";
	public static final String FOOTNOTE = "challengeFootnote";
	public static final String PRIVATE_CLAIM = "privateClaim";
	/**
	 * Preference key written as false by the share checkbox handler in onClick.
	 */
	private static final String FACEBOOK_PUBLISH_OPTION = "claimChallenge.publishOption";
	public static final String MEDIA_URL = "challengeMedias.url";

	public static final String MEDIAS = "challengeMedias";
	public static final String MEDIA_TYPE = "challengeMedias.type";
	public static final String POSITION = "item.position";
	public static final String CLAIM_OPTION_ID = "claimOptionId";
	public static final String CLAIM_OPTION_ID_LIST = "claimOptionIdList";
	public static final String CLAIM_OPTION_ID_LIST_JSON = "claimOptionIdListJson";
	public static final String CLAIM_FILE_TYPE = "claimFileType";
	public static final String CLAIM_FILE_PATH = "claimFilePath";
	public static final String CLAIM_FILE_URI = "imageUri";
	public static final String CLAIM_TEXT = "claimText";
	public static final String CLAIM_URL = "URL";
	public static final String CLAIM_MULTIFIELD_ENTRIES = "claimMultifieldEntries";
	public static final String CLAIM_CHALLENGE_TYPE = "challengeType";
	public static final String CLAIM_POST_TWITTER = "postTweet";
	public static final String CLAIM_POST_FACEBOOK = "postFacebook";
	/**
	 * Keys of each object in the JSON list that submitClaim builds for multi-field entries.
	 */
	public static final String CLAIM_FIELD_ENTRY = "field_entry";
	public static final String CLAIM_FIELD_ID = "field_id";
	public static final String QUIZ_MULTI_SELECT = "multiSelect";
	public static final String QUIZ_OPTIONS_ID = "id";
	public static final String QUIZ_OPTIONS_ID_LIST_ID = "id";
	public static final String QUIZ_OPTIONS = "quizOptions";
	public static final String QUIZ_OPTIONS_TITLE = "title";
	public static final String QUIZ_OPTIONS_IMAGE = "image";
	public static final String IS_URL_ENTRY = "challengeClaim.isURLEntry";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_INPUT = "fieldInput";
	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_REQUIRED = "required";
	/**
	 * Written into a field's map by onFocusChange, so the focus state travels with that field's
	 * data.
	 */
	public static final String FIELD_FOCUSED = "fieldFocused";
	public static final String FIELD_OPTION_ID = "id";
	public static final String FIELD_OPTION_TITLE = "title";
	public static final String VIDEO_LIMIT = "video_limit";
	public static final String FIELDS = "fields";
	public static final String FIELD_OPTIONS = "options";
	public static final String FIELDS_DATA_ARRAY = "fieldsDataArray";
	/**
	 * Sizes the fragments array in setupFragments; LOADING is the only slot used.
	 */
	private static final int FRAGMENT_COUNT =1;
	// Index of the loading fragment
	private static final int LOADING = 0;
	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them after a
	 * RESULT_OK check.
	 */
	protected static final int CAMERA_INTENT = 11;
	protected static final int GALLERY_INTENT = 12;
	protected static final int VIDEO_CAMERA_INTENT = 16;
	public static final int CLAIM_INTENT = 451;
	/**
	 * performCrop starts the cropper without passing a request code, so its result arrives under
	 * the cropper library's own code. This constant must equal that code for onActivityResult to
	 * handle the crop.
	 */
	public static final int PIC_CROP_INTENT = 203;
	protected static final int GALLERY_VIDEO_INTENT = 15;
	protected static final int FB_PERMISSIONS_CODE = 13;

	/**
	 * Saved-state key for pendingPublishReauthorization, written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Saved-state keys for the attached video, kept apart from CLAIM_FILE_PATH and CLAIM_FILE_TYPE,
	 * which hold the attached photo.
	 */
	private static final String VIDEO_FILE_PATH = "videoFilePath";
	private static final String VIDEO_FILE_TYPE = "videoFileType";

	/**
	 * Permission request codes. Each one maps back in onRequestPermissionsResult to the action
	 * that asked for the permission, so that action can be retried.
	 */
	public static final int PERMISSIONS_REQUEST_CAMERA_STORAGE = 35001;
	public static final int PERMISSIONS_REQUEST_STORAGE = 35002;
	public static final int PERMISSIONS_REQUEST_VIDEO_STORAGE = 35003;
	public static final int PERMISSIONS_REQUEST_ATTACH_VIDEO_STORAGE = 35004;

	/**
	 * Path of the attached photo, set only by onPhotoAttached. A non-null value is what lets a
	 * PHOTO claim pass verifyUserInput, and submitClaim sends it together with imageMimeType.
	 */
	private String imageFilePath;
	private String imageMimeType;
	/**
	 * Set after checkVideo accepts a recorded or picked video. VIDEO claims are rejected while it
	 * is null, and submitClaim sends it only when no photo is attached.
	 */
	private String videoFilePath;
	private String videoMimeType;
	/**
	 * Holds the claim text. verifyUserInput fills it from the text field; for URL entries it comes
	 * from the CLAIM_URL bundle value instead.
	 */
	private String verifiedClaimText;
	private boolean pendingPublishReauthorization = false;
	private boolean isURLEntry = false;
	/**
	 * List position forwarded unchanged to the service; -1 when the builder was given none.
	 */
	private int position = -1;
	/**
	 * embedMedia is rewritten in onCreate (Vimeo player form, domain prefix, or cleared for
	 * websites). Its being non-null controls both the media menu and loading.
	 */
	private String challengeImage, embedMedia, challengeTitle, challengeFootnote, mediaType, embedMediaNonSquare;
	private boolean noPhoto;
	private CheckBox cbFacebookShare;
	private List<MultiMap> options;
	private boolean quizMultiSelect;
	private boolean mediaIsVideo = false;
	private boolean mediaIsPdf = false;
	private boolean mediaIsLocalVideo = false;
	/**
	 * Index into options for single-select quizzes, taken from the tapped view's tag; -1 means
	 * nothing chosen, and submitClaim refuses to send in that case.
	 */
	private int optionSelected = -1;
	/**
	 * Option id strings chosen in a multi-select quiz. Being a set, a repeated add is ignored.
	 */
	private Set<String> optionsSelected;
	private List<MultiMap> multifieldsSource;
	/**
	 * Maps field id to that field's data map in source order. User input is stored in each map
	 * under FIELD_INPUT, and the whole map is saved across recreation.
	 */
	private LinkedHashMap<Integer, MultiMap> multifieldsDataArray;
	/**
	 * Input views keyed by the same field ids as multifieldsDataArray, so input can be copied
	 * between each view and its map.
	 */
	private SparseArray<View> multifieldsViewArray;
	/**
	 * For the camera, the output URI made before launch; for the gallery, the returned content
	 * URI. Either way it is the source the cropper is started on.
	 */
	private Uri imageUri;
	/**
	 * Seconds. Stays at 10 unless the bundle carries VIDEO_LIMIT, which also sets hasVideoLimit so
	 * the limit text is shown.
	 */
	private int videoDurationLimit = 10;
	private boolean hasVideoLimit = false;
	private ChallengeType type;
	private List<MultiMap> medias;
	private boolean isPaused;
	private AdvancedWebView webChallengeMedia;
	/**
	 * When set, submitClaim sends this id instead of getObjectId().
	 */
	private String challengeIdCheck = null;
	private boolean privateClaim = false;

	/**
	 * Starts from the single-argument overload's bundle and adds only non-null objects, so the
	 * containsKey checks in unpackParamBundle treat missing values as absent. Primitives are
	 * always written. A video_limit of 0 is left out, so the 10-second default applies and no
	 * limit text is shown.
	 */
	public static Bundle generateParameterBundle(
			String id_gt, String title, String url_image, String challengeFootnote,
			ChallengeType type, boolean noPhoto, int position, boolean isURLEntry,
			String claimUrl, boolean quizMultiSelect, List<MultiMap> options,
			List<MultiMap> multifield, List<MultiMap> medias, int video_limit, String challengeIdCheck, boolean privateClaim)
	{
		Bundle bundle = generateParameterBundle(id_gt);
		if (title != null) bundle.putString(TITLE, title);
		if (url_image != null) bundle.putString(IMAGE, url_image);
		if (challengeFootnote != null) bundle.putString(FOOTNOTE, challengeFootnote);
		// A missing type makes unpackParamBundle return false, so callers must always supply it.
		if (type != null) bundle.putSerializable(CHALLENGE_TYPE, type);
		bundle.putBoolean(NO_PHOTO, noPhoto);
		bundle.putInt(POSITION, position);
		bundle.putBoolean(IS_URL_ENTRY, isURLEntry);
		if (claimUrl != null) bundle.putString(CLAIM_URL, claimUrl);
		bundle.putBoolean(QUIZ_MULTI_SELECT, quizMultiSelect);
		if (options != null) bundle.putSerializable(QUIZ_OPTIONS, (Serializable) options);
		if (multifield != null) bundle.putSerializable(FIELDS, (Serializable) multifield);
		if (medias != null) bundle.putSerializable(MEDIAS, (Serializable) medias);
		if (video_limit != 0) bundle.putSerializable(VIDEO_LIMIT, video_limit);
		if (challengeIdCheck != null) bundle.putString(ID_CHECK, challengeIdCheck);
		bundle.putBoolean(PRIVATE_CLAIM, privateClaim);
		return bundle;
	}

	/**
	 * Fluent builder over generateParameterBundle. Unset values stay null, false or 0, so build()
	 * simply omits the matching optional keys.
	 */
	public static class BundleBuilder
	{
		private String id;
		private int position;
		private String title;
		private String image;
		private String footnote;
		private ChallengeType type;
		private boolean noPhoto;
		private boolean urlEntry;
		private String claimUrl;
		private boolean quizMultiSelect;
		private List<MultiMap> quizOptions;
		private List<MultiMap> multiFields;
		private List<MultiMap> medias;
		private int videoLimit;
		private String challengeIdCheck = null;
		private boolean privateClaim = false;

		public BundleBuilder(String id)
		{
			// -1 marks "no list position" and is passed as is to the service.
			this(id, -1);
		}

		public BundleBuilder(String id, int position)
		{
			this.id = id;
			this.position = position;
		}

		/**
		 * Used when the claim must be sent under challengeIdCheck rather than the base object id.
		 */
		public BundleBuilder(String id, String challengeIdCheck, int position)
		{
			this.id = id;
			this.challengeIdCheck = challengeIdCheck;
			this.position = position;
		}

		public BundleBuilder title(String title)
		{
			this.title = title;
			return this;
		}

		public BundleBuilder image(String image)
		{
			this.image = image;
			return this;
		}

		public BundleBuilder footnote(String footnote)
		{
			this.footnote = footnote;
			return this;
		}

		public BundleBuilder type(ChallengeType type)
		{
			this.type = type;
			return this;
		}

		public BundleBuilder noPhoto(boolean noPhoto)
		{
			this.noPhoto = noPhoto;
			return this;
		}

		public BundleBuilder urlEntry(boolean urlEntry)
		{
			this.urlEntry = urlEntry;
			return this;
		}

		public BundleBuilder claimUrl(String claimUrl)
		{
			this.claimUrl = claimUrl;
			return this;
		}

		public BundleBuilder quizMultiSelect(boolean quizMultiSelect)
		{
			this.quizMultiSelect = quizMultiSelect;
			return this;
		}

		public BundleBuilder quizOptions(List<MultiMap> quizOptions)
		{
			this.quizOptions = quizOptions;

			return this;
		}

		public BundleBuilder multiFields(List<MultiMap> multiFields)
		{
			this.multiFields = multiFields;

			return this;
		}

		public BundleBuilder medias(List<MultiMap> medias)
		{
			this.medias = medias;
			return this;
		}

		public BundleBuilder videoLimit(int videoLimit)
		{
			this.videoLimit = videoLimit;
			return this;
		}

		public BundleBuilder privateClaim(boolean privateClaim)
		{
			this.privateClaim = privateClaim;
			return this;
		}

		/**
		 * Forwards every collected value positionally; the argument order must match the
		 * generateParameterBundle signature exactly.
		 */
		public Bundle build()
		{
			return CompleteChallengeActivity.generateParameterBundle(this.id, this.title, this.image, this.footnote,
					this.type, this.noPhoto, this.position, this.urlEntry, this.claimUrl,
					this.quizMultiSelect, this.quizOptions, multiFields, this.medias, this.videoLimit, this.challengeIdCheck, this.privateClaim);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the base class sees it while its own onCreate runs.
		this.delaySessionCheck = true;
		super.onCreate(savedInstanceState);

		// Retrieve pending reauth bool
		if (savedInstanceState != null)
		{
			// Only the pending flag is restored here; other saved values are read back through the
			// same keys unpackParamBundle reads.
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}

		setABTitle(getString(R.string.title_claim_challenge));

		// Preset so that leaving the screen by any route other than an explicit result reports
		// cancellation to the caller.
		setResult(RESULT_CANCELED, null);

		// Initialize Views
		if (isURLEntry)
		{
			// URL entries need no UI: the claim is sent straight away from the bundle's verified
			// text and the screen closes at once.
			checkSessionAndSubmitClaim();
			finish();

			return;
		}
		// A missing type cannot be rendered, so the error is reported and the screen closes before
		// any view work.
		if (type == null)
		{
			App.resolveException(new APIException("Invalid or nonexistent challenge type."));
			finish();

			return;
		}
		else if(type == ChallengeType.INVITATION)
		{
			// Invitation challenges are rejected with a message built from three strings (failure
			// text, type label, type name), and the screen closes.
			App.resolveException(GTWrapperException.wrapException(new Exception(),
					getString(R.string.txt_failure_unsupported_challengetype) +
							getString(R.string.txt_challenge_type_name) +
							getString(R.string.txt_challenge_type_name_invitation)).makeNoise());
			finish();

			return;
		}

		if (challengeImage != null)
		{
			DisplayUtil.urlIsGif(challengeImage);
		}

		// Bind the profile Image
		ImageView imgProfile = (ImageView) findViewById(R.id.imgChallengeProfile);
		if (imgProfile != null)
		{
			// Shows the challenge image if one was passed, otherwise a placeholder. The click
			// listener opens a full preview in onClick only when an image exists.
			if (challengeImage != null)
			{
				DisplayUtil.bindUrlImage(imgProfile, challengeImage, R.drawable.placeholder_banner_image_loading, this);
			}
			else
			{
				imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_challenge_photo));
			}

			imgProfile.setOnClickListener(this);
		}

		webChallengeMedia = findViewById(R.id.webChallengeMedia);
		if (webChallengeMedia != null)
		{
			// Only the first media entry is used.
			if (medias != null && medias.size() > 0)
			{
				ImageView expand_image = (ImageView) findViewById(R.id.expand_image);
				MultiMap medias_map = MultiMap.getMultiMapFromHashMap(medias.get(0));
				if (medias_map != null)
				{
					boolean isPDF = false;
					mediaType = medias_map.getString(ChallengeAdapter.MEDIAS_TYPE);
					embedMedia = medias_map.getString(ChallengeAdapter.MEDIAS_URL);

					if (mediaType != null)
					{
						// A media entry counts as PDF when its type is "pdf" or its URL contains
						// ".pdf". mediaIsPdf is assigned only when mediaType is non-null.
						if (mediaType.toLowerCase().equals("pdf") || (embedMedia != null && embedMedia.toLowerCase().contains(".pdf")))
						{
							isPDF = true;
						}
						mediaIsPdf = isPDF;

						// Non-PDF website media is cleared here, which hides the media menu group
						// and makes loadVideoorWeb return early.
						if (!isPDF && mediaType.toLowerCase().equals("website"))
						{
							embedMedia = null;
						}
					}

					if (mediaType != null && embedMedia != null)
					{
						// Vimeo links are rebuilt as the player embed address using the text after
						// the last slash; a link ending in /12345 becomes the player URL ending in
						// /12345. The rewritten URL is written back into the media map.
						if (mediaType.toLowerCase().equals("vimeo") || embedMedia.contains("https://vimeo.com"))
						{
							embedMedia = "https://player.vimeo.com/video/" + embedMedia.substring(embedMedia.lastIndexOf('/') + 1);
							medias_map.putString(ChallengeAdapter.MEDIAS_URL, embedMedia);
						}
						if (mediaType.toLowerCase().equals("video"))
						{
							// Relative video paths get the web domain prefixed. The non-square
							// variant drops a display=square parameter along with its leading & or
							// ?, so "x?id=3&display=square" becomes "x?id=3".
							if (!embedMedia.contains(C.connection.url.domain))
							{
								embedMedia = C.connection.url.webdomain + embedMedia;
							}
							if( embedMedia.contains("display=square"))
							{
								embedMediaNonSquare = embedMedia.replaceAll("([&?])display=square", "");
							}
							else
							{
								embedMediaNonSquare = null;
							}
							medias_map.putString(ChallengeAdapter.MEDIAS_URL, embedMedia);

						}
					}
					// While the web view loads, the profile image shows a media-loading
					// placeholder in place of the challenge image.
					if (imgProfile != null)
					{
						DisplayUtil.bindResourceImage(imgProfile, R.drawable.placeholder_media_loading, 0,
								getApplicationContext());
					}

					// Setup for Modal
					webChallengeMedia.setBackgroundColor(getResources().getColor(R.color.bpTransparent));
					webChallengeMedia.setVisibility(View.VISIBLE);

					// Setup for Modal
					expand_image.setVisibility(View.GONE);
					final FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customWebViewContainer);

					// activateWebView returns the web view to keep using, so the field is
					// reassigned before loadMedia reads it.
					webChallengeMedia = DisplayUtil.activateWebView(webChallengeMedia, customViewContainer, getSupportActionBar(), this);
					loadMedia();
				}
			}
		}

		TextView tv;
		tv = (TextView) findViewById(R.id.txtClaimTitle);
		if (tv != null)
		{
			TextUtil.setLinkableText(tv, challengeTitle);
		}

		tv = (TextView) findViewById(R.id.txtFootnote);
		if (tv != null)
		{
			if (challengeFootnote != null)
			{
				tv.setVisibility(View.VISIBLE);
				TextUtil.setLinkableText(tv, challengeFootnote);
			}
		}

		tv = (TextView) findViewById(R.id.txtVideoDuration);
		if (tv != null)
		{
			// With a limit of 30 the formatted text receives "30 " followed by the seconds label.
			if (hasVideoLimit)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(String.format(getString(R.string.txt_max_video_duration), videoDurationLimit + " " + getString(R.string.txt_time_seconds)));
			}
		}

		// Bind Views on basis of type
		if (type.isCustomXml())
		{
			// Custom-layout types hide the standard claim block entirely; the other types get
			// either a text hint or an attach button.
			View ltButton = findViewById(R.id.ltNormalClaim);
			if (ltButton != null)
			{
				ltButton.setVisibility(View.GONE);
			}
		}
		else
		{
			EditText et;
			View btn = findViewById(R.id.btnAttachPhoto);
			if (type.isTextOnly())
			{
				et = (EditText) findViewById(R.id.etClaimText);
				if (et != null)
				{
					final int resource;

					// KEY challenges get the answer hint; other text-only types get the code hint.
					resource = (type == ChallengeType.KEY) ? R.string.txt_claimchallenge_answerdesc : R.string.txt_claimchallenge_codedesc;

					et.setHint(getResources().getString(resource));
				}
				if (btn != null)
				{
					btn.setVisibility(View.GONE);
				}
			}
			else
			{
				if (btn != null)
				{
					btn.setOnClickListener(this);
				}
			}
		}

		if (type.isOptions())
		{
			// Single-select quizzes have no claim button, because tapping an option opens a
			// confirm dialog that submits on its own.
			View btn = findViewById(R.id.ltClaimButton);
			if (btn != null && !quizMultiSelect)
			{
				btn.setVisibility(View.GONE);
			}
			ViewGroup parent = (ViewGroup) findViewById(R.id.ltQuizPredictionClaim);
			if (parent != null)
			{
				parent.setVisibility(View.VISIBLE);
				// Draw the various options
				if (options == null)
				{
					// An option challenge without options cannot be answered, so the screen
					// closes.
					App.resolveException(new APIException("No options defined for user to claim with."));
					finish();

					return;
				}
				for (int i = 0, n = options.size(); i < n; i++)
				{
					MultiMap option = MultiMap.getMultiMapFromHashMap(options.get(i));
					View v = null;

					// inflate with a root attaches the new view and returns the root, so the new
					// option view is read back as the parent's last child.
					getLayoutInflater().inflate(R.layout.view_button_claim_option, parent);
					v = parent.getChildAt(parent.getChildCount() - 1);

					if (v != null)
					{
						// The tag is the option's index in options. onClick reads it to find the
						// option id or to set optionSelected.
						v.setTag(i);
						TextView txtClaimOption = (TextView) v.findViewById(R.id.txtClaimOption);
						if (txtClaimOption != null)
						{
							txtClaimOption.setText(option.getString(QUIZ_OPTIONS_TITLE, true));
						}

						// Optionally set the image for the option
						String optionBgImage = option.getString(QUIZ_OPTIONS_IMAGE);
						if (!TextUtils.isEmpty(optionBgImage))
						{
							ImageView bgImg = (ImageView) v.findViewById(R.id.imgClaimOption);
							if (bgImg != null)
							{
								DisplayUtil.bindUrlImage(bgImg, optionBgImage, 0, this);
								bgImg.setVisibility(View.VISIBLE);
							}
						}

						v.setOnClickListener(this);
					}
				}
			}
		}
		else if (type.isMultiField())
		{
			ViewGroup ltMultiFields = (ViewGroup) findViewById(R.id.ltMultiFields);
			if (ltMultiFields != null)
			{
				ltMultiFields.setVisibility(View.VISIBLE);

				// The map is null on a fresh build. When it has been restored from
				// FIELDS_DATA_ARRAY, the saved maps, user input included, are reused instead of
				// rebuilt from the source list.
				if (multifieldsDataArray == null)
				{
					if (multifieldsSource == null)
					{
						App.resolveException(new APIException("No fields defined for multi-field challenge."));
						finish();

						return;
					}

					multifieldsDataArray = new LinkedHashMap<>();

					for (int i = 0, n = multifieldsSource.size(); i < n; i++)
					{
						MultiMap field = MultiMap.getMultiMapFromHashMap(multifieldsSource.get(i));
						// sanity check on multi-field
						int fieldId = field.getInt(FIELD_ID);
						// Fields without a positive id are skipped. If two fields share an id, the
						// later map replaces the earlier one but keeps the earlier position in the
						// LinkedHashMap.
						if (fieldId > 0)
						{
							multifieldsDataArray.put(fieldId, field);
						}
					}
				}

				for (Map.Entry<Integer, MultiMap> entry : multifieldsDataArray.entrySet())
				{
					int fieldId = entry.getKey();
					MultiMap fieldData = MultiMap.getMultiMapFromHashMap(entry.getValue());
					if (multifieldsViewArray == null)
						multifieldsViewArray = new SparseArray<>();
					// This activity is passed as both click and focus listener, so field buttons
					// reach onClick under btnClaimField and text inputs reach onFocusChange.
					View view = MultiFieldType.inflateViewFromMultiFieldObject(this, fieldData,
							CompleteChallengeActivity.this, CompleteChallengeActivity.this, getLayoutInflater(), ltMultiFields);
					// The field id tag is how onClick and onFocusChange find the field's map
					// again.
					view.setTag(fieldId);
					multifieldsViewArray.put(fieldId, view);
				}

				// The attach-photo row is added after all field views so it appears last.
				if (!noPhoto && !MULTIFIELD_HIDE_ATTACH_PHOTO_BUTTON)
				{
					ViewGroup parent = (ViewGroup) getLayoutInflater().inflate(R.layout.sublayout_claim_field_attach_photo, null);

					if (parent != null)
					{
						ComponentUtil.setOnClickListener(parent, R.id.btnAttachPhotoMultifield, this);
					}

					ltMultiFields.addView(parent);
				}
			}
		}

		// Photo-required types without a restored photo start with the locked button visible;
		// onPhotoAttached swaps it for the real claim button.
		if (type.isOptions() &&  !quizMultiSelect)
		{ /* No btn */ }
		else
		{
			View btn = findViewById(R.id.btnClaim);
			View lockedBtn = findViewById(R.id.btnClaimLocked);
			if (btn != null && lockedBtn != null )
			{
				btn.setOnClickListener(this);
				if (type.requiresPhoto() && imageFilePath == null)
				{
					btn.setVisibility(View.GONE);
					lockedBtn.setVisibility(View.VISIBLE);
				}
			}
		}

		// Video challenges replace the photo button with the video button, which asks for
		// confirmation before picking.
		if (type == ChallengeType.VIDEO)
		{
			View btnAttachVideo = findViewById(R.id.btnAttachVideo);
			btnAttachVideo.setVisibility(View.VISIBLE);
			findViewById(R.id.btnAttachPhoto).setVisibility(View.GONE);
			btnAttachVideo.setOnClickListener(this);
		}

		if (App.isWatermarkEnabled())
		{
			TextView watermark = (TextView) findViewById(R.id.watermark);
			if( watermark != null )
			{
				// The watermark shows the active user's id formatted into the watermark string.
				watermark.setText(String.format(getResources().getString(R.string.txt_watermark), App.getActiveSession().getUserId()));
				watermark.setVisibility(View.VISIBLE);
			}
		}

		if(privateClaim == true)
		{
			((TextView) findViewById(R.id.txtChallengePrivateSubmission)).setVisibility(View.VISIBLE);
		}

		// Rebuilds the menu now that embedMedia is known, because onCreateOptionsMenu keys the
		// media group on it.
		supportInvalidateOptionsMenu();

		// The UI is ready only at this point; every early return above finishes the activity
		// instead.
		hideLoadingFragment();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_claim_challenge, menu);

		// The media group is shown only when embedMedia survived the rewriting in onCreate.
		menu.setGroupVisible(R.id.mnuGrp_menu_challenge_media, embedMedia != null);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.option_challenge_expand_media:
				String url = null;
				if (mediaIsPdf)
				{
					// PDFs are wrapped in the same online document viewer address that loadPdf
					// uses, so the popup can render them.
					url = "https://docs.google.com/gview?embedded=true&url=" + embedMedia;
				}
				Bundle bundle = new Bundle();
				bundle.putString("title", "EMBEDDED MEDIA");
				bundle.putBoolean("ISVIDEO", mediaIsVideo);
				// Flags uploaded videos so the popup adds the authorization header that
				// loadVideoorWeb sends for them.
				if(mediaIsLocalVideo)
				{
					bundle.putBoolean("useAuthorizationHeader", true);
				}

				bundle.putString("url", url == null ? embedMedia : url);
				gotoActivity(PopupWebviewActivity.class, bundle);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns false when a required key is missing: type always, title unless QR, options for
	 * option types, FIELDS or FIELDS_DATA_ARRAY for multi-field types. Any exception while
	 * reading, such as a failed cast, also yields false. Keys that only onSaveInstanceState writes
	 * are read here too.
	 */
	@Override protected boolean unpackParamBundle(Bundle args)
	{
		if (!super.unpackParamBundle(args)) return false;
		if (args == null) return false;

		try
		{
			if (!args.containsKey(CHALLENGE_TYPE)) return false;
			type = (ChallengeType) args.getSerializable(CHALLENGE_TYPE);
			noPhoto = args.getBoolean(NO_PHOTO);

			if (args.containsKey(TITLE))
			{
				challengeTitle = args.getString(TITLE);
			}
			else if (type != ChallengeType.QR)
			{
				return false;
			}

			if (args.containsKey(IMAGE)) challengeImage = args.getString(IMAGE);
			if (args.containsKey(FOOTNOTE))
			{
				challengeFootnote = args.getString(FOOTNOTE);
			}
			if (args.containsKey(CLAIM_FILE_PATH)) imageFilePath = args.getString(CLAIM_FILE_PATH);
			if (args.containsKey(CLAIM_FILE_TYPE)) imageMimeType = args.getString(CLAIM_FILE_TYPE);
			if (args.containsKey(VIDEO_FILE_PATH)) videoFilePath = args.getString(VIDEO_FILE_PATH);
			if (args.containsKey(VIDEO_FILE_TYPE)) videoMimeType = args.getString(VIDEO_FILE_TYPE);
			if (args.containsKey(CLAIM_FILE_URI)) imageUri = args.getParcelable(CLAIM_FILE_URI);

			// position keeps its -1 default when the key is absent.
			if (args.containsKey(POSITION)) position = args.getInt(POSITION);
			quizMultiSelect = args.getBoolean(QUIZ_MULTI_SELECT);
			if (args.containsKey(QUIZ_OPTIONS))
			{
				// noinspection unchecked
				options = (List<MultiMap>) args.getSerializable(QUIZ_OPTIONS);
			}
			else if (type.isOptions()) return false;

			if (args.containsKey(CLAIM_OPTION_ID_LIST))
			{
				// noinspection unchecked
				optionsSelected = (Set<String>) args.getSerializable(CLAIM_OPTION_ID_LIST);
			}
			if (args.containsKey(FIELDS))
			{
				// noinspection unchecked
				multifieldsSource = (List<MultiMap>) args.getSerializable(FIELDS);
			}
			if (args.containsKey(MEDIAS))
			{
				// noinspection unchecked
				medias = (List<MultiMap>) args.getSerializable(MEDIAS);
			}
			if (args.containsKey(FIELDS_DATA_ARRAY))
			{
				// noinspection unchecked
				multifieldsDataArray = (LinkedHashMap<Integer, MultiMap>) args.getSerializable(FIELDS_DATA_ARRAY);
			}
			else if (type.isMultiField() && multifieldsSource == null) return false;

			// Missing booleans read as false, so only bundles that set the URL-entry flag take the
			// direct-submit path.
			isURLEntry = args.getBoolean(IS_URL_ENTRY);
			if (args.containsKey(CLAIM_URL)) verifiedClaimText = args.getString(CLAIM_URL);

			if (args.containsKey(VIDEO_LIMIT))
			{
				videoDurationLimit = args.getInt(VIDEO_LIMIT);
				hasVideoLimit = true;
			}

			if (args.containsKey(ID_CHECK))
			{
				challengeIdCheck = args.getString(ID_CHECK);
			}

			if(args.containsKey(PRIVATE_CLAIM))
			{
				privateClaim = args.getBoolean(PRIVATE_CLAIM);
			}

		}
		catch (Exception ex)
		{
			/* Ignored error */
			return false;
		}
		// A QR bundle is valid only when it is a URL entry that carries the claim URL; otherwise
		// there is nothing to submit.
		if (type == ChallengeType.QR)
		{
			return isURLEntry && verifiedClaimText != null;
		}

		return true;
	}

	@Override protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the same keys unpackParamBundle reads, so the restored state follows the
		// same parsing rules as a fresh launch.
		if (challengeTitle != null) savedInstanceState.putString(TITLE, challengeTitle);
		if (challengeImage != null) savedInstanceState.putString(IMAGE, challengeImage);
		if (type != null) savedInstanceState.putSerializable(CHALLENGE_TYPE, type);

		savedInstanceState.putBoolean(NO_PHOTO, noPhoto);
		savedInstanceState.putInt(POSITION, position);
		savedInstanceState.putBoolean(IS_URL_ENTRY, isURLEntry);

		savedInstanceState.putBoolean(QUIZ_MULTI_SELECT, quizMultiSelect);
		if (options != null) savedInstanceState.putSerializable(QUIZ_OPTIONS, (Serializable) options);
		if (medias != null) savedInstanceState.putSerializable(MEDIAS, (Serializable) medias);
		if (imageFilePath != null) savedInstanceState.putString(CLAIM_FILE_PATH, imageFilePath);
		if (imageMimeType != null) savedInstanceState.putString(CLAIM_FILE_TYPE, imageMimeType);
		if (imageUri != null) savedInstanceState.putParcelable(CLAIM_FILE_URI, imageUri);

		if (videoFilePath != null) savedInstanceState.putString(VIDEO_FILE_PATH, videoFilePath);
		if (videoMimeType != null) savedInstanceState.putString(VIDEO_FILE_TYPE, videoMimeType);

		// Input is first copied from the views into the field maps, so the serialized
		// FIELDS_DATA_ARRAY holds what the user typed.
		packMultiFieldUserInput();
		if (multifieldsDataArray != null) savedInstanceState.putSerializable(FIELDS_DATA_ARRAY, multifieldsDataArray);
		// An empty selection is not saved, so after recreation optionsSelected stays null.
		if (optionsSelected != null && !optionsSelected.isEmpty())
		{
			savedInstanceState.putSerializable(CLAIM_OPTION_ID_LIST, (Serializable) optionsSelected);
		}
		savedInstanceState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);

		if (challengeIdCheck != null) savedInstanceState.putString(ID_CHECK, challengeIdCheck);
	}

	/**
	 * Copies each field view's input into its data map via saveInputIntoMap. It depends on
	 * multifieldsViewArray being filled for every key in multifieldsDataArray; onCreate builds
	 * both in the same branch, and an empty map never touches the view array.
	 */
	private void packMultiFieldUserInput()
	{
		if (multifieldsDataArray != null)
		{
			for (Map.Entry<Integer, MultiMap> entry : multifieldsDataArray.entrySet())
			{
				int fieldId = entry.getKey();
				MultiMap fieldData = MultiMap.getMultiMapFromHashMap(entry.getValue());
				MultiFieldType.saveInputIntoMap(multifieldsViewArray.get(fieldId), fieldData);
			}
		}
	}

	private void checkSessionAndSubmitClaim()
	{
		// The result arrives in call(), which submits the claim or relaunches the app.
		initiateSessionCheckAsync();
	}

	@Override public void call(AppSession session, Exception exception)
	{
		// The callback's arguments are not used; only the current login state decides the outcome.
		if (AppSession.isLoggedIn())
		{
			submitClaim();
		}
		else
		{
			// When not logged in, the app's launcher intent is started instead of submitting.
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(intent);
		}
	}

	/**
	 * Fills a service Intent and starts ClaimChallengeService. Any early return below (empty
	 * multi-select, invalid index, JSON failure) means the service is never started, and by then
	 * the screen may already have finished.
	 */
	private void submitClaim()
	{
		// Start claim intent Service to make the claim. 
		Intent claimChallengeIntent = new Intent(this, ClaimChallengeService.class);

		// Populate the necessary fields required by the service for correct operation
		claimChallengeIntent.putExtra(POSITION, position);
		// challengeIdCheck, when present, takes priority over the base object id.
		claimChallengeIntent.putExtra(ID, challengeIdCheck == null ? getObjectId() : challengeIdCheck);
		claimChallengeIntent.putExtra(TITLE, challengeTitle);
		claimChallengeIntent.putExtra(CLAIM_POST_TWITTER, false);
		if (cbFacebookShare != null) claimChallengeIntent.putExtra(CLAIM_POST_FACEBOOK, cbFacebookShare.isChecked());
		claimChallengeIntent.putExtra(CLAIM_CHALLENGE_TYPE, type);
		if (type.isOptions())
		{
			if(quizMultiSelect)
			{
				if(optionsSelected == null || optionsSelected.isEmpty())
				{
					App.toastMsg("Please select at least one option.");
					return;
				}

				// Each selected id becomes a one-key map, so the set {"4","7"} is written as
				// [{"id":"4"},{"id":"7"}]. The order follows HashSet iteration.
				List<Map<String, String>> optionsSelectedList = new ArrayList<>();
				for (String optionId : optionsSelected)
				{
					Map<String, String> option = new HashMap<>();
					option.put(QUIZ_OPTIONS_ID_LIST_ID, optionId);

					optionsSelectedList.add(option);
				}
				try
				{
					claimChallengeIntent.putExtra(CLAIM_OPTION_ID_LIST_JSON, JSONTranslator.writeJSON(optionsSelectedList));
				}
				catch (JSONException e)
				{
					App.resolveException(GTWrapperException.wrapException(e));
					return;
				}
			}
			else
			{
				if(optionSelected < 0)
				{
					App.toastMsg("You've selected an invalid option.");
					return;
				}

				// The single choice is sent as the id string stored in the option at index
				// optionSelected.
				claimChallengeIntent.putExtra(CLAIM_OPTION_ID, (String) options.get(optionSelected).get(QUIZ_OPTIONS_ID));
			}
		}
		else
		{
			// getClaimText reruns verifyUserInput, so the text is read again from the field, and
			// it is null when validation fails now.
			claimChallengeIntent.putExtra(CLAIM_TEXT, getClaimText());
			// A photo takes priority; the video is sent only when no photo path and MIME type are
			// both set.
			if (!TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(imageMimeType))
			{
				claimChallengeIntent.putExtra(CLAIM_FILE_PATH, imageFilePath);
				claimChallengeIntent.putExtra(CLAIM_FILE_TYPE, imageMimeType);
			}
			else if (!TextUtils.isEmpty(videoFilePath) && !TextUtils.isEmpty(videoMimeType))
			{
				claimChallengeIntent.putExtra(CLAIM_FILE_PATH, videoFilePath);
				claimChallengeIntent.putExtra(CLAIM_FILE_TYPE, videoMimeType);
			}
		}

		if (type.isMultiField())
		{
			List<Map<String, Object>> fieldsList = new ArrayList<>();
			// Each field becomes {field_id, field_entry}; field 12 with input "abc" gives
			// {"field_id":12,"field_entry":"abc"}. Null maps are skipped.
			for (Map.Entry<Integer, MultiMap> entry : multifieldsDataArray.entrySet())
			{
				MultiMap fieldData = entry.getValue();

				if (fieldData != null)
				{
					Map<String, Object> fieldMap = new HashMap<>();

					fieldMap.put(CLAIM_FIELD_ID, fieldData.getInt(FIELD_ID));
					fieldMap.put(CLAIM_FIELD_ENTRY, fieldData.getString(FIELD_INPUT, true));
					fieldsList.add(fieldMap);
				}
			}
			try
			{
				claimChallengeIntent.putExtra(CLAIM_MULTIFIELD_ENTRIES, JSONTranslator.writeJSON(fieldsList));
			}
			catch (JSONException e)
			{
				App.resolveException(GTWrapperException.wrapException(e));
				return;
			}
		}

		startService(claimChallengeIntent);
	}

	/**
	 * Validates the user's input and stores the entered claim text in verifiedClaimText.
	 * @return whether the input is valid for submission
	 */
	private boolean verifyUserInput()
	{
		// URL entries already hold their text from the bundle, so nothing on screen is checked.
		if( isURLEntry )
		{
			return true;
		}
		if (!type.isCustomXml())
		{
			verifiedClaimText = "";
			EditText et = (EditText) findViewById(R.id.etClaimText);
			if (et != null)
			{
				Editable editable = et.getEditableText();
				if (editable != null)
				{
					verifiedClaimText = editable.toString();
				}
			}

			// Determine if the user has actually input any text
			if (TextUtils.isEmpty(verifiedClaimText))
			{
				if (type == ChallengeType.PHOTO || type == ChallengeType.VIDEO)
				{
					// Media claims may have no text; use whitespace as a placeholder.
					verifiedClaimText = "     ";
				}
				else
				{
					// Any other claim without text is invalid.
					App.resolveException(new UserInputException(getString(R.string.txt_failure_userinput_claimchallenge_nocontent)));
					return false;
				}
			}

			if (type == ChallengeType.PHOTO && imageFilePath == null)
			{
				// An image claim must have a photo attachment
				App.resolveException(new UserInputException(getString(R.string.txt_failure_userinput_claimchallenge_nophoto)));
				return false;
			}
			else if (type == ChallengeType.VIDEO && videoFilePath == null)
			{
				// A video claim must have a video attachment
				App.resolveException(new UserInputException(getString(R.string.txt_failure_userinput_claimchallenge_novideo)));
				return false;
			}
		}

		// For multi-select quizzes at least one option must be selected.
		if (type.isOptions() && quizMultiSelect)
		{
			if (optionsSelected == null || optionsSelected.isEmpty())
			{
				App.toastMsg("Please select at least one option.");
				return false;
			}
		}

		// Input is packed from the views first so the checks see current values. Fields with an
		// unknown type or not marked required are skipped, and the first failing required field
		// reports its title and stops validation.
		if (type.isMultiField() && multifieldsDataArray != null)
		{
			packMultiFieldUserInput();

			for (Map.Entry<Integer, MultiMap> entry : multifieldsDataArray.entrySet())
			{
				MultiMap fieldData = MultiMap.getMultiMapFromHashMap(entry.getValue());
				if (fieldData == null) continue;

				MultiFieldType fieldType = MultiFieldType.extractAndCacheMultiFieldType(fieldData);
				if (fieldType == null || !fieldData.getBoolean(FIELD_REQUIRED)) continue;
				if (fieldData.containsKey(FIELD_INPUT))
				{
					// Option fields store the selected option id as an integer, so 0 or a negative
					// value means nothing is chosen.
					if (fieldType == MultiFieldType.OPTION)
					{
						int saveInput = fieldData.getInt(FIELD_INPUT);
						if (saveInput <= 0)
						{
							App.resolveException(new UserInputException("Required field: " + fieldData.getString(FIELD_TITLE, true)));
							return false;
						}
					}
					else
					{
						String saveInput = fieldData.getString(FIELD_INPUT, true);
						// Text-like input counts only if something remains after trimming, so "
						// " fails.
						if (saveInput.trim().isEmpty())
						{
							App.resolveException(new UserInputException("Required field: " + fieldData.getString(FIELD_TITLE, true)));
							return false;
						}
					}
				}
				else
				{
					App.resolveException(new UserInputException("Required field: " + fieldData.getString(FIELD_TITLE, true)));
					return false;
				}
			}
		}

		return true;
	}

	private void selectAttachPhotoMethod()
	{
		String caller = null;
		// The dialog is told which layout invoked it. Every type other than NORMAL and PHOTO,
		// VIDEO included, is reported as "multifield".
		if (type == ChallengeType.NORMAL)
		{
			caller = "normal";
		}
		else if (type == ChallengeType.PHOTO)
		{
			caller = "photo";
		}
		else
		{
			caller = "multifield";
		}
		AttachPhotoDialogFragment attachPhotoDialog = AttachPhotoDialogFragment
				.newInstance(caller);
		attachPhotoDialog.show(getSupportFragmentManager(), attachPhotoDialog.getClass()
				.getName());
	}

	private void onAttachPhotoError() {
		onAttachPhotoError(null);
	}

	/**
	 * Reopens the attach dialog in error mode; a null message comes from the no-argument overload.
	 */
	private void onAttachPhotoError(String errorMessage) {
		AttachPhotoDialogFragment dialog = AttachPhotoDialogFragment.newInstance(true,
				errorMessage);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	private void selectAttachVideoMethod(){
		// Shown only after the duration-limit confirmation handled in dialogConfirm.
		AttachVideoDialogFragment dialog = AttachVideoDialogFragment.newInstance();
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	private void onAttachVideoError() {
		onAttachVideoError(null);
	}

	private void onAttachVideoError(String errorMessage) {
		AttachVideoDialogFragment dialog = AttachVideoDialogFragment.newInstance(true,
				errorMessage);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
	}

	/**
	 * Checks, in order, for a camera feature and a handler for the capture intent, then for camera
	 * and storage permission. A missing permission triggers a request and returns;
	 * onRequestPermissionsResult calls this method again once both are granted. The output file's
	 * URI is kept in imageUri because the capture result carries no data URI.
	 */
	@Override public void takePhotoWithCamera()
	{
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_completion_photo);
		final Intent imgIntent;
		File mediaFile;
		boolean intentAvailable, hasCameraPermission, hasStoragePermission;

		final PackageManager packageManager = getPackageManager();
		if (packageManager == null)
		{
			App.resolveException(GTException.wrapException(new UnknownServiceException(), "Package Manager not available"));

			return;
		}

		intentAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;

		hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		imgIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Both the hardware feature and a resolvable capture intent are required before anything
		// else is tried.
		intentAvailable &= IntentUtil.isIntentAvailable(packageManager, imgIntent);

		if (!intentAvailable)
		{
			// Show UI feedback directly when no camera is available.
			onAttachPhotoError(getString(R.string.txt_error_camera_unavailable));

			return;
		}
		else if (!hasCameraPermission || !hasStoragePermission)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_CAMERA_STORAGE);

			return;
		}

		mediaFile = FileUtil.makeOutputMediaFile(IMAGE_MEDIA_TYPE, this);

		if (mediaFile == null)
		{
			onAttachPhotoError();
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From Lollipop on, a FileProvider content URI under the package name plus
				// ".provider" is used, with a read grant on the intent; earlier versions pass a
				// file URI.
				imageUri = FileProvider.getUriForFile(this,
						getPackageName() + ".provider", mediaFile);
				imgIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else{
				imageUri = Uri.fromFile(mediaFile);
			}
			imgIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			if(App.isFrontCameraEnabled())
			{
				imgIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			}
			// Set before handing control to another app; it is reset after the crop result or when
			// cropping is skipped.
			App.setStopSendToBackgroundCheck(true);

			startActivityForResult(Intent.createChooser(imgIntent, getString(R.string.txt_claimchallenge_attach)), CAMERA_INTENT);
		}
	}

	/**
	 * Video capture needs camera, audio and storage permission together. Recording happens in
	 * VideoCameraActivity with the duration limit, and the file path comes back in the "result"
	 * extra under VIDEO_CAMERA_INTENT.
	 */
	@Override public void takeVideoWithCamera()
	{
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_completion_photo);
		boolean hasCameraPermission, hasRecordAudioPermission, hasStoragePermission;
		hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;

		hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		hasRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;

		if (!hasCameraPermission || !hasRecordAudioPermission || !hasStoragePermission)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_VIDEO_STORAGE);

			return;
		}

		Intent intent = new Intent(this, VideoCameraActivity.class);
		intent.putExtra(VIDEO_LIMIT, videoDurationLimit);
		App.setStopSendToBackgroundCheck(true);
		startActivityForResult(intent, VIDEO_CAMERA_INTENT);
	}

	@Override public void attachPhotoFromGallery()
	{
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_completion_photo);
		boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		if (!hasStoragePermission)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_STORAGE);

			return;
		}
		Intent imgIntent = new Intent(Intent.ACTION_GET_CONTENT);
		imgIntent.setType(IMAGE_MEDIA_TYPE.getMimeTypePrefix() + "/*");
		App.setStopSendToBackgroundCheck(true);
		startActivityForResult(Intent.createChooser(imgIntent, getString(R.string.txt_claimchallenge_attach)), GALLERY_INTENT);
	}

	/**
	 * Same permission gate as the photo gallery, but picks from the external video media
	 * collection. The chosen URI comes back under GALLERY_VIDEO_INTENT.
	 */
	@Override
	public void attachVideoFromGallery()
	{
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_completion_photo);
		boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasStoragePermission)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_ATTACH_VIDEO_STORAGE);
			return;
		}
		Intent videoGalleryIntent = new Intent(Intent.ACTION_PICK);
		videoGalleryIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_MEDIA_TYPE.getMimeTypePrefix() + "/*");

		App.setStopSendToBackgroundCheck(true);
		startActivityForResult( Intent.createChooser(videoGalleryIntent, "Select Video"), GALLERY_VIDEO_INTENT);

	}

	/**
	 * Returns the URI to use for saving the cropped image. It is the responsibility of the
	 * caller to handle a null return code.
	 * @return a URI, or null if the URI could not be obtained
	 */
	private Uri getPhotoCroppedImageURI() {
		// Create an output file
		File savePath = FileUtil.makeOutputMediaFile(IMAGE_MEDIA_TYPE, this);
		Uri ret = null;
		// performCrop uses the result only as a gate: when no output file can be made, cropping is
		// skipped.
		if (savePath != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ret = FileProvider.getUriForFile(this, getPackageName() +
						".provider", savePath);
			}
			else{
				ret = Uri.fromFile(savePath);
			}
		}
		return ret;
	}

	/**
	 * Without an output URI the uncropped picture is attached directly, with a MIME type derived
	 * from its path. Otherwise the cropper opens on the source URI with a fixed 1:1 aspect ratio
	 * and flipping disabled, and its result is handled under PIC_CROP_INTENT.
	 */
	private void performCrop(String picturePath, Uri uri)
	{
		Uri outputUri = getPhotoCroppedImageURI();
		if (outputUri == null) {
			// Failed to determine the URI to which to save the cropped image.
			onPhotoAttached(picturePath, FileUtil.getMimeTypeFromFilePath(picturePath, DEFAULT_PHOTO_EXTENSION));
			App.setStopSendToBackgroundCheck(false);
			App.toastMsg("Skipping photo cropping...");
		} else {
			App.setStopSendToBackgroundCheck(true);
			CropImage.activity(uri)
					.setAllowFlipping(false)
					.setAspectRatio(1, 1)
					.start(this);
		}
	}

	/**
	 * Each request code retries the action that asked, but only when every expected permission was
	 * granted. A denial goes to checkNeverAskAgain, and unknown codes are ignored.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                                 int[] grantResults)
	{
		boolean permissionGranted = true;
		switch(requestCode)
		{
			case PERMISSIONS_REQUEST_CAMERA_STORAGE:
				// The camera request asks for two permissions, so both of the first two results
				// must be granted.
				permissionGranted = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted)
					takePhotoWithCamera();
				else
					checkNeverAskAgain(permissions);

				break;
			case PERMISSIONS_REQUEST_VIDEO_STORAGE:
				permissionGranted = grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED
						&& grantResults[2] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted)
					takeVideoWithCamera();
				else
					checkNeverAskAgain(permissions);

				break;
			case PERMISSIONS_REQUEST_STORAGE:
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted)
					attachPhotoFromGallery();
				else
					checkNeverAskAgain(permissions);

				break;
			case PERMISSIONS_REQUEST_ATTACH_VIDEO_STORAGE:
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted)
					attachVideoFromGallery();
				else
					checkNeverAskAgain(permissions);

				break;
		}
	}

	/**
	 * Only on Marshmallow and later. It builds a comma-separated list of readable permission
	 * names, so CAMERA plus storage give "<camera>, <external storage>". If any permission no
	 * longer shows a rationale, a dialog offers to open settings.
	 */
	private void checkNeverAskAgain(String[] permissions)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String perm = "";
			for(int i=0; i<permissions.length; i++)
			{
				switch(permissions[i])
				{
					case Manifest.permission.CAMERA:
						perm = perm+getString(R.string.camera);
						break;
					case Manifest.permission.RECORD_AUDIO:
						perm = perm+getString(R.string.microphone);
						break;
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						perm = perm+getString(R.string.external_storage);
						break;
				}

				// The separator goes after every entry but the last, even for a permission that
				// added no label.
				if(i < permissions.length - 1)
				{
					perm= perm+", ";
				}
			}

			boolean neverAsk = false;
			for (int i=0; i<permissions.length; i++){
				if(!shouldShowRequestPermissionRationale(permissions[i]))
				{
					neverAsk = true;
				}
			}
			if (neverAsk) {
				String message = String.format(getString(R.string.request_permission), perm);
				displayNeverAskAgainDialog(message);
			}
		}
	}

	/**
	 * The positive button opens this app's details page in system settings so permissions can be
	 * granted by hand; cancelling just closes the dialog.
	 */
	public void displayNeverAskAgainDialog(String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(getString(R.string.permit_manually), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package",getPackageName(),null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.dialog_cancel), null);
		alertDialogBuilder.show();
	}

	private String getClaimText()
	{
		// Runs validation again, which may show its error messages a second time, and returns null
		// when validation fails.
		return (verifyUserInput()) ? verifiedClaimText : null;
	}

	private void addOptionSelectedFromList(String optionId)
	{
		// The set is created lazily on the first selection.
		if (optionsSelected == null)
		{
			optionsSelected = new HashSet<>();
		}

		optionsSelected.add(optionId);
	}

	private void removeOptionSelectedFromList(String optionId)
	{
		if (optionsSelected != null)
		{
			optionsSelected.remove(optionId);
		}
	}

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnAttachPhotoMultifield:
			case R.id.btnAttachPhoto:
				selectAttachPhotoMethod();
				break;
			case R.id.btnAttachVideo:
				// Confirm the video duration limit before attaching
				showDialog(ConfirmDialogFragment.newInstance(String.format(getResources()
								.getString(R.string.dialog_claimchallenge_button_videoupload), videoDurationLimit),
						R.id.dialog_confirm_video_upload));
				break;
			case R.id.btnClaim:
				// On valid input the session check starts and the activity finishes straight away;
				// the submission itself happens in call().
				if (verifyUserInput())
				{
					checkSessionAndSubmitClaim();
					finish();
				}
				break;
			case R.id.cbFacebookShare:
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(FACEBOOK_PUBLISH_OPTION, false).apply();
				break;
			case R.id.btnClaimField:
				if (multifieldsDataArray != null && multifieldsViewArray != null)
				{
					// The button's tag holds the field id, the same key used by both multi-field
					// maps.
					int fieldId = TagUtil.getIdFromTag(v.getTag());
					MultiMap fieldData = MultiMap.getMultiMapFromHashMap(multifieldsDataArray.get(fieldId));
					if (fieldData == null) break;
					MultiFieldType fieldType = MultiFieldType.extractAndCacheMultiFieldType(fieldData);
					if (fieldType == null) break;
					Calendar cal;
					switch (fieldType)
					{
						case CALENDAR:
							if (fieldData.containsKey(FIELD_INPUT))
							{
								String calendarInput = fieldData.getString(FIELD_INPUT, true);
								if (!TextUtils.isEmpty(calendarInput))
								{
									cal = DateUtil.getCalendarFromJSONDateString(calendarInput);
								}
								else
								{
									cal = null;
								}
							}
							else
							{
								cal = null;
							}

							// The date picker opens on the stored date, or on today when none is
							// stored or it cannot be parsed. The linking listener carries fieldId
							// back to onDateSet.
							if (cal == null) cal = Calendar.getInstance();

							CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(
									new DateUtil.LinkingOnDateSetListener(this, fieldId),
									cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
							showDialog(calendarDatePickerDialog);
							break;
						case DURATION:
							final Button button = (Button)v;
							// The picker writes its result into the button's text. When it is
							// dismissed, that text is parsed into seconds.
							DurationPickerDialogFragment durationPickerDialog = new DurationPickerDialogFragment(this, button);
							durationPickerDialog.show();

							durationPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									String text = button.getText().toString();
									String tag = button.getTag().toString();
									int seconds = 0;
									// The untouched placeholder text means no duration, so 0 is
									// reported and onDurationSet leaves the field unchanged.
									if (text.equals(getString(R.string.txt_claimchallenge_multifielddesc_duration)))
									{
										onDurationSet(Integer.parseInt(tag), 0);

										return;
									}

									String[] split = text.split(" ");
									try
									{
										// "2 hours 30 minutes" splits into four words: 2*3600 +
										// 30*60 = 9000. With two or three words, "3 hours" gives
										// 180 minutes = 10800 and "45 minutes" gives 2700. A
										// single word leaves 0.
										if (split.length > 3)
										{
											seconds = Integer.parseInt(split[0]) * 60 * 60 + Integer.parseInt(split[2]) * 60;
										}
										else if (split.length > 1)
										{
											int minutes = split[1].contains("hour") ? Integer.parseInt(split[0]) * 60 : Integer.parseInt(split[0]);
											seconds = minutes * 60;
										}
									}
									catch (Exception e)
									{
										// A number that cannot be parsed shows a toast and leaves
										// the stored input unchanged.
										App.toastMsg("Invalid Duration");
										return;
									}
									// The field id is read back by parsing the button's tag as an
									// int.
									onDurationSet(Integer.parseInt(tag), seconds);
								}
							});
							break;
						default:
							break;
					}
				}

				break;
			case R.id.imgChallengeProfile:
				// The image preview opens only when a challenge image was passed in.
				if (challengeImage == null) break;

				gotoActivity(MediaPreviewActivity.class, new MediaPreviewActivity.ParameterBundleBuilder(challengeImage)
						.mediaType(MediaPreviewActivity.MediaPreviewType.IMAGE)
						.build());
				break;
			case R.id.ltClaimOption:
				Object tag = v.getTag();

				if (!TagUtil.isIdTag(tag)) break;

				// The tag is the option index set when the option views were inflated.
				optionSelected = (Integer) tag;

				// A single-select tap asks for confirmation; confirming reaches dialogConfirm,
				// which submits using optionSelected.
				if(!quizMultiSelect)
				{
					showDialog(ConfirmDialogFragment.newInstance(null,
								R.id.dialog_confirm_quiz_option_submission));

					return;
				}

				MultiMap option = MultiMap.getMultiMapFromHashMap(options.get(optionSelected));
				String optId = option.getString(QUIZ_OPTIONS_ID);
				boolean selected = v.isSelected();

				// A multi-select tap toggles the option's id in optionsSelected and flips the
				// view's selected state, keeping the two in step.
				if (selected)
				{
					removeOptionSelectedFromList(optId);
				}
				else
				{
					addOptionSelectedFromList(optId);
				}

				v.setSelected(!selected);

				optionSelected = 0;
				break;
			default:
				break;
		}
	}

	@Override
	public void dialogConfirm(int callbackId)
	{
		switch (callbackId)
		{
			// Both confirm paths close the screen right after starting the session check; the
			// submission happens in call().
			case R.id.dialog_confirm_quiz_option_submission:
				checkSessionAndSubmitClaim();
				finish();
				break;
			case R.id.dialog_confirm_video_upload:
				selectAttachVideoMethod();
				break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Only EditText fields of multi-field challenges are tracked; every other view is ignored.
		if (multifieldsDataArray == null || multifieldsDataArray.isEmpty() || !(v instanceof EditText))
			return;

		int fieldId = TagUtil.getIdFromTag(v.getTag());
		MultiMap fieldData = MultiMap.getMultiMapFromHashMap(multifieldsDataArray.get(fieldId));
		if (fieldData == null) return;

		fieldData.put(FIELD_FOCUSED, hasFocus);
		// Validation happens only when focus leaves the field, and blank input is left as it is.
		if (!hasFocus)
		{
			final EditText etUserInput = (EditText) v;
			Editable ed = etUserInput.getEditableText();
			if (ed == null) return;
			String userInput = ed.toString().trim();

			if (userInput.isEmpty()) return;

			MultiFieldType fieldType = MultiFieldType.extractAndCacheMultiFieldType(fieldData);
			if (fieldType == null) return;

			// It starts at 0, so only INTEGER and FLOAT fields, whose parsers return null on bad
			// input, can trigger a reset.
			Number validatedInput = 0;
			switch (fieldType)
			{
				case INTEGER:
					validatedInput = ParseUtil.parseInt(userInput, true);
					break;
				case FLOAT:
					validatedInput = ParseUtil.parseDouble(userInput, true);
					break;
				default:
					break;
			}

			if (validatedInput == null)
			{
				// The reset is posted so it runs after the current focus change completes; it
				// clears the text and puts focus back on the field.
				etUserInput.post(new Runnable()
				{
					@Override
					public void run()
					{
						etUserInput.setText("", TextView.BufferType.EDITABLE);
						etUserInput.requestFocus();
					}
				});
			}
		}
	}

	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int fieldId, Calendar date, String fullDate, String displayDate)
	{
		if (multifieldsDataArray == null || multifieldsViewArray == null) return;

		MultiMap fieldData = MultiMap.getMultiMapFromHashMap(multifieldsDataArray.get(fieldId));
		if (fieldData == null) return;

		// Dates are stored only for calendar fields, with the full date string as input and
		// displayDate shown on the button.
		if (MultiFieldType.extractAndCacheMultiFieldType(fieldData) != MultiFieldType.CALENDAR) return;

		fieldData.putString(FIELD_INPUT, fullDate);

		MultiFieldType.modifyFieldButtonText(fieldData, multifieldsViewArray.get(fieldId), displayDate);
	}


	/**
	 * Stores the duration as a seconds string, so 9000 is stored as "9000". Zero leaves any
	 * earlier input in place, and non-duration fields are ignored.
	 */
	public void onDurationSet(int fieldId, int durationSeconds)
	{
		if (multifieldsDataArray == null || multifieldsViewArray == null) return;

		MultiMap fieldData = MultiMap.getMultiMapFromHashMap(multifieldsDataArray.get(fieldId));
		if (fieldData == null) return;

		if (MultiFieldType.extractAndCacheMultiFieldType(fieldData) != MultiFieldType.DURATION) return;

		String secondsLabel = String.valueOf(durationSeconds);
		String durationInput = durationSeconds == 0 ? null : secondsLabel;

		if (durationInput != null) fieldData.putString(FIELD_INPUT, secondsLabel);
	}

	// Receives the results of the photo and video pickers, the cropper and the Facebook permission request
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String picturePath, mimeType;
		String[] dataColumns;
		Cursor cursor;
		ContentResolver resolver;

		if (resultCode != RESULT_OK)
		{
			// Cancelled or failed results are passed to the superclass and nothing is attached.
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode)
		{
			case FB_PERMISSIONS_CODE:
			{
				// After the permission screen the session is refreshed; the callback does nothing
				// with the result.
				initiateSessionCheckAsync(new AppSession.StatusCallback()
				{
					@Override
					public void call(AppSession session, Exception exception) { }
				});

				App.setStopSendToBackgroundCheck(false);
				return;
			}
			case CAMERA_INTENT:
			case GALLERY_INTENT:
				// A gallery pick must return a data URI; without one the attempt is reported and
				// abandoned.
				if (requestCode == GALLERY_INTENT)
				{
					if (data != null)
					{
						imageUri = data.getData();
						if (imageUri == null)
						{
							App.resolveException(GTException.wrapException(new UnsupportedOperationException(),
									"imageUri cannot be retrieved"));

							return;
						}
					}
					else
					{
						App.resolveException(GTException.wrapException(new UnsupportedOperationException(),
								"imageUri cannot be retrieved"));

						return;
					}
				}

				dataColumns = new String[]{MediaStore.Images.Media.DATA};

				// Scan the file for the gallery so that it shows up in the gallery app
				if (requestCode == CAMERA_INTENT)
				{
					// Camera output is announced to the media scanner. Its path is then taken from
					// imageUri, since there is no cursor to query.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
					cursor = null;
				}
				else
				{
					resolver = getContentResolver();
					if (resolver != null)
					{
						// Gallery URIs are queried for the DATA column to get a file path.
						cursor = resolver.query(imageUri, dataColumns, null, null, null);
					}
					else
					{
						App.toastMsg("Attaching photo failed. Please try again!");

						return;
					}
				}

				if (cursor != null)
				{
					cursor.moveToFirst();

					try
					{
						picturePath = cursor.getString(cursor.getColumnIndexOrThrow(dataColumns[0]));
					}
					catch (IllegalArgumentException e)
					{
						App.resolveException(GTException.wrapException(e, "Required Column Index " +
								dataColumns[0] + " not found during Cursor operation"));

						return;
					}
					finally
					{
						// The cursor is closed in every case, including when the column is
						// missing.
						cursor.close();
					}
				}
				else
				{
					picturePath = imageUri.getPath();
				}

				// Without a path the default JPEG type is assumed. Anything that is not an image
				// type is rejected before cropping.
				mimeType = (picturePath != null) ? FileUtil.getMimeTypeFromFilePath(picturePath, DEFAULT_PHOTO_EXTENSION)
						: DEFAULT_PHOTO_MIME_TYPE;
				if (!FileUtil.hasMediaTypeOf(mimeType, IMAGE_MEDIA_TYPE))
				{
					App.resolveException(new UserInputException(getString(IMAGE_MEDIA_TYPE.getMismatchErrorMessageResId())));
				}
				else
				{
					// Start the crop activity.
					performCrop(picturePath, imageUri);
				}
				break;
			case PIC_CROP_INTENT:
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				// The cropped file's path comes from the cropper's result URI; attaching it also
				// clears the background-check flag.
				picturePath = result.getUri().getPath();

				mimeType = FileUtil.getMimeTypeFromFilePath(picturePath, DEFAULT_PHOTO_EXTENSION);
				if (picturePath == null) return;

				onPhotoAttached(picturePath, mimeType);
				App.setStopSendToBackgroundCheck(false);
				break;
			case VIDEO_CAMERA_INTENT:
				if (data != null)
				{
					// The in-app recorder returns the file path in the "result" extra. The MIME
					// type falls back to the video extension.
					String videoPath = data.getStringExtra("result");

					if (checkVideo(videoPath, null))
					{
						videoFilePath = videoPath;
						videoMimeType = FileUtil.getMimeTypeFromFilePath(videoFilePath, VIDEO_MEDIA_TYPE.getFileExtension());
						onVideoAttached();
					}
				}
				break;
			case GALLERY_VIDEO_INTENT:
				if (data != null)
				{
					Uri uriVideo = data.getData();
					// Before Q the resolved path is used as is; from Q on, the content is copied
					// into the cache and that copy's path is used.
					String videoPath = FileChooserUtil.getPath(this, uriVideo);

					if (checkVideo(videoPath, uriVideo))
					{
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							videoFilePath = getAndroidQFilePath(uriVideo);
						}
						else
						{
							videoFilePath = videoPath;
						}
						if (videoFilePath == null) break;
						// Spaces are encoded, so "my clip.mp4" becomes "my%20clip.mp4", before the
						// MIME type is derived from the path.
						videoFilePath = videoFilePath.replaceAll(" ", "%20");
						videoMimeType =  FileUtil.getMimeTypeFromFilePath(videoFilePath, VIDEO_MEDIA_TYPE.getFileExtension());
						onVideoAttached();
					}

				}
				break;
		}
	}

	/**
	 * Records the photo, shows it in the attach button that belongs to this type (multi-field or
	 * normal), and swaps the locked claim button for the real one.
	 */
	private void onPhotoAttached(String picturePath, String mimeType) {
		imageFilePath = picturePath;
		imageMimeType = mimeType;

		// Bind file to image button
		LocalFileImageButton btnAttachPhoto;
		btnAttachPhoto = (LocalFileImageButton) findViewById((type.isMultiField()) ? R.id.btnAttachPhotoMultifield : R.id.btnAttachPhoto);

		btnAttachPhoto.setFilePath(picturePath);

		// Show the claim button in case it is a Photo Type Challenge
		View btnClaim = findViewById(R.id.btnClaim);
		View btnLocked = findViewById(R.id.btnClaimLocked);
		if (btnClaim != null && btnLocked != null)
		{
			btnClaim.setVisibility(View.VISIBLE);
			btnLocked.setVisibility(View.GONE);
		}

	}

	private void onVideoAttached()
	{
		View attachVideoButton = findViewById(R.id.btnAttachVideo);
		if (attachVideoButton != null)
		{
			// The attach button stays visible and switches icon to show that a video is attached.
			attachVideoButton.setVisibility(View.VISIBLE);
			((ImageButton) attachVideoButton).setImageResource(R.drawable.challenge_feedback_icon_quiz_right);
		}
	}

	@Override public void onPause()
	{
		// Non-PDF media is stopped by loading a blank page; onResume reloads it through loadMedia.
		// PDFs are left loaded.
		isPaused = true;
		if (!mediaIsPdf && webChallengeMedia != null)
		{
			webChallengeMedia.loadUrl("about:blank");
		}
		super.onPause();
		LocalFileImageButton attachPhotoBtn;

		// Release image data
		attachPhotoBtn = (LocalFileImageButton) findViewById(R.id.btnAttachPhoto);
		// The preview bitmap is released while paused; onResume rebinds it from imageFilePath,
		// which is kept.
		if( attachPhotoBtn != null )
		{
			attachPhotoBtn.setFilePath(null);
			attachPhotoBtn.setImageDrawable(null);
		}
	}

	@Override public void onResume()
	{
		isPaused = false;
		// Reloads the non-PDF media that onPause blanked.
		if (!mediaIsPdf)
		{
			loadMedia();
		}
		super.onResume();
		LocalFileImageButton attachPhotoBtn;
		attachPhotoBtn = (LocalFileImageButton) findViewById(R.id.btnAttachPhoto);
		if( attachPhotoBtn != null )
		{
			// With no attachment, the default attach-photo image is put back.
			if (imageFilePath != null)
			{
				attachPhotoBtn.setFilePath(imageFilePath);
			}
			else
			{
				attachPhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.claimchallenge_btn_attachphoto));
			}
		}
	}

	@Override public void onDestroy()
	{
		// The web view is detached from its RelativeLayout parent before being destroyed.
		if (webChallengeMedia != null)
		{
			((RelativeLayout) webChallengeMedia.getParent()).removeView(webChallengeMedia);
			webChallengeMedia.destroy();
		}

		super.onDestroy();
	}

	private void loadGif(String url)
	{
		APIConnector.httpRequest(url, null, false, new HttpTasker.HttpResponseListener<byte[]>()
		{
			@Override public Class<byte[]> getResponseType()
			{
				return byte[].class;
			}

			@Override public void onHttpResponse(byte[] responseBytes, Exception exception)
			{

			}
		}, null);
	}

	/**
	 * PDFs go through the online viewer; everything else is loaded directly.
	 */
	private void loadMedia()
	{
		if (mediaIsPdf )
		{
			loadPdf();
		}
		else
		{
			loadVideoorWeb();
		}
	}

	private void loadVideoorWeb()
	{
		if (webChallengeMedia != null)
		{
			// Empty media, including website media cleared in onCreate, loads nothing.
			if (TextUtils.isEmpty(embedMedia))
			{
				return;
			}

			String token = null;

			Map<String, String> headers = null;
			// Vimeo, YouTube and "video" entries mark the media as video. Only the "video" type,
			// the app's own uploads, is loaded with a Bearer Authorization header built from the
			// current session key.
			if ("vimeo".equalsIgnoreCase(mediaType) || embedMedia.contains("https://vimeo.com") ||
					"video".equalsIgnoreCase(mediaType) || embedMedia.contains("youtube"))
			{
				mediaIsVideo = true;
				if ("video".equalsIgnoreCase(mediaType))
				{
					mediaIsLocalVideo = true;
					token = "Bearer " + AppSession.curSessionKey();
					headers = new HashMap<>();
					headers.put("Authorization", token);
				}
			}

			// For URLs that look like images, overview mode and a wide viewport make the page
			// scale the image to fit.
			if (embedMedia.toLowerCase().contains(".jpg")
					|| embedMedia.toLowerCase().contains(".jpeg")
					|| embedMedia.toLowerCase().contains(".png"))
			{
				webChallengeMedia.getSettings().setLoadWithOverviewMode(true);
				webChallengeMedia.getSettings().setUseWideViewPort(true);
			}

			if (headers != null)
			{
				webChallengeMedia.loadUrl(embedMedia, headers);
			}
			else
			{
				webChallengeMedia.loadUrl(embedMedia);
			}
		}
	}

	private void loadPdf()
	{
		if (webChallengeMedia != null)
		{
			if (TextUtils.isEmpty(embedMedia))
			{
				return;
			}

			// PDFs are shown through the online document viewer with the PDF URL appended, using a
			// PDFBrowser client.
			webChallengeMedia.setWebViewClient(new PDFBrowser(this));
			webChallengeMedia = PDFBrowser.initializeSettings(webChallengeMedia, "https://docs.google.com/gview?embedded=true&url="+embedMedia);
			webChallengeMedia.loadUrl("https://docs.google.com/gview?embedded=true&url=" + embedMedia);
		}
	}

	private InputStream getInputStreamFromUriString(String uriString)
	{
		return getInputStreamFromUri(Uri.parse(uriString));
	}

	/**
	 * Returns null, after reporting through App, when there is no content resolver or the URI
	 * cannot be opened.
	 */
	private InputStream getInputStreamFromUri(Uri uri)
	{
		ContentResolver resolver;
		try
		{
			resolver = getContentResolver();
			if (resolver == null)
			{
				App.resolveException(GTException.wrapException(new UnsupportedOperationException(),
						"ERROR: ContentResolver is null."));

				return null;
			}

			return resolver.openInputStream(uri);
		}
		catch (FileNotFoundException e)
		{
			App.resolveException(GTWrapperException.wrapException(e, "Failed in retrieving data from uri")
					.makeNoise());
		}
		return null;
	}

	@Override
	protected void showLoadingFragment()
	{
		super.showLoadingFragment();

		// The base class is called first, then LOADING is shown.
		showFragment(LOADING, false, true);
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager)
	{
		// The layout must be set before the loading fragment can be looked up by id.
		setContentView(R.layout.challenge_claim_fragment);

		fragments = new Fragment[FRAGMENT_COUNT];

		fragments[LOADING] = fragmentManager.findFragmentById(R.id.frgLoading);
	}
	private void hideLoadingFragment()
	{
		// Passes -1, which matches no fragment index.
		showFragment(-1, false, true);
	}

	/**
	 * Copies the picked content through a read-only file descriptor into a fixed-name cache file,
	 * overwriting the previous copy each time, and returns that file's absolute path. On an error
	 * the user is told and null is returned.
	 */
	private String getAndroidQFilePath(Uri uri)
	{

		if (uri == null)
		{
			App.toastMsg("Invalid File Path");
			return null;
		}
		File tempVideoFile = null;

		try
		{
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r", null);

			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

			if (fileDescriptor == null)
			{
				Log.d("ERROR:", "Invalid URI");
				throw new Exception();
			}


			FileInputStream inputStream = new FileInputStream(fileDescriptor);

			String tempVideoFileName = "zalvavik-video-temp.mp4";
			tempVideoFile = new File(getCacheDir(), tempVideoFileName);

			FileOutputStream outputStream = new FileOutputStream(tempVideoFile);

			IOUtils.copy(inputStream, outputStream);
			outputStream.close();
			inputStream.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			App.toastMsg("Attaching video failed. Please try again!");
			return null;
		}

		return tempVideoFile.getAbsolutePath();

	}

	private boolean checkVideo(String videoPath, Uri uri)
	{
		// Fails when there is neither a path nor a URI to check; before Q only a path can be read.
		if(videoPath == null && (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
		{
			App.toastMsg("Invalid File Path");
			return false;
		}
		// check the file type
		if(videoPath != null && !videoPath.substring(videoPath.length()-5).contains(".mp4"))
		{
			App.toastMsg("Invalid Video type: Only .mp4 is accepted. Please choose another video instead");
			return false;
		}

		// check if the duration of the video is higher than the acceptable limit
		long duration = -1;
		// From Q on, a picked URI is read through a file descriptor; recorded files and older
		// versions are read by path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{

			if(uri == null) {
				duration = getFileDuration(new File(videoPath), null);
			}
			else
			{
				try
				{
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r", null);

					duration = getFileDuration(null, new FileInputStream(parcelFileDescriptor.getFileDescriptor()));
					parcelFileDescriptor.close();
				}
				catch (Exception e)
				{

				}
			}
		}
		else
		{
			duration = getFileDuration(new File(videoPath), null);
		}
		// The limit is compared in milliseconds: with 10 seconds, a duration of 12500 is rejected.
		// An unreadable duration stays -1 and passes.
		if(duration > videoDurationLimit * 1000)
		{
			App.toastMsg("Video is longer than " + videoDurationLimit + " second. Please choose another video instead");
			return false;
		}

		return true;
	}

	/**
	 * Reads the duration in milliseconds from the given stream, or opens the file when no stream
	 * is given. Any I/O or runtime failure returns -1, including a missing duration, because
	 * parsing null throws NumberFormatException.
	 */
	public static long getFileDuration(File file, FileInputStream inputStream)
	{
		try
		{
			FileInputStream inputS = null;
			if (null == inputStream)
			{

				inputS = new FileInputStream(file.getAbsolutePath());
			}
			else
			{
				inputS = inputStream;
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(inputS.getFD());

			/* Get video duration (ms)*/
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();
			inputS.close();
			return Long.parseLong(duration);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
}
