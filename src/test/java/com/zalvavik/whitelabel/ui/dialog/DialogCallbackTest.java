/*
 * Checks under Robolectric that the option menu and confirm dialogs call back the fragment set as
 * their target. ListenerFragment records each callback as text, show attaches a dialog to it and
 * runs the main looper, and the test clicks through three dialogs and then compares all recorded
 * calls in order.
 */
package com.zalvavik.whitelabel.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogCallbackTest {

	/**
	 * Callbacks are stored as strings so one list equality checks both the calls and their order.
	 */
	public static class ListenerFragment extends Fragment implements
			OptionMenuDialogFragment.OptionMenuListener, ConfirmDialogFragment.ConfirmDialogListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onOptionMenuItemSelected(int itemId, int position) {
			calls.add("option " + itemId + " at " + position);
		}

		@Override
		public void dialogConfirm(int callbackId) {
			calls.add("confirm " + callbackId);
		}
	}

	/**
	 * Idling the main looper runs the transaction that show commits, so getDialog returns the
	 * built dialog; the cast holds only for dialogs that build an AlertDialog.
	 */
	private AlertDialog show(FragmentActivity activity, ListenerFragment target,
							 androidx.fragment.app.DialogFragment dialog) {
		dialog.setTargetFragment(target, 1);
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) dialog.getDialog();
	}

	@Test
	public void optionMenuAndConfirmCallBackTheirTarget() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ListenerFragment target = new ListenerFragment();
		// commitNow adds the target at once, before any dialog names it as target.
		activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

		OptionMenuDialogFragment.OptionMenuBuilder builder = OptionMenuDialogFragment.OptionMenuBuilder
				.newInstance().addOption(41, "Share").addOption(42, "Report");
		AlertDialog menu = show(activity, target, OptionMenuDialogFragment.newInstance(builder, 5));
		ListView list = menu.getListView();
		assertEquals(2, list.getCount());
		// Row 1 is the second option, id 42; the expected call carries 5, the value given to
		// newInstance, not the row index 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog confirm = show(activity, target, ConfirmDialogFragment.newInstance(null, 9));
		// This negative click on the message-less dialog must record nothing, since the final list
		// holds a single confirm call.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirm = show(activity, target, ConfirmDialogFragment.newInstance("Delete?", 9));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("option 42 at 5", "confirm 9"), target.calls);
	}
}
