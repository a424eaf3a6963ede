package com.zalvavik.whitelabel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvavik.whitelabel.R;

/**
 * Asks the user to confirm. On confirmation the callback id goes back to the target fragment, or
 * else to the activity, when it is a {@link ConfirmDialogListener}. Cancelling does nothing.
 */
public class ConfirmDialogFragment extends DialogFragment {

	private static final String MESSAGE = "confirmDialog.message";
	private static final String CALLBACK_ID = "confirmDialog.callbackId";

	public interface ConfirmDialogListener {
		void dialogConfirm(int callbackId);
	}

	/**
	 * @param message the question; null asks the default one
	 * @param callbackId handed to {@link ConfirmDialogListener#dialogConfirm(int)}
	 */
	public static ConfirmDialogFragment newInstance(String message, int callbackId) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putInt(CALLBACK_ID, callbackId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString(MESSAGE);
		final int callbackId = getArguments().getInt(CALLBACK_ID);

		return new AlertDialog.Builder(getActivity())
				.setMessage(message != null ? message : getString(R.string.txt_confirm_default))
				.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConfirmDialogListener listener = getListener();
						if (listener != null) {
							listener.dialogConfirm(callbackId);
						}
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
	}

	private ConfirmDialogListener getListener() {
		if (getTargetFragment() instanceof ConfirmDialogListener) {
			return (ConfirmDialogListener) getTargetFragment();
		}
		if (getActivity() instanceof ConfirmDialogListener) {
			return (ConfirmDialogListener) getActivity();
		}
		return null;
	}
}
