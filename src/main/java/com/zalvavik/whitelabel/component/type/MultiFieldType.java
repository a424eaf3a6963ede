package com.zalvavik.whitelabel.component.type;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.SimpleKeyValueSpinnerAdapter;
import com.zalvavik.whitelabel.constant.C;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The input kinds of a multi-field challenge, named as the server names them. Text, integer and
 * float fields are typed into an edit text; an option field is a spinner whose first entry (id 0)
 * means nothing is chosen; calendar and duration fields are a button that opens a picker.
 * Field maps use the same keys as the claim screen: id, title, type, options and fieldInput.
 */
public enum MultiFieldType
{
	TEXT(C.multifieldType.type.text, C.multifieldType.hint.text),
	INTEGER(C.multifieldType.type.integer, C.multifieldType.hint.integer),
	FLOAT(C.multifieldType.type.floaty, C.multifieldType.hint.floaty),
	OPTION(C.multifieldType.type.option, C.multifieldType.hint.option),
	CALENDAR(C.multifieldType.type.calendar, C.multifieldType.hint.calendar),
	DURATION(C.multifieldType.type.duration, C.multifieldType.hint.duration);

	private static final String FIELD_TYPE = "type";
	private static final String FIELD_TYPE_CACHE = "fieldTypeEnum";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_INPUT = "fieldInput";
	private static final String FIELD_OPTIONS = "options";
	private static final String FIELD_OPTION_ID = "id";
	private static final String FIELD_OPTION_TITLE = "title";

	private final String typeName;
	private final String hint;

	MultiFieldType(String typeName, String hint)
	{
		this.typeName = typeName;
		this.hint = hint;
	}

	/**
	 * Parses the field's type name once and keeps the result in the field map; an unknown name
	 * gives null.
	 */
	public static MultiFieldType extractAndCacheMultiFieldType(MultiMap field)
	{
		if (field == null) return null;
		Object cached = field.get(FIELD_TYPE_CACHE);
		if (cached instanceof MultiFieldType) return (MultiFieldType) cached;
		String name = field.getString(FIELD_TYPE);
		for (MultiFieldType type : values())
		{
			if (type.typeName.equals(name))
			{
				field.put(FIELD_TYPE_CACHE, type);
				return type;
			}
		}
		return null;
	}

	/**
	 * Adds the field's title and input to parent and returns the input view: the edit text, the
	 * spinner or the picker button (id btnClaimField). Input already in the map is shown again.
	 */
	public static View inflateViewFromMultiFieldObject(Context context, MultiMap field, View.OnClickListener onClickListener,
			View.OnFocusChangeListener onFocusChangeListener, LayoutInflater inflater, ViewGroup parent)
	{
		View row = inflater.inflate(R.layout.sublayout_claim_field, parent, false);
		parent.addView(row);
		((TextView) row.findViewById(R.id.txtClaimFieldTitle)).setText(field.getString(FIELD_TITLE, true));
		MultiFieldType type = extractAndCacheMultiFieldType(field);
		if (type == null) type = TEXT;
		View input;
		switch (type)
		{
			case OPTION:
				LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
				options.put(0, type.hint);
				List<MultiMap> optionList = field.getList(FIELD_OPTIONS);
				if (optionList != null)
				{
					for (MultiMap option : optionList)
					{
						options.put(option.getInt(FIELD_OPTION_ID), option.getString(FIELD_OPTION_TITLE, true));
					}
				}
				SimpleKeyValueSpinnerAdapter<Integer> adapter = new SimpleKeyValueSpinnerAdapter<>(context, options, Integer.class);
				Spinner spinner = (Spinner) row.findViewById(R.id.spClaimField);
				spinner.setAdapter(adapter);
				if (field.containsKey(FIELD_INPUT)) spinner.setSelection(adapter.getPositionFromId(field.getInt(FIELD_INPUT)));
				input = spinner;
				break;
			case CALENDAR:
			case DURATION:
				Button button = (Button) row.findViewById(R.id.btnClaimField);
				button.setText(type.hint);
				button.setOnClickListener(onClickListener);
				input = button;
				break;
			default:
				EditText editText = (EditText) row.findViewById(R.id.etClaimField);
				editText.setHint(type.hint);
				if (type == INTEGER) editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				if (type == FLOAT) editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if (field.containsKey(FIELD_INPUT)) editText.setText(field.getString(FIELD_INPUT, true));
				editText.setOnFocusChangeListener(onFocusChangeListener);
				input = editText;
				break;
		}
		input.setVisibility(View.VISIBLE);
		return input;
	}

	/**
	 * Copies what the user typed or chose into the field map. Picker buttons hold no input of
	 * their own: their value is stored when the picker returns.
	 */
	public static void saveInputIntoMap(View view, MultiMap field)
	{
		if (view instanceof EditText)
		{
			field.putString(FIELD_INPUT, ((EditText) view).getText().toString());
		}
		else if (view instanceof Spinner)
		{
			Spinner spinner = (Spinner) view;
			Object id = ((SimpleKeyValueSpinnerAdapter<?>) spinner.getAdapter()).getItemIdObj(spinner.getSelectedItemPosition());
			field.putInt(FIELD_INPUT, id == null ? 0 : (Integer) id);
		}
	}

	public static void modifyFieldButtonText(MultiMap field, View view, String text)
	{
		if (view instanceof Button) ((Button) view).setText(text);
	}
}
