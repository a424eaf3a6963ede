/*
 * Builds an alert with record, gallery and cancel buttons, and passes the first two choices to the
 * hosting activity. Both factories store the same two arguments, and the message is chosen from
 * them when the dialog is created.
 */
package com.zalvavik.whitelabel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvavik.whitelabel.R;

/**
 * Asks whether the claim video is recorded now or picked from the gallery, and tells the activity
 * (an {@link AttachVideoDialogListener}). In error mode it says first why the last try failed.
 */
public class AttachVideoDialogFragment extends DialogFragment {

	private static final String ERROR = "attachVideo.error";
	private static final String ERROR_MESSAGE = "attachVideo.errorMessage";

	public interface AttachVideoDialogListener {
		void takeVideoWithCamera();

		void attachVideoFromGallery();
	}

	public static AttachVideoDialogFragment newInstance() {
		// This is a non-error dialog; the null message is never read, because the error flag is
		// false.
		return newInstance(false, null);
	}

	/**
	 * @param errorMessage null shows the default failure text
	 */
	public static AttachVideoDialogFragment newInstance(boolean error, String errorMessage) {
		AttachVideoDialogFragment fragment = new AttachVideoDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ERROR, error);
		args.putString(ERROR_MESSAGE, errorMessage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without the error flag the normal prompt shows. With it, the stored message shows, or
		// the default failure text when that is null. For example, newInstance(true, null) shows
		// the failure text.
		String message = !args.getBoolean(ERROR) ? getString(R.string.txt_claimchallenge_attach_video)
				: args.getString(ERROR_MESSAGE) != null ? args.getString(ERROR_MESSAGE) : getString(R.string.txt_claimchallenge_attach_failed);
		// The cast needs the host activity to implement the listener. Any other activity makes it
		// throw ClassCastException when the dialog is created, not when a button is tapped.
		final AttachVideoDialogListener listener = (AttachVideoDialogListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.txt_claimchallenge_attach)
				.setMessage(message)
				.setPositiveButton(R.string.txt_claimchallenge_attach_record, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.takeVideoWithCamera();
					}
				})
				.setNeutralButton(R.string.txt_claimchallenge_attach_gallery, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.attachVideoFromGallery();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}
}
