package com.zalvavik.whitelabel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zalvavik.whitelabel.R;

/**
 * Lets the user pick hours and minutes and writes the choice as text into the field's button,
 * for example "2 hours 30 minutes", "3 hours" or "45 minutes". Choosing nothing leaves the
 * button as it is.
 */
public class DurationPickerDialogFragment extends Dialog implements View.OnClickListener {

	private final Button button;
	private NumberPicker npHours, npMinutes;

	public DurationPickerDialogFragment(Context context, Button button) {
		super(context);
		this.button = button;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.txt_claimchallenge_multifielddesc_duration);
		setContentView(R.layout.dialog_duration_picker);
		npHours = (NumberPicker) findViewById(R.id.npHours);
		npHours.setMaxValue(99);
		npMinutes = (NumberPicker) findViewById(R.id.npMinutes);
		npMinutes.setMaxValue(59);
		findViewById(R.id.btnDurationSet).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int hours = npHours.getValue(), minutes = npMinutes.getValue();
		String text = "";
		if (hours > 0) {
			text = getContext().getResources().getQuantityString(R.plurals.plu_duration_hours, hours, hours);
		}
		if (minutes > 0) {
			text = (text + " " + getContext().getResources().getQuantityString(R.plurals.plu_duration_minutes, minutes, minutes)).trim();
		}
		if (!text.isEmpty()) {
			button.setText(text);
		}
		dismiss();
	}
}
