package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvavik.whitelabel.R;

/**
 * Tells the player that a challenge completion failed. It reads the failure from its
 * TopicActivity: a wrong key or passcode has its own message, any other failure shows the
 * server's error code.
 */
public class CompletionFailedDialogFragment extends DialogFragment {

    public static CompletionFailedDialogFragment newInstance() {
        return new CompletionFailedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TopicActivity topicActivity = (TopicActivity) getActivity();
        String message;
        if (topicActivity.isKeyClaim()) {
            message = getString(R.string.txt_claim_failed_key);
        } else if (topicActivity.isPasscodeClaim()) {
            message = getString(R.string.txt_claim_failed_passcode);
        } else {
            message = getString(R.string.txt_claim_failed, topicActivity.getNotGenericError());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_claim_failed_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
