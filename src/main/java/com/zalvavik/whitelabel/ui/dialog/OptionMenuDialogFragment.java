package com.zalvavik.whitelabel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalvavik.whitelabel.ui.adapter.MenuAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the options of an {@link OptionMenuBuilder}. The chosen option's id goes back,
 * with the position the dialog was made for, to the target fragment, or else to the activity, when
 * it is an {@link OptionMenuListener}.
 */
public class OptionMenuDialogFragment extends DialogFragment {

	private static final String BUILDER = "optionMenu.builder";
	private static final String POSITION = "optionMenu.position";

	public interface OptionMenuListener {
		void onOptionMenuItemSelected(int itemId, int position);
	}

	public static OptionMenuDialogFragment newInstance(OptionMenuBuilder builder, int position) {
		OptionMenuDialogFragment fragment = new OptionMenuDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUILDER, builder);
		args.putInt(POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final OptionMenuBuilder builder = (OptionMenuBuilder) getArguments().getSerializable(BUILDER);
		final int position = getArguments().getInt(POSITION);

		return new AlertDialog.Builder(getActivity())
				.setTitle(builder.title)
				.setAdapter(new MenuAdapter(getActivity(), builder.labels),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OptionMenuListener listener = getListener();
								if (listener != null) {
									listener.onOptionMenuItemSelected(builder.ids.get(which), position);
								}
							}
						})
				.create();
	}

	private OptionMenuListener getListener() {
		if (getTargetFragment() instanceof OptionMenuListener) {
			return (OptionMenuListener) getTargetFragment();
		}
		if (getActivity() instanceof OptionMenuListener) {
			return (OptionMenuListener) getActivity();
		}
		return null;
	}

	/**
	 * The options of the menu, in the order they are added, with an optional title.
	 */
	public static class OptionMenuBuilder implements Serializable {
		private String title;
		private final ArrayList<Integer> ids = new ArrayList<>();
		private final ArrayList<String> labels = new ArrayList<>();

		public static OptionMenuBuilder newInstance() {
			return new OptionMenuBuilder();
		}

		public OptionMenuBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public OptionMenuBuilder addOption(int id, String label) {
			ids.add(id);
			labels.add(label);
			return this;
		}
	}
}
