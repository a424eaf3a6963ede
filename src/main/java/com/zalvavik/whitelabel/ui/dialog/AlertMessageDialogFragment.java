/*
 * Builds a one-button message dialog whose text travels in the fragment's arguments, so the
 * message survives the fragment being recreated.
 */
package com.zalvavik.whitelabel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a message with an OK button.
 */
public class AlertMessageDialogFragment extends DialogFragment {

	/**
	 * Key under which the message is stored in the arguments bundle.
	 */
	private static final String MESSAGE = "alertDialog.message";

	public static AlertMessageDialogFragment newInstance(String message) {
		AlertMessageDialogFragment fragment = new AlertMessageDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener; tapping it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
