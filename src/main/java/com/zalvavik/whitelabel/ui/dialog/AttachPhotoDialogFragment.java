package com.zalvavik.whitelabel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvavik.whitelabel.R;

/**
 * Asks whether the claim photo comes from the camera or the gallery, and tells the activity
 * (an {@link AttachPhotoDialogListener}). In error mode it says first why the last try failed.
 */
public class AttachPhotoDialogFragment extends DialogFragment {

	private static final String CALLER = "attachPhoto.caller";
	private static final String ERROR = "attachPhoto.error";
	private static final String ERROR_MESSAGE = "attachPhoto.errorMessage";

	public interface AttachPhotoDialogListener {
		void takePhotoWithCamera();

		void attachPhotoFromGallery();
	}

	/**
	 * @param caller "photo" when the challenge requires the photo; "normal" or "multifield" when
	 *               it is optional
	 */
	public static AttachPhotoDialogFragment newInstance(String caller) {
		AttachPhotoDialogFragment fragment = new AttachPhotoDialogFragment();
		Bundle args = new Bundle();
		args.putString(CALLER, caller);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @param errorMessage null shows the default failure text
	 */
	public static AttachPhotoDialogFragment newInstance(boolean error, String errorMessage) {
		AttachPhotoDialogFragment fragment = new AttachPhotoDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ERROR, error);
		args.putString(ERROR_MESSAGE, errorMessage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String message;
		if (args.getBoolean(ERROR)) {
			message = args.getString(ERROR_MESSAGE) != null ? args.getString(ERROR_MESSAGE)
					: getString(R.string.txt_claimchallenge_attach_failed);
		} else {
			message = getString("photo".equals(args.getString(CALLER)) ? R.string.txt_claimchallenge_attach_photo_required
					: R.string.txt_claimchallenge_attach_photo_optional);
		}
		final AttachPhotoDialogListener listener = (AttachPhotoDialogListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.txt_claimchallenge_attach)
				.setMessage(message)
				.setPositiveButton(R.string.txt_claimchallenge_attach_camera, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.takePhotoWithCamera();
					}
				})
				.setNeutralButton(R.string.txt_claimchallenge_attach_gallery, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.attachPhotoFromGallery();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}
}
