/*
 * Renders challenge rows from MultiMap items and keeps each row's claim, accept, vote, bookmark
 * and expiry state in step with user actions and local events. The constructor reads the item key
 * names one by one from the inherited fields cursor into static fields, which every other method
 * then uses as MultiMap keys. getView chooses what a row shows from its lock state and challenge
 * type. The setters change the item in place and call notifyDataSetChanged so the list redraws.
 * Two receivers that hold the adapter weakly, added by subscribeToEvents and removed by
 * unsubscribeFromEvents, pass bus events on to those setters.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.events.ChallengeVoteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.ui.TopicHeaderListFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.TextUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChallengeAdapter extends GTListAdapter {
	/**
	 * These key names are static, so each new adapter overwrites them for every instance and for
	 * any other class that reads them. All adapters therefore have to be built with the same field
	 * order.
	 */
	public static String ID;
	public static String TITLE;
	public static String CHALLENGE_TYPE;
	public static String CHALLENGE_TYPE_ID;
	public static String POINTS;
	public static String IMG_LRG;
	public static String IMG_MED;
	public static String IMG_SML;
	public static String IMG_TYPE;
	public static String RATINGS;
	public static String FOOTNOTE;
	public static String EXPIRED_AT;
	public static String UPDATED_AT;
	public static String CREATED_AT;
	public static String CHALLENGE_REFERRAL;
	public static String PRIVATE_CLAIM;
	public static String REPEAT;
	public static String UNLOCKABLE;
	public static String LOCKED;
	public static String ADMIN_TO_CLAIM;
	public static String LOCATION_ONLY;
	public static String PHOTO_ONLY;
	public static String CONFIRMATION;
	public static String NO_PHOTO;
	public static String EXPIRED;
	public static String REPEAT_EVERY_FORMATTED;
	public static String CLAIM_NO;
	public static String COMMENT_NO;
	public static String LIKE_NO;
	public static String VIDEO_LIMIT;
	public static String ACCEPTED;
	public static String CLAIMED;
	public static String RATED_LIKE;
	public static String BOOKMARKED;
	public static String QUIZ_OPTIONS;
	public static String QUIZ_OPTIONS_ID;
	public static String QUIZ_OPTIONS_TITLE;
	public static String QUIZ_OPTIONS_IMAGE;
	public static String QUIZ_MULTI_SELECT;
	public static String FIELDS;
	public static String FIELD_ID;
	public static String FIELD_TITLE;
	public static String FIELD_TYPE;
	public static String FIELD_REQUIRED;
	public static String FIELD_OPTIONS;
	public static String FIELD_OPTION_ID;
	public static String FIELD_OPTION_TITLE;
	public static String MEDIAS;
	public static String MEDIAS_URL;
	public static String MEDIAS_TYPE;

	/**
	 * One listener serves the vote, accept, claim, claims-layout and overflow views of every row.
	 * getView tags those views with the row position so the listener can find the item.
	 */
	private View.OnClickListener onClickListener;
	private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;
	private ChallengeVoteCompleteEventReceiver challengeVoteCompleteEventReceiver;

	/**
	 * Shown while a challenge image loads. The second placeholder is used when the item has no
	 * large image URL.
	 */
	private int placeholderChallengeResId;
	private int placeholderChallengeNoPhotoResId;

	public static final String CHALLENGE_TYPE_KEY = "challengeTypeEnum"; // caches the parsed challenge type in the item

	/**
	 * Item flag set by hideVoteButton and removed by failVote or setChallengeVotedFromHandler.
	 * While it is set, getView makes the vote button INVISIBLE, so the button keeps its space but
	 * cannot be tapped twice.
	 */
	public static final String VOTE_PROCESSING = "voteProcessing";

	public ChallengeAdapter(
		Context context,
		int rowLayoutResId,
		List<MultiMap> items,
		String[] fieldNames,
		View.OnClickListener onClickListener
	) {
		super(context, rowLayoutResId, items, fieldNames);

		this.onClickListener = onClickListener;
		challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
		challengeVoteCompleteEventReceiver = new ChallengeVoteCompleteEventReceiver(this);

		placeholderChallengeResId = R.drawable.placeholder_banner_image_loading;
		placeholderChallengeNoPhotoResId = R.drawable.placeholder_challenge_photo;

		// Get indexed values
		ID = fields.getNext();
		// Each getNext call takes the next name, so the order of these assignments must match the
		// order of the supplied names. RATINGS is read after REPEAT_EVERY_FORMATTED, and
		// BOOKMARKED before CLAIMED, which differs from the order of the field declarations above.
		TITLE = fields.getNext();
		CHALLENGE_TYPE = fields.getNext();
		CHALLENGE_TYPE_ID = fields.getNext();
		POINTS = fields.getNext();

		IMG_LRG = fields.getNext();
		IMG_MED = fields.getNext();
		IMG_SML = fields.getNext();
		IMG_TYPE = fields.getNext();

		FOOTNOTE = fields.getNext();
		EXPIRED_AT = fields.getNext();
		UPDATED_AT = fields.getNext();
		CREATED_AT = fields.getNext();
		CHALLENGE_REFERRAL = fields.getNext();
		PRIVATE_CLAIM = fields.getNext();
		REPEAT = fields.getNext();
		UNLOCKABLE = fields.getNext();
		LOCKED = fields.getNext();
		ADMIN_TO_CLAIM = fields.getNext();
		LOCATION_ONLY = fields.getNext();
		PHOTO_ONLY = fields.getNext();
		CONFIRMATION = fields.getNext();
		NO_PHOTO = fields.getNext();
		EXPIRED = fields.getNext();
		REPEAT_EVERY_FORMATTED = fields.getNext();
		RATINGS = fields.getNext();
		CLAIM_NO = fields.getNext();
		COMMENT_NO = fields.getNext();
		LIKE_NO = fields.getNext();
		VIDEO_LIMIT = fields.getNext();
		ACCEPTED = fields.getNext();
		BOOKMARKED = fields.getNext();
		CLAIMED = fields.getNext();
		RATED_LIKE = fields.getNext();
		QUIZ_OPTIONS = fields.getNext();
		QUIZ_OPTIONS_ID = fields.getNext();
		QUIZ_OPTIONS_TITLE = fields.getNext();
		QUIZ_OPTIONS_IMAGE = fields.getNext();
		QUIZ_MULTI_SELECT = fields.getNext();
		FIELDS = fields.getNext();
		FIELD_ID = fields.getNext();
		FIELD_TITLE = fields.getNext();
		FIELD_TYPE = fields.getNext();
		FIELD_REQUIRED = fields.getNext();
		FIELD_OPTIONS = fields.getNext();
		FIELD_OPTION_ID = fields.getNext();
		FIELD_OPTION_TITLE = fields.getNext();
		MEDIAS = fields.getNext();
		MEDIAS_URL = fields.getNext();
		MEDIAS_TYPE = fields.getNext();
	}

	@Override
	protected View setupView(int position, View convertView, ViewGroup parent) {
		// The base class builds or reuses the row. Click listeners are attached here, and getView
		// later sets the position tags the listener relies on.
		View view = super.setupView(position, convertView, parent);
		TextView txtChallengeTitle = ViewHolder.get(view, R.id.txtChallengeTitle);
		if (txtChallengeTitle != null) {
			txtChallengeTitle.setLinkTextColor(res.getColor(R.color.linktext));
		}
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.btnChallengeVote), onClickListener);
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.btnChallengeAccept), onClickListener);
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.btnChallengeClaim), onClickListener);
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.ltChallengeClaims), onClickListener);
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.btnChallengeOverflow), onClickListener);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null row from the base class is passed through unchanged.
		View view = super.getView(position, convertView, parent);
		if (view == null) {
			return null;
		}

		MultiMap item = items.get(position);
		boolean locked = false;
		boolean unlockable = item.getBoolean(UNLOCKABLE);
		View challengeInnerView = ViewHolder.get(view, R.id.ltChallengeItemContent);
		challengeInnerView.setClipToOutline(true);
		ImageView imgChallengeTypeIcon = ViewHolder.get(view, R.id.imgChallengeTypeIcon);
		ImageView imgChallengeItem = ViewHolder.get(view, R.id.imgChallengeItem);
		TextView txtAwardedPoints = ViewHolder.get(view, R.id.txtChallengeAwardedPoints);
		View ltChallengeWholeFooter = ViewHolder.get(view, R.id.ltChallengeWholeFooter);
		View challengeTitleLayout = ViewHolder.get(view, R.id.ltChallengeTitleLayout);
		ImageView imgWeirdArrow = ViewHolder.get(view, R.id.imgWeirdArrowThingy);

		// Rows without both image views are returned exactly as the base class rendered them.
		if ((imgChallengeItem == null) || (imgChallengeTypeIcon == null)) {
			return view;
		}

		// A row counts as locked only when it is both UNLOCKABLE and LOCKED. A locked row hides
		// its icon, points, footer, title and arrow and shows the locked placeholder instead of
		// the challenge image.
		if (unlockable) {
			locked = item.getBoolean(LOCKED);
			if (locked) {
				imgChallengeTypeIcon.setVisibility(View.GONE);
				ComponentUtil.setVisibility(txtAwardedPoints, View.GONE);
				imgChallengeItem.setImageResource(R.drawable.placeholder_challenge_locked);
				ltChallengeWholeFooter.setVisibility(View.GONE);
				challengeTitleLayout.setVisibility(View.GONE);
				imgWeirdArrow.setVisibility(View.GONE);
			}
		}

		// Rows are recycled, so this path makes visible again every view that an earlier locked
		// row in the same view may have hidden.
		if (!locked) {
			challengeInnerView.setVisibility(View.VISIBLE);
			challengeTitleLayout.setVisibility(View.VISIBLE);
			ltChallengeWholeFooter.setVisibility(View.VISIBLE);
			imgWeirdArrow.setVisibility(View.VISIBLE);
			String imgLrgUrl = item.getString(IMG_LRG);
			String imgMedUrl = item.getString(IMG_MED);

			// The medium image is used only when a large URL also exists. For example, large "a"
			// with medium "b" loads "b", and large "a" with an empty medium loads "a". An empty
			// large URL shows the no-photo placeholder even if a medium URL is present.
			if (!TextUtils.isEmpty(imgLrgUrl)) {
				if (!TextUtils.isEmpty(imgMedUrl)) {
					DisplayUtil.bindUrlImage(imgChallengeItem, imgMedUrl, placeholderChallengeResId, context);
				} else {
					DisplayUtil.bindUrlImage(imgChallengeItem, imgLrgUrl, placeholderChallengeResId, context);
				}
			} else {
				imgChallengeItem.setImageDrawable(res.getDrawable(placeholderChallengeNoPhotoResId));
			}

			// The type is computed once from the type id, photo-only flag and confirmation flag,
			// then cached in the item, so later binds of the same item skip ChallengeType.from.
			ChallengeType challengeType = (ChallengeType) item.get(CHALLENGE_TYPE_KEY);
			if (challengeType == null) {
				challengeType = ChallengeType.from(item.getInt(CHALLENGE_TYPE_ID), item.getBoolean(PHOTO_ONLY), item.getBoolean(CONFIRMATION));
				item.put(CHALLENGE_TYPE_KEY, challengeType);
			}
			imgChallengeTypeIcon.setVisibility(View.VISIBLE);
			imgChallengeTypeIcon.setImageResource(challengeType.getIconResourceId());

			int points;
			// The item's own POINTS is used when the key exists or the type is one of the four
			// listed. Any other type without a POINTS key takes the default points setting, so a
			// photo challenge with no POINTS key shows the configured default.
			if (item.containsKey(POINTS) || challengeType == ChallengeType.PERSONALITY_QUIZ || challengeType == ChallengeType.MULTIFIELD ||
			challengeType == ChallengeType.MULTIFIELD_PHOTO || challengeType == ChallengeType.API) {
				points = item.getInt(POINTS);
			} else {
				points = res.getInteger(R.integer.setting_challenge_default_points);
			}

			// The badge is hidden for POLL and INFO challenges and for zero or negative points,
			// but its text is still set. For example, 10 points on a claimable type shows "+10".
			int visibility = (challengeType == ChallengeType.POLL || challengeType == ChallengeType.INFO || points <= 0) ? View.GONE : View.VISIBLE;
			ComponentUtil.setVisibility(txtAwardedPoints, visibility);
			ComponentUtil.setText(txtAwardedPoints, "+" + points);

			// set title
			TextView txtTitle = ViewHolder.get(view, R.id.txtChallengeTitle);
			if (txtTitle != null) {
				TextUtil.setLinkableText(txtTitle, item.getString(TITLE));
			}

			View ltFooter = ViewHolder.get(view, R.id.ltChallengeFooter);
			View ltVoteFooter = ViewHolder.get(view, R.id.ltChallengeVoteFooter);
			if ((ltFooter != null) && (ltVoteFooter != null)) {
				// INFO challenges show the vote footer with a like count, while all other types
				// show the accepts and claims footer with the call-to-action buttons.
				if (challengeType == ChallengeType.INFO) {

					ltFooter.setVisibility(View.GONE);

					TextView txtChallengeVotesCount = ViewHolder.get(view, R.id.txtChallengeVotesCount);
					TextView txtVotesText = ViewHolder.get(view, R.id.txtChallengeVotesText);
					if (txtVotesText != null) {
						txtChallengeVotesCount.setText(String.valueOf(item.getInt(LIKE_NO)));
					}

					ImageView imgVoteBtn = ViewHolder.get(view, R.id.btnChallengeVote);
					if (imgVoteBtn != null) {
						// The icon reflects RATED_LIKE, which setChallengeVoted and
						// setChallengeVotedFromHandler toggle.
						if (item.getBoolean(RATED_LIKE)) {
							imgVoteBtn.setImageDrawable(res.getDrawable(R.drawable.challenge_btn_voted));
						} else {
							imgVoteBtn.setImageDrawable(res.getDrawable(R.drawable.challenge_btn_vote));
						}
						if (item.getBoolean(VOTE_PROCESSING)) {
							imgVoteBtn.setVisibility(View.INVISIBLE);
						} else {
							imgVoteBtn.setVisibility(View.VISIBLE);
						}
						// The position tag lets the shared click listener map the tapped button
						// back to its item.
						imgVoteBtn.setTag(position);
					}

					ltVoteFooter.setVisibility(View.VISIBLE); // set the vote footer visible

				} else {
					ltVoteFooter.setVisibility(View.GONE); // others, hide the vote footer

					View ltCTAButton = ViewHolder.get(view, R.id.ltChallengeCTAButton);
					if (ltCTAButton != null) {
						// The button area is hidden first and shown again only for claimable
						// types, so a recycled row never keeps buttons from another type.
						ltCTAButton.setVisibility(View.GONE);

						if (challengeType.isClaimable()) {
							ltCTAButton.setVisibility(View.VISIBLE);

							TextView txtAccept = ViewHolder.get(view, R.id.btnChallengeAccept);
							TextView txtClaim = ViewHolder.get(view, R.id.btnChallengeClaim);
							TextView txtExpired = ViewHolder.get(view, R.id.btnChallengeExpired);

							// All three buttons are reset to hidden, the claim button is
							// re-enabled and its default text is restored before the item's flags
							// decide what shows.
							if ((txtAccept != null) && (txtClaim != null) && (txtExpired != null)) {
								txtAccept.setVisibility(View.GONE);
								txtClaim.setVisibility(View.GONE);
								txtClaim.setEnabled(true);
								txtExpired.setVisibility(View.GONE);
								txtClaim.setText(R.string.txt_challenge_btn_claim_challenge);

								// If the challenge has not expired, Accept shows when it has not
								// been accepted and Claim shows once it has. A claimed item then
								// relabels Claim as completed and disables it. If the challenge
								// has expired, only the expired label shows.
								if (!item.getBoolean(EXPIRED)) {
									if (!item.getBoolean(ACCEPTED)) {
										txtAccept.setVisibility(View.VISIBLE);
									} else {
										txtClaim.setVisibility(View.VISIBLE);
									}
									if (item.getBoolean(CLAIMED)) {
										txtClaim.setText(R.string.txt_challenge_btn_challenge_completed);
										txtClaim.setEnabled(false);
									}
								} else {
									txtExpired.setVisibility(View.VISIBLE);
								}

								txtAccept.setTag(position);
								txtClaim.setTag(position);
							}
						}
					}

					TextView txtChallengeAcceptsCount = ViewHolder.get(view, R.id.txtChallengeAcceptsCount);
					TextView txtChallengeAcceptsText = ViewHolder.get(view, R.id.txtChallengeAcceptsText);
					if ((txtChallengeAcceptsCount != null) && (txtChallengeAcceptsText != null)) {
						// The accepts count is read from RATINGS, which setChallengeAccepted
						// increments.
						txtChallengeAcceptsCount.setText(String.valueOf(item.getInt(RATINGS)));
					}

					TextView txtChallengeClaimsCount = ViewHolder.get(view, R.id.txtChallengeClaimsCount);
					TextView txtChallengeClaimsText = ViewHolder.get(view, R.id.txtChallengeClaimsText);
					if ((txtChallengeClaimsCount != null) && (txtChallengeClaimsText != null)) {
						txtChallengeClaimsCount.setText(String.valueOf(item.getInt(CLAIM_NO)));
					}

					ltFooter.setVisibility(View.VISIBLE); // set the footer visible
				}

				View overFlowButton = ViewHolder.get(view, R.id.btnChallengeOverflow);
				if (overFlowButton != null) {
					overFlowButton.setTag(position);
				}
				View ltChallengeClaims = ViewHolder.get(view, R.id.ltChallengeClaims);
				if (ltChallengeClaims != null) ltChallengeClaims.setTag(position);

				// The overflow button shows only when the global options menu exists.
				int btnVisibility = (C.optionsMenu.exists) ? View.VISIBLE : View.GONE;
				ComponentUtil.setVisibility(overFlowButton, btnVisibility);
			}
		}

		return view;
	}

	@Override
	public String getIdKeyName() {
		return ID;
	}


	/**
	 * CLAIMS
	 */

	public void setChallengeClaimed(String challengeId) {
		// Passing -1 makes setChallengeStatus find the position by ID. If no item matches, the
		// null challenge with -1 makes setChallengeStatus return without changes.
		MultiMap challenge = getItemById(challengeId);
		setChallengeStatus(-1, challenge);
	}

	public void setChallengeClaimed(int position) {
		setChallengeClaimed(items.get(position));
	}

	/**
	 * Unlike setChallengeStatus, this overload always increments CLAIM_NO and sets CLAIMED. It
	 * ignores repeat rules and does not touch the completed counter.
	 */
	public void setChallengeClaimed(MultiMap challenge) {
		if (challenge != null) {
			int claimsCount = challenge.getInt(CLAIM_NO);
			challenge.putInt(CLAIM_NO, claimsCount + 1);
			challenge.putBoolean(CLAIMED, true);
			notifyDataSetChanged();
		}
	}

	// TODO this is too complicated
	public void setChallengeStatus(int position, MultiMap challenge) {

		// When a challenge is given, its position is found by matching ID, and -1 is kept if no
		// item matches. When no challenge is given, the position must be in range, and an
		// out-of-range position returns early.
		if (challenge != null) {
			// to be minorly extra safe
			String challengeId = challenge.getString(ID);
			for (int i = 0; i < items.size(); i++) {
				String listingChallengeId = items.get(i).getString(ID);
				if (listingChallengeId.equals(challengeId)) {
					position = i;
					break;
				}
			}
		} else if (position < 0 || position >= items.size()) {
			return;
		} else {
			challenge = items.get(position);
		}

		boolean repeat = challenge.getBoolean(REPEAT);
		String repeatFormatted = challenge.getString(REPEAT_EVERY_FORMATTED);
		boolean wasClaimed = challenge.getBoolean(CLAIMED);

		// A non-repeating challenge is always marked claimed. A repeating one is marked claimed
		// only when its formatted interval exists and does not mention "second". For example,
		// "Every day" becomes claimed, while "Every 30 seconds" stays claimable, and CLAIM_NO
		// increases by one in every case.
		if (repeat) {
			if ((repeatFormatted != null) && (!repeatFormatted.toLowerCase().contains("second"))) {
				challenge.putBoolean(CLAIMED, true);
			}
		} else {
			challenge.putBoolean(CLAIMED, true);
		}
		int claimsCount = challenge.getInt(CLAIM_NO);
		challenge.putInt(CLAIM_NO, claimsCount + 1);

		// wasClaimed is read before CLAIMED is updated, so the shared completed counter increases
		// only when the item was unclaimed before this call.
		if (!wasClaimed) {
			TopicHeaderListFragment.num_completed++;
		}

		// position stays -1 when the challenge is not part of this list
		if (position != -1) {
			items.set(position, challenge);
		}

		notifyDataSetChanged();
	}

	public void setChallengeAccepted(String challengeId) {
		MultiMap challenge = getItemById(challengeId);
		setChallengeAccepted(challenge);
	}

	public void setChallengeAccepted(int position) {
		setChallengeAccepted(items.get(position));
	}

	/**
	 * Accepting increments RATINGS, which is shown as the accepts count, and clears LOCKED so
	 * getView renders the row unlocked.
	 */
	public void setChallengeAccepted(MultiMap challenge) {
		if (challenge != null) {

			int acceptsCount = challenge.getInt(RATINGS);
			challenge.putInt(RATINGS, acceptsCount + 1);
			challenge.putBoolean(LOCKED, false);
			challenge.putBoolean(ACCEPTED, true);
			notifyDataSetChanged();
		}
	}


	/**
	 * BOOKMARKS
	 */

	public void setChallengeBookmarked(String challengeId, boolean bookmark) {
		MultiMap challenge = getItemById(challengeId);
		setChallengeBookmarked(challenge, bookmark);
	}

	public void setChallengeBookmarked(int position, boolean bookmark) {
		MultiMap challenge = items.get(position);
		setChallengeBookmarked(challenge, bookmark);
	}

	/**
	 * Like the other setters, a null item from a failed getItemById lookup is ignored.
	 */
	public void setChallengeBookmarked(MultiMap challenge, boolean bookmark) {
		if (challenge != null) {
			challenge.putBoolean(BOOKMARKED, bookmark);
			notifyDataSetChanged();
		}
	}


	/**
	 * EXPIRED
	 */

	public void setChallengeExpired(String challengeId, boolean expired) {
		MultiMap challenge = getItemById(challengeId);
		setChallengeExpired(challenge, expired);
	}

	public void setChallengeExpired(int position, boolean expired) {
		MultiMap challenge = items.get(position);
		setChallengeExpired(challenge, expired);
	}

	/**
	 * Once set, EXPIRED makes getView show only the expired label for claimable types.
	 */
	public void setChallengeExpired(MultiMap challenge, boolean expired) {
		if (challenge != null) {
			challenge.putBoolean(EXPIRED, expired);
			notifyDataSetChanged();
		}
	}

	public void setChallengeVoted(String challengeId) {
		MultiMap challenge = getItemById(challengeId);
		setChallengeVoted(challenge);
	}

	/**
	 * The like count moves with the toggle. For example, 5 likes not yet rated becomes 6 and
	 * rated, and a second call brings it back to 5 and unrated.
	 */
	public void setChallengeVoted(MultiMap challenge) {
		if (challenge != null) {

			int likeCount = challenge.getInt(LIKE_NO);
			if (!challenge.getBoolean(RATED_LIKE)) {
				challenge.putInt(LIKE_NO, likeCount + 1);
			} else {
				challenge.putInt(LIKE_NO, likeCount - 1);
			}
			challenge.putBoolean(RATED_LIKE, !challenge.getBoolean(RATED_LIKE));
			notifyDataSetChanged();
		}
	}

	/**
	 * Both subscriptions go to the bus obtained from the application context.
	 * unsubscribeFromEvents must later remove these same receiver instances.
	 */
	public void subscribeToEvents() {
		LocalEventBus.getInstance(context.getApplicationContext())
				.subscribe(ChallengeCompleteEvent.class, challengeCompleteEventReceiver);
		LocalEventBus.getInstance(context.getApplicationContext())
				.subscribe(ChallengeVoteCompleteEvent.class, challengeVoteCompleteEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus.getInstance(context.getApplicationContext())
				.unsubscribe(challengeCompleteEventReceiver);
		LocalEventBus.getInstance(context.getApplicationContext())
				.unsubscribe(challengeVoteCompleteEventReceiver);
	}

    public void hideVoteButton(int position) {
        // The item is taken through getItem and cast, whereas the other position-based methods
        // index items directly.
        MultiMap challenge = (MultiMap) getItem(position);
        challenge.putBoolean(VOTE_PROCESSING, true);
		notifyDataSetChanged();
    }

	public void failVote(int position) {
		MultiMap challenge = items.get(position);
		challenge.remove(VOTE_PROCESSING);
		notifyDataSetChanged();
	}

	// new one to handle the voting action for the handler on the fragment
	public void setChallengeVotedFromHandler(int position, int likeCount) {
		// A likeCount of zero or more is stored as the count. A negative value, such as -1, leaves
		// LIKE_NO unchanged. Either way RATED_LIKE flips and the processing flag is cleared so the
		// vote button shows again.
		MultiMap challengeMultiMap = items.get(position);
		if (likeCount >= 0) { // we have server response - else set from the fragment
			challengeMultiMap.putInt(LIKE_NO, likeCount);
		}
		challengeMultiMap.putBoolean(RATED_LIKE, !challengeMultiMap.getBoolean(RATED_LIKE));
		challengeMultiMap.remove(VOTE_PROCESSING);
		notifyDataSetChanged();
	}

	/**
	 * Claims the challenge first, then applies its expiry flag, then accepts every non-null
	 * unlocked challenge id. Each step calls notifyDataSetChanged on its own.
	 */
	private static class ChallengeCompleteEventReceiver extends LocalEventReceiver<ChallengeCompleteEvent> {
		/**
		 * Held weakly so the subscribed receiver does not keep a discarded adapter alive; events
		 * after collection are dropped.
		 */
		private WeakReference<ChallengeAdapter> adapterWeakReference;

		ChallengeCompleteEventReceiver(ChallengeAdapter adapter) {
			adapterWeakReference = new WeakReference<>(adapter);
		}

		@Override
		public void onEvent(ChallengeCompleteEvent event) {
			ChallengeAdapter adapter = adapterWeakReference.get();
			if (adapter != null) {
				// This goes through setChallengeStatus, so repeat rules and the completed counter
				// apply.
				adapter.setChallengeClaimed(event.getChallengeId());
				adapter.setChallengeExpired(event.getChallengeId(), event.isChallengeExpired());
				String[] unlockedChallengeIds = event.getUnlockedChallengeIds();
				if (unlockedChallengeIds != null) {
					for (String challengeId : unlockedChallengeIds) {
						if (challengeId != null) {
							adapter.setChallengeAccepted(challengeId);
						}
					}
				}
			}
		}
	}

	/**
	 * Each event toggles the matching item's vote through setChallengeVoted. Like the other
	 * receiver, it drops events once the adapter has been collected.
	 */
	private static class ChallengeVoteCompleteEventReceiver extends LocalEventReceiver<ChallengeVoteCompleteEvent> {
		private WeakReference<ChallengeAdapter> adapterWeakReference;

		ChallengeVoteCompleteEventReceiver(ChallengeAdapter adapter) {
			adapterWeakReference = new WeakReference<>(adapter);
		}

		@Override
		public void onEvent(ChallengeVoteCompleteEvent event) {
			ChallengeAdapter adapter = adapterWeakReference.get();
			if (adapter != null) {
				adapter.setChallengeVoted(event.getChallengeId());
			}
		}
	}
}
